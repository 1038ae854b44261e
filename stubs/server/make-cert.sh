#!/usr/bin/env bash
# Stand-in certificate for the local content-server stand-in (stubs/server/ContentServer), which
# replaces the app's remote HTTPS hosts. Makes one self-signed PKCS12 file (password "changeit")
# whose SAN lists every host name in stubs/hosts plus ip:127.0.0.1. The same file is
#   - the server's key store  (-Dstubs.keystore=<file>, default target/stubs/keystore.p12), and
#   - the client JVM's trust store: -Djavax.net.ssl.trustStore=<file>
#       -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12
#     (it holds the certificate both as the key entry "server" and as trusted entry "stubs-trust").
# Also writes <file minus .p12>.pem (the certificate, e.g. for curl --cacert).
# Usage: bash stubs/server/make-cert.sh [output.p12]   (default target/stubs/keystore.p12)
# Idempotent: does nothing when the output exists and was made for the same host list.
set -euo pipefail

out="${1:-target/stubs/keystore.p12}"
here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
hosts="$here/../hosts"
keytool="keytool"
[ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/keytool" ] && keytool="$JAVA_HOME/bin/keytool"

san="$(awk '!/^[[:space:]]*#/ && NF >= 2 { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' "$hosts")ip:127.0.0.1"
stamp="$out.san"
if [ -f "$out" ] && [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$san" ]; then
  exit 0
fi

mkdir -p "$(dirname "$out")"
tmp="$(mktemp -d)"
trap 'rm -rf "$tmp"' EXIT
"$keytool" -genkeypair -noprompt -alias server -keyalg RSA -keysize 2048 -sigalg SHA256withRSA \
  -validity 3650 -dname "CN=stubs content server, O=stand-in" -ext "SAN=$san" \
  -ext "BC=ca:true" -keystore "$tmp/ks.p12" -storetype PKCS12 -storepass changeit -keypass changeit >"$tmp/log" 2>&1 \
  || { cat "$tmp/log" >&2; exit 1; }
"$keytool" -exportcert -rfc -alias server -keystore "$tmp/ks.p12" -storetype PKCS12 -storepass changeit \
  -file "$tmp/cert.pem" >"$tmp/log" 2>&1 || { cat "$tmp/log" >&2; exit 1; }
"$keytool" -importcert -noprompt -alias stubs-trust -file "$tmp/cert.pem" -keystore "$tmp/ks.p12" \
  -storetype PKCS12 -storepass changeit >"$tmp/log" 2>&1 || { cat "$tmp/log" >&2; exit 1; }
cp "$tmp/cert.pem" "${out%.p12}.pem"
mv "$tmp/ks.p12" "$out"
printf '%s' "$san" > "$stamp"
echo "make-cert: wrote $out (SAN ${san//,/ })"
