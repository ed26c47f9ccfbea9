#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the support library's AARs, puts their
# classes on the class path and has Debian's aapt make R and the resource APK that Robolectric reads.
set -euo pipefail
T=target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=(-S src/main/res)
packages=()
for aar in "$T"/aars/main/*.aar "$T"/aars/test/*.aar; do
    dir="$T/aars/unpacked/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -o -q "$aar" -d "$dir"
    out="$T/classes"
    [[ $aar == */aars/test/* ]] && out="$T/test-classes"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -o -q "$jar" -d "$out"
    done
    if [[ $aar == */aars/main/* ]] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        res+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"
# The app keeps its own kz.calmerix.media.Manifest; aapt's copy of it would clash.
rm -f "$T/generated-sources/r/kz/calmerix/media/Manifest.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=kz.calmerix.media
EOF
