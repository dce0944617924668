#!/usr/bin/env bash
# Puts the classes of the .aar libraries and their aapt-made R classes in libs/android.jar.
set -euo pipefail
cd "$(dirname "$0")"
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
mkdir -p libs "$work/gen" "$work/classes"
for artifact in com.facebook.react:react-android:0.73.6:aar:release androidx.appcompat:appcompat:1.3.1:aar \
    androidx.appcompat:appcompat-resources:1.3.1:aar androidx.core:core:1.5.0:aar \
    androidx.customview:customview:1.1.0:aar com.facebook.fresco:fbcore:3.1.3:aar androidx.test:monitor:1.8.0:aar; do
  name=$(cut -d: -f2 <<<"$artifact")
  mvn -B -q dependency:copy -Dartifact="$artifact" -DoutputDirectory="$work/$name"
  unzip -q -o "$work/$name"/*.aar classes.jar 'res/*' -d "$work/$name" || true
  unzip -q -o "$work/$name/classes.jar" -d "$work/classes"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S "$work/appcompat/res" -S "$work/core/res" -S "$work/react-android/res" \
  --extra-packages androidx.appcompat:androidx.core:com.facebook.react \
  -I /usr/share/android-framework-res/framework-res.apk -J "$work/gen"
javac -nowarn -d "$work/classes" $(find "$work/gen" -name R.java)
jar cf libs/android.jar -C "$work/classes" .
