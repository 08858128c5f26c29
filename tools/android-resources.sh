#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: their classes go to target/classes, their res
# beside the app's to aapt, which writes R for the app and each AAR package. Then aidl writes the
# Java for src/main/aidl.
set -euo pipefail
framework_res=$1
cd "$(dirname "$0")/.."
target=target
rm -rf "$target/aars-unpacked" "$target/generated-sources/r" "$target/generated-sources/aidl"
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/generated-sources/aidl"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  dir="$target/aars-unpacked/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework_res" -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
if [ -d src/main/aidl ]; then
  find src/main/aidl -name '*.aidl' | while read -r file; do
    aidl --lang=java -I src/main/aidl -o "$target/generated-sources/aidl" "$file"
  done
fi
