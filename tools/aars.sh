#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (target/aars: main, target/test-aars: tests too), puts their
# classes on the class path (target/classes, target/test-classes) and makes R and the resource
# package (target/resources.ap_) with Debian's aapt from the app's and the AARs' resources.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/unpacked"
res=()
unpack() { # aar, classes dir
  local d="$t/unpacked/$(basename "$1" .aar)"
  [ -d "$d" ] || { mkdir -p "$d"; unzip -q -o "$1" -d "$d"; }
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$2" -x "META-INF/*" 2>/dev/null
  done
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  return 0
}
for a in "$t"/aars/*.aar; do unpack "$a" "$t/classes"; done
for a in "$t"/test-aars/*.aar; do
  [ -f "$t/aars/$(basename "$a")" ] || unpack "$a" "$t/test-classes"
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages com.synerio.library:android.support.v7.appcompat:android.support.v7.cardview:android.support.v7.recyclerview:android.support.coordinatorlayout:android.support.compat:info.hoang8f.android.segmented
