#!/usr/bin/env bash
# Makes R.java for the app and for every library package with resources, and the resources apk
# Robolectric reads, with Debian's aapt. Usage: aapt.sh APP_MAIN_DIR UNPACKED_AARS_DIR GEN_DIR APK
set -euo pipefail
main=$1 unpacked=$2 gen=$3 apk=$4
args=() packages=()
for dir in "$unpacked"/*/; do
  if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
    args+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -rf "$gen"
mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$main/res" "${args[@]}" \
  --extra-packages "$extra" -J "$gen" -F "$apk"
