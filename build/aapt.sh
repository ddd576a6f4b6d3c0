#!/bin/bash
# Unpacks the AAR dependencies (classes onto the class paths) and runs Debian's aapt over the app's and their
# resources: it makes R for the app's packages and every library package, and the resource apk Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/generated-sources/r $T/classes $T/test-classes
RES=(); PKGS=(com.quarelio.android.loginmodule com.quarelio.android.settingsmodule com.quarelio.android.base com.dorrotro.android quarelio.com.securechatkeyboard)
for f in $T/aar/*.aar $T/aar-test/*.aar; do
  [ -e "$f" ] || continue
  d=$T/aar-x/$(basename "$f" .aar); mkdir -p "$d"; unzip -qo "$f" -d "$d"
  case "$f" in $T/aar-test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$out"; done
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -A src/main/assets \
  -J $T/generated-sources/r -F $T/resources.ap_
