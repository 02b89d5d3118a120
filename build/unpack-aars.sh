#!/usr/bin/env bash
# Unzips each AAR that copy-dependencies put in TARGET/aars: its classes (and libs/*.jar) into
# TARGET/classes, the rest into TARGET/unpacked/NAME for aapt. Usage: unpack-aars.sh TARGET
set -euo pipefail
target=$1
rm -rf "$target/unpacked"
mkdir -p "$target/classes/META-INF" "$target/unpacked"
for aar in "$target"/aars/*/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/unpacked/$name"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*.kotlin_module' 'META-INF/MANIFEST.MF'
    # kotlinc needs every module's .kotlin_module; several AARs use the same file name.
    for module in $(unzip -Z1 "$jar" 'META-INF/*.kotlin_module' 2>/dev/null); do
      unzip -p "$jar" "$module" > "$target/classes/META-INF/${name}_$(basename "$module")"
    done
  done
  # aapt 10 reads neither <id name=".."/> nor androidx.core's attr android:lStar.
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
  fi
done
