#!/bin/sh
# Deletes one launcher entry written by makeshortcut_macos.sh (macOS).
# Usage: removeshortcut_macos.sh NAME   (deletes "$HOME/Applications/NAME.command")
# Package scripts find this script in $REMOVESHORTCUT_PATH.
[ $# -ge 1 ] || { echo "usage: $0 NAME" >&2; exit 1; }
rm -f "$HOME/Applications/$1.command"
