#!/bin/bash
# Maven runs this at generate-sources, after maven-dependency-plugin copied the AARs to target/aar/{main,test}:
# unpacks their classes into target/classes or target/test-classes, links app + library res/ with Debian's
# aapt (API 29 framework-res) into target/resources.ap_, compiles each library's R class, and writes the
# com/android/tools/test_config.properties through which Robolectric finds manifest, resources and assets.
set -euo pipefail
T=$PWD/target ; X=$T/aar/x
pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1/AndroidManifest.xml"; }
APP=$(pkg src/main) ; AR=src/main/java/${APP//.//}/R.java
rm -rf "$X" "$T/r" ; mkdir -p "$T/r" "$T/classes" "$T/test-classes/com/android/tools"
S=() ; P=()
for f in "$T"/aar/*/*.aar; do
  s=$(basename "$(dirname "$f")") ; d=$X/$s/$(basename "$f" .aar) ; o=$T/classes ; [ "$s" = test ] && o=$T/test-classes
  mkdir -p "$d" ; unzip -qo "$f" -d "$d" ; unzip -qo "$d/classes.jar" -d "$o"
  for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$o"; done
  P+=("$(pkg "$d")")
  [ -d "$d/res" ] || continue
  # aapt v1 knows neither aapt2's <id name=".."/> nor API>29 framework attrs: androidx.core's styleable
  # ColorStateListItem uses android:lStar (API 31); a local attr keeps R.styleable.ColorStateListItem_android_lStar
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
    -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' {} +
  S+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${S[@]}" \
  --extra-packages "$(IFS=: ; echo "${P[*]}")" -J "$T/r" -F "$T/resources.ap_"
# the app's R is the hand-written $AR (ids pinned by res/values/public.xml): check it, drop aapt's copy
grep -o 'int [A-Za-z0-9_]* = [0-9]*' "$AR" | while read -r _ n _ v; do
  grep -q "int $n=0x$(printf %08x "$v");" "$T/r/${APP//.//}/R.java" || { echo "$AR: $n=$v is not aapt's id" >&2; exit 1; }
done
rm "$T/r/${APP//.//}/R.java"
for s in main test; do
  o=$T/classes ; [ $s = test ] && o=$T/test-classes
  javac -nowarn -encoding UTF-8 -d "$o" $(for d in "$X/$s"/*/; do p=$(pkg "$d") ; echo "$T/r/${p//.//}/R.java"; done)
done
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=$APP
EOF
