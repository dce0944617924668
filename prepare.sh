#!/usr/bin/env bash
# Fetches the Android libraries that ship as .aar, puts each one's classes.jar in libs/,
# and builds their R classes with aapt into libs/r.jar, for the system-scope jars in pom.xml.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p libs
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT

aars="com.facebook.react:react-android:0.73.6:aar:release
androidx.appcompat:appcompat:1.3.1:aar
androidx.appcompat:appcompat-resources:1.3.1:aar
androidx.core:core:1.5.0:aar
androidx.customview:customview:1.1.0:aar
com.facebook.fresco:fbcore:3.1.3:aar
androidx.test:monitor:1.8.0:aar"

for artifact in $aars; do
  name=$(echo "$artifact" | cut -d: -f2)
  mvn -B -q dependency:copy -Dartifact="$artifact" -DoutputDirectory="$work/aar/$name"
  unzip -q -o "$work/aar/$name"/*.aar classes.jar -d "$work/$name"
  cp -f "$work/$name/classes.jar" "libs/$name.jar"
done

for name in appcompat core react-android; do
  unzip -q -o "$work/aar/$name"/*.aar 'res/*' -d "$work/$name"
done
mkdir -p "$work/gen" "$work/classes"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S "$work/appcompat/res" -S "$work/core/res" -S "$work/react-android/res" \
  --extra-packages androidx.appcompat:androidx.core:com.facebook.react \
  -I /usr/share/android-framework-res/framework-res.apk -J "$work/gen"
javac -nowarn -d "$work/classes" $(find "$work/gen" -name R.java)
jar cf libs/r.jar -C "$work/classes" .
