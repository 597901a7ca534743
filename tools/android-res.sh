#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars, puts their classes on the class path
# (target/classes, or target/aar-test-classes for test-only AARs) and runs Debian's aapt over
# the app's resources and theirs: R classes for the app, every library package and the
# com.obvaria.sbt_integration.hurst package, and the resource apk that Robolectric loads.
set -euo pipefail
framework_res="$1"
target=target
app_package=com.obvaria.sbt_integration
res_args=(-S src/main/res)
packages=("$app_package.hurst")
unpack() { # aar, folder for its classes
    local aar="$1" classes="$2" dir
    dir="$target/aar/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" "$classes"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qq -o "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
}
for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aars/test/*.aar; do
    [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/aar-test-classes"
done
mkdir -p "$target/generated-sources/r" "$target/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I "$framework_res" "${res_args[@]}" -A "$target/assets" \
    -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/resources.ap_"
