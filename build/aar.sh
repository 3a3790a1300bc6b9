#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aar-files/<scope>/, expands each
# one's classes.jar (and libs/*.jar) into the class folder of its scope, then has aapt build R and
# the resources package that Robolectric loads. Usage: build/aar.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
res_args=()
packages=()
for scope in compile test; do
    [ -d "$target/aar-files/$scope" ] || continue
    [ "$scope" = test ] && classes="$target/test-classes" || classes="$target/classes"
    mkdir -p "$classes"
    for aar in "$target/aar-files/$scope"/*.aar; do
        name=$(basename "$aar" .aar)
        dir="$target/aar/$scope/$name"
        if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
            rm -rf "$dir" && mkdir -p "$dir"
            unzip -q -o "$aar" -d "$dir"
            for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
                [ -f "$jar" ] && { unzip -q -o "$jar" -d "$classes" -x "META-INF/*" || [ $? = 11 ]; }
            done
        fi
        if [ "$scope" = compile ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res_args[@]}" "${assets[@]}" --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
