#!/usr/bin/env bash
# Called by Maven (antrun) in target/: unpacks the support-library AARs that dependency:copy-dependencies
# copied, puts their classes on the class paths, links the resources with Debian's aapt into R.java and
# resources.ap_, and tells Robolectric where they are.
# Usage: android-resources.sh BASEDIR FRAMEWORK_RES_APK
set -e
base=$1 framework=$2
unpack() { # $1: aars/ subfolder, $2: classes folder
  for aar in $(find aars/$1 -name '*.aar' | sort); do
    d=aar-x/${aar#aars/}
    mkdir -p "$d" "$2"
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2" -x 'META-INF/*' || [ $? = 11 ]; fi
    done
  done
}
unpack main classes
unpack test test-classes
res=() pkgs=
for d in $(find aar-x/main -name AndroidManifest.xml -printf '%h\n' | sort); do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs="$pkgs:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res[@]}" --extra-packages "${pkgs#:}" -J generated-sources/r -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.prisanix.ad3iyakhatm\n' \
  "$base/src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
