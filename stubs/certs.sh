#!/usr/bin/env bash
# Stand-in plumbing (no outside code): for the test JVM, writes a hosts file that points every name in
# stubs/hosts.txt at this machine, and makes (keytool) the stand-in server's certificate for those names
# plus a trust store holding it. Usage: certs.sh <out-dir>
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=$1; mkdir -p "$out"
names=$(grep -v '^\s*#' "$here/hosts.txt" | tr -d ' \r' | grep -v '^$' | sort -u)
# A loopback address of this build's own (all of 127/8 is this machine), so test runs of several
# checkouts can each hold port 443.
sum=$(printf %s "$out" | cksum | cut -d' ' -f1)
addr="127.$((sum % 200 + 20)).$((sum / 200 % 250 + 1)).1"
{
  echo "127.0.0.1 localhost $(hostname)"
  for n in $names; do echo "$addr $n"; done
} > "$out/hosts.new"
echo "$addr" > "$out/address"
san=$(for n in $names; do printf 'dns:%s,' "$n"; done)
san=${san%,}
if [ -f "$out/server.p12" ] && [ -f "$out/san" ] && [ "$(cat "$out/san")" = "$san" ]; then
  mv "$out/hosts.new" "$out/hosts"; exit 0
fi
rm -f "$out/server.p12" "$out/trust.p12" "$out/server.crt"
keytool -genkeypair -noprompt -alias stubs -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=Norletia stand-ins" -ext "SAN=$san" \
  -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
keytool -exportcert -alias stubs -keystore "$out/server.p12" -storepass changeit -file "$out/server.crt" >/dev/null 2>&1
keytool -importcert -noprompt -alias stubs -file "$out/server.crt" \
  -keystore "$out/trust.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
echo "$san" > "$out/san"
mv "$out/hosts.new" "$out/hosts"
