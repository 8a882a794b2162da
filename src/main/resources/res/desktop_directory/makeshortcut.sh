#!/bin/sh
# Writes one desktop entry (Linux).
# Usage: makeshortcut.sh NAME EXEC [ICON [COMMENT]]
#   NAME    entry name; the file is "${XDG_DATA_HOME:-$HOME/.local/share}/applications/NAME.desktop"
#   EXEC    command line the entry runs
#   ICON    icon file path (optional)
#   COMMENT tooltip text (optional)
# Package scripts find this script in $MAKESHORTCUT_PATH.
[ $# -ge 2 ] || { echo "usage: $0 NAME EXEC [ICON [COMMENT]]" >&2; exit 1; }
apps="${XDG_DATA_HOME:-$HOME/.local/share}/applications"
mkdir -p "$apps" || exit 1
cat > "$apps/$1.desktop" <<ENTRY || exit 1
[Desktop Entry]
Type=Application
Name=$1
Exec=$2
Icon=$3
Comment=$4
Terminal=false
ENTRY
chmod +x "$apps/$1.desktop"
