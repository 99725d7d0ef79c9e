#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the support AARs that
# maven-dependency-plugin copied to target/aars, puts their classes on the class path
# (target/classes, or target/test-classes for the test-only AARs Robolectric brings),
# makes R with Debian's aapt and writes Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")/.."
T="$PWD/target"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
RES=()
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar/$name"
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    case "$name" in
        androidx.test.*) dest="$T/test-classes" ;;
        *) dest="$T/classes" ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
    [ -d "$dir/res" ] && [ "${name#androidx.test}" = "$name" ] && RES+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages android.support.v7.appcompat:android.support.design:android.support.constraint:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout:android.support.v7.cardview:android.support.mediacompat:android.support.transition \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.ixdenia.timetrainer
PROPS
