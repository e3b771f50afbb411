#!/bin/bash
# Installs what the build takes from Debian: aapt and the Android framework resources.
set -euo pipefail
if [ -x /usr/bin/aapt ] && [ -f /usr/share/android-framework-res/framework-res.apk ]; then
  exit 0
fi
apt-get update
DEBIAN_FRONTEND=noninteractive apt-get install -y aapt android-framework-res
