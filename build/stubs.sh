#!/usr/bin/env bash
# Test set-up for the stand-in server in stubs/: a hosts file that maps the app's host names to $2 (a loopback
# address), and a key store and trust store (PKCS12, made by keytool) with a certificate for those names.
set -euo pipefail
out=$1/stubs
ip=${2:-127.0.0.1}
names='uk.service.example us.service.example server.example portal.example'
mkdir -p "$out"
: > "$out/hosts"
for n in $names; do echo "$ip $n" >> "$out/hosts"; done
if [ ! -f "$out/server.p12" ]; then
  san=$(for n in $names; do printf 'dns:%s,' "$n"; done)
  keytool -genkeypair -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -alias server -keyalg RSA \
    -keysize 2048 -validity 3650 -dname CN=uk.service.example -ext "SAN=${san%,}" >/dev/null 2>&1
  keytool -exportcert -keystore "$out/server.p12" -storepass changeit -alias server -file "$out/server.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -keystore "$out/truststore.p12" -storetype PKCS12 -storepass changeit -alias server \
    -file "$out/server.cer" >/dev/null 2>&1
fi
