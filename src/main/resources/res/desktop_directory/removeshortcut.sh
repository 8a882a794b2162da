#!/bin/sh
# Deletes one desktop entry written by makeshortcut.sh (Linux).
# Usage: removeshortcut.sh NAME
#   deletes "${XDG_DATA_HOME:-$HOME/.local/share}/applications/NAME.desktop"
# Package scripts find this script in $REMOVESHORTCUT_PATH.
[ $# -ge 1 ] || { echo "usage: $0 NAME" >&2; exit 1; }
rm -f "${XDG_DATA_HOME:-$HOME/.local/share}/applications/$1.desktop"
