#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar (and target/aar-test), then runs aapt
# to make R and target/resources.ap_, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar-unpacked" "$T/generated-sources/r"
mkdir -p "$T/aar-unpacked" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

unpack() { # $1 aar, $2 where its classes go
  local dir="$T/aar-unpacked/$(basename "$1" .aar)"
  mkdir -p "$dir"
  unzip -qo "$1" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qqo "$dir/classes.jar" -d "$2" || [ $? -eq 11 ]; fi
}

res_args=()
packages=()
for aar in "$T"/aar/*.aar; do
  unpack "$aar" "$T/classes"
  dir="$T/aar-unpacked/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$T"/aar-test/*.aar; do
  [ -e "$aar" ] && unpack "$aar" "$T/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The project keeps its own Manifest class; aapt would write one for each package.
find "$T/generated-sources/r" -name Manifest.java -delete

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.elberen.walle
PROPS
