#!/usr/bin/env bash
# Stand-in for the radio's USB sound card: a PulseAudio null sink named "radio". arecord/aplay
# reach it as ALSA device "pulse", Java Sound lists it as "default", and
# `paplay --device=radio file.wav` plays a signal into what they record.
# Needs Debian pulseaudio, pulseaudio-utils and libasound2-plugins. Run as root.
set -euo pipefail
pulseaudio --daemonize=yes --exit-idle-time=-1 -n --load=module-native-protocol-unix \
    --load="module-null-sink sink_name=radio"
