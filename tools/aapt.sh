#!/usr/bin/env bash
# Resource step of the build (run by Maven in generate-sources, from the project root):
# unpacks the support-library AARs that maven-dependency-plugin copied to target/aars, puts the
# classes of their classes.jar files where the compiler and the tests find them, runs Debian's aapt over the app's and the
# libraries' resources, and tells Robolectric where the result lies.
set -euo pipefail

root=$(cd "$(dirname "$0")/.." && pwd)
target="$root/target"
framework=/usr/share/android-framework-res/framework-res.apk

# unpack <folder of .aar files> <class folder>: each AAR to a folder of its own, its classes to the
# class folder (target/classes is on the compile and test class path, target/test-classes on the
# test class path).
unpack() {
    local dir=$1 classes=$2 aar name lib
    mkdir -p "$classes"
    for aar in "$dir"/*.aar; do
        name=$(basename "$aar" .aar)
        rm -rf "${dir:?}/$name"
        unzip -q -o "$aar" -d "$dir/$name"
        for lib in "$dir/$name/classes.jar" "$dir/$name"/libs/*.jar; do
            # exit code 11: the jar holds nothing but META-INF (support-v4 is only a bundle)
            if [ -f "$lib" ]; then unzip -qq -o "$lib" -d "$classes" -x 'META-INF/*' || [ $? -eq 11 ]; fi
        done
    done
}

unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/test-classes"

res_args=()
packages=()
for dir in "$target"/aars/main/*/; do
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -f "$dir/AndroidManifest.xml" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res_args[@]}" \
    -A "$root/src/main/assets" \
    -I "$framework" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.mivorio.dev531981.app502656
EOF
