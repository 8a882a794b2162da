#!/bin/sh
# Runs a command as root through "sudo -S" (Linux).
# Usage: echo "$PASSWORD" | tsudo.sh COMMAND [ARG...]
#   The password is read by sudo from the first line of standard input (never from an argument,
#   so it does not show in the process list).
# Package scripts find this script in $TSUDO_PATH.
[ $# -ge 1 ] || { echo "usage: echo PASSWORD | $0 COMMAND [ARG...]" >&2; exit 1; }
exec sudo -S -p '' -- "$@"
