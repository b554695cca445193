#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the classes of the AARs that
# maven-dependency-plugin copied to target/aar (main ones into target/classes, test-only ones into
# target/test-classes), then links src/main/res with the main AARs' resources through aapt into
# R.java and the resources apk that Robolectric reads.
# Usage: bash aar-resources.sh FRAMEWORK_RES_APK OUTPUT_APK
set -euo pipefail
framework=$1
apk=$2
target=$PWD/target
res_args=(-S src/main/res)
packages=()

unpack() { # unpack AAR_DIR CLASSES_DIR [link]: with link, the AARs' resources are linked too
    local aar name dir
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir="$1/$name"
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && (cd "$2" && jar xf "$jar" && rm -rf META-INF)
        done
        if [ "${3:-}" = link ] && [ -d "$dir/res" ]; then
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
}

unpack "$target/aar/main" "$target/classes" link
unpack "$target/aar/test" "$target/test-classes"

mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I "$framework" \
    -J "$target/generated-sources/r" \
    -F "$apk" \
    --extra-packages "$extra"
