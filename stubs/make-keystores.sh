#!/usr/bin/env bash
# Stand-in TLS material for the replacement servers in stubs/servers (not a real certificate).
# Makes a self-signed server key pair whose SANs cover the hosts the app calls,
# and a trust store holding only its certificate. Idempotent; no network.
set -euo pipefail
dir="$1"; keytool="${2:-keytool}"
mkdir -p "$dir"
[ -f "$dir/truststore.p12" ] && [ -f "$dir/server.p12" ] && exit 0
rm -f "$dir/server.p12" "$dir/truststore.p12" "$dir/server.cer"
"$keytool" -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=local-test-server" \
  -ext "SAN=dns:data.hub.api.metoffice.gov.uk,dns:www.googleapis.com,dns:oauth2.googleapis.com,dns:localhost,ip:127.0.0.1" \
  -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
"$keytool" -exportcert -alias server -keystore "$dir/server.p12" -storepass changeit -file "$dir/server.cer"
"$keytool" -importcert -noprompt -alias server -file "$dir/server.cer" \
  -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit
