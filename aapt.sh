#!/usr/bin/env bash
# Run by pom.xml before compiling: unpacks the AARs that copy-dependencies put in target/aar, puts
# their classes into target/classes, and compiles the app's, Capacitor's and the AARs' resources
# with Debian's aapt into target/resources.apk (what Robolectric reads), with the R classes of the
# library packages. The app's own R.java is written by hand, and public.xml keeps its ids true.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S "$cap/res")
packages=()
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'; fi
  if [ -d "$dir/res" ]; then
    # aapt v1 reads neither aapt2's <id name="x"/> nor android:lStar, which is newer than its
    # framework; the local attr android_lStar keeps the styleable's field name.
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
mkdir -p target/generated-sources/aapt
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$cap/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/aapt \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F target/resources.apk
