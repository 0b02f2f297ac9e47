#!/bin/bash
# Prepares what Maven can't do for an Android build: unpacks the support library's AARs (their
# classes into the class folders, their res/ for aapt), makes R and the resource package with
# Debian's aapt, and writes the config through which Robolectric finds the app's resources.
# Usage: prepare-android.sh <project dir> <build dir>
set -e
base="$1"
build="$2"
mkdir -p "$build/classes" "$build/test-classes/com/android/tools" "$build/generated-sources/r"
res_args=()
packages=()
for aar in "$build"/aar/*.aar "$build"/aar-test/*.aar; do
    [ -e "$aar" ] || continue
    dir="${aar%.aar}"
    classes="$build/classes"
    case "$aar" in "$build"/aar-test/*) classes="$build/test-classes" ;; esac
    if [ ! -d "$dir" ]; then
        unzip -q -o "$aar" -d "$dir"
        # unzip exits 11 when a jar holds nothing but META-INF
        if [ -f "$dir/classes.jar" ]; then
            unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$classes" || [ $? -eq 11 ]
        fi
    fi
    case "$aar" in "$build"/aar-test/*) continue ;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    --extra-packages "$extra" -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$build/generated-sources/r" -F "$build/resources.ap_"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.mivorio.dev686881.app880142
PROPS
