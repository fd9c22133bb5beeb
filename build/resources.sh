#!/bin/bash
# Android resource step of the Maven build (generate-sources): unpacks the AAR libraries that
# Maven copied to <target>/aar, puts their classes on the class paths, and runs Debian's aapt on
# the app's and the libraries' resources to write the R classes and the resource package that
# Robolectric loads (named in test_config.properties).
set -e
T=$1
A=$T/aar; X=$T/aar-x; G=$T/generated-sources/r
mkdir -p "$X" "$G" "$T/classes" "$T/test-classes/com/android/tools"
res=(); pkgs=()
for f in "$A"/*.aar; do
  n=$(basename "$f" .aar); d=$X/$n
  case $n in monitor-*|espresso-*) out=$T/test-classes;; *) out=$T/classes;; esac
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/*'; done
  fi
  if [ "$out" = "$T/classes" ] && [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m -J "$G" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"
# The project keeps its own Manifest class (src/main/java/parkey/sma/com/parkey/Manifest.java).
rm -f "$G/parkey/sma/com/parkey/Manifest.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=parkey.sma.com.parkey
PROPS
