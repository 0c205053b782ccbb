#!/bin/bash
# Unpacks the AARs, puts their classes in CLASSES_DIR, and compiles the app's manifest and
# resources with the AARs' resources into one resource APK for Robolectric, writing R for the app
# and for each AAR package, all with the same ids.
# Usage: resources.sh AAR_DIR CLASSES_DIR R_SOURCE_DIR RESOURCE_APK
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p "$2" "$3"
aars=$(realpath "$1") classes=$(realpath "$2") out=$(realpath "$3") apk=$(realpath "$4")
res=() packages=()
[ -d src/main/res ] && res+=(-S src/main/res)

for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  [ -f "$dir/classes.jar" ] && (cd "$classes" && jar xf "$dir/classes.jar" && rm -rf META-INF)
  if [ -d "$dir/res" ]; then
    # This aapt knows <item type="id"> but not the newer <id> tag, and its framework has no
    # android:lStar (API 31): an attribute of the app's own keeps the R field's name.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -e 's#<id \([^>]*\)/>#<item type="id" \1/>#g' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' {} +
    res+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay --no-crunch --non-constant-id -m \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" --extra-packages "$extra" -J "$out" -F "$apk"
