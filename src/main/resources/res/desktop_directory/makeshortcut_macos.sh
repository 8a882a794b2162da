#!/bin/sh
# Writes one launcher entry (macOS): "$HOME/Applications/NAME.command", a shell file that runs
# EXEC (opened in Terminal when double-clicked).
# Usage: makeshortcut_macos.sh NAME EXEC [ICON [COMMENT]]   (ICON and COMMENT are ignored)
# Package scripts find this script in $MAKESHORTCUT_PATH.
[ $# -ge 2 ] || { echo "usage: $0 NAME EXEC [ICON [COMMENT]]" >&2; exit 1; }
mkdir -p "$HOME/Applications" || exit 1
printf '#!/bin/sh\nexec %s\n' "$2" > "$HOME/Applications/$1.command" || exit 1
chmod +x "$HOME/Applications/$1.command"
