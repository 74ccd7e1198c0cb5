#!/usr/bin/env bash
# Unpacks the AARs Maven copied into $1/aar, puts their classes into $1/classes, and runs Debian's aapt
# once over the app's res/ and every AAR's res/ to make R (for the app and each AAR's package) and the
# resource package that Robolectric loads (written to $1/test-classes/com/android/tools/test_config.properties).
set -euo pipefail
out=$(cd "$1" && pwd)
top=$(pwd)
mkdir -p "$out/aar-x" "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res_args=()
packages=()
for aar in "$out"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/aar-x/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
    fi
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$out/classes"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
if [ -d "$top/src/main/assets" ]; then
    assets=(-A "$top/src/main/assets")
fi
aapt package -f -m --auto-add-overlay \
    -J "$out/generated-sources/r" \
    -M "$top/src/main/AndroidManifest.xml" \
    -S "$top/src/main/res" "${res_args[@]}" \
    "${assets[@]}" \
    -0 wav -0 ogg -0 mp3 \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" \
    -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_custom_package=com.fennorex.mihrajanatalfaynwsb3
PROPS
