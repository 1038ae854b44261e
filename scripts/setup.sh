#!/usr/bin/env bash
# Installs what the build needs on a fresh machine (Debian's aapt, framework-res and unzip) and makes
# the stand-in server's certificate.
set -euo pipefail
cd "$(dirname "$0")/.."
missing=()
command -v aapt >/dev/null || missing+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || missing+=(android-framework-res)
command -v unzip >/dev/null || missing+=(unzip)
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >/dev/null
fi
if [ -f stubs/server/make-cert.sh ]; then bash stubs/server/make-cert.sh target/stubs/keystore.p12; fi
