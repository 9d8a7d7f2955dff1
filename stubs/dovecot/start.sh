#!/bin/sh
# Stand-in for Gmail's IMAP server: starts a private Debian dovecot (dovecot-imapd) in the
# foreground on 127.0.0.1:PORT, keeping its mail and state in DIR; any user logs in with PASSWORD.
# usage: start.sh DIR PORT PASSWORD
set -e
dir=$(mkdir -p "$1" && cd "$1" && pwd)
mkdir -p "$dir/run" "$dir/state" "$dir/mail"
chown nobody:nogroup "$dir/mail"
chmod 755 "$dir"
sed -e "s#@DIR@#$dir#g" -e "s#@PORT@#$2#g" -e "s#@PASSWORD@#$3#g" "$(dirname "$0")/dovecot.conf" > "$dir/dovecot.conf"
exec dovecot -F -c "$dir/dovecot.conf"
