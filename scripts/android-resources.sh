#!/bin/bash
# Called by Maven (antrun, generate-sources): unzips the AARs, runs Debian's aapt to make R and the
# resource package, writes BuildConfig.java and Robolectric's test_config.properties.
# Usage: android-resources.sh <project dir> <build dir> <server url>
set -euo pipefail
base=$1; out=$2; url=$3
pkg=br.com.dorlato.mobypharma
gen=$out/generated-sources/r
rm -rf "$out/aar-unpacked"
mkdir -p "$out/aar-unpacked" "$out/classes" "$gen" "$out/test-classes/com/android/tools"

res=(); pkgs=()
for f in "$out"/aar/*.aar; do
  d=$out/aar-unpacked/$(basename "$f" .aar)
  unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$out/classes"; fi
  done
  if [ -d "$d/res" ]; then
    # aapt 1 knows no <id name=...>
    { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res[@]}" \
  -J "$gen" -F "$out/resources.ap_" --extra-packages "$extra"

cat > "$gen/${pkg//.//}/BuildConfig.java" <<JAVA
package $pkg;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "$pkg";
  public static final String storeName = "Farmácia Exemplo";
  public static final String API_URL = "${url}api/";
  public static final String FIDELIMAX_URL = "${url}fidelimax/";
  public static final String PAGSEGURO_URL = "${url}pagseguro/";
  public static final String BRASPAG_URL = "${url}braspag/";
}
JAVA

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=$pkg
PROPS
