#!/bin/sh
# Removes the package manager's own entries (Linux), run when the whole SDK is removed:
#   - the built-in scripts folder of this SDK, ~/.package-manager/builtin-scripts/<hash>
#     (the folder holding $MAKESHORTCUT_PATH);
#   - the manager's desktop entry "package-manager" (see makeshortcut.sh).
# No arguments; reads MAKESHORTCUT_PATH from the environment.
rm -f "${XDG_DATA_HOME:-$HOME/.local/share}/applications/package-manager.desktop"
if [ -n "$MAKESHORTCUT_PATH" ]; then
	dir=$(dirname "$MAKESHORTCUT_PATH")
	case "$dir" in
	*/.package-manager/builtin-scripts/*) rm -rf "$dir" ;;
	esac
fi
exit 0
