#!/usr/bin/env bash
# Build step run by Maven (process-resources): unpacks the AARs that maven-dependency-plugin copied
# (their classes into target/classes, test-scope ones into target/test-classes), then compiles the
# manifest and every res/ with Debian's aapt into target/app.apk, with the R classes of the app and
# of each AAR, and tells Robolectric where the manifest and the apk are.
set -euo pipefail
cd "$(dirname "$0")/../.."
t=$PWD/target
res=(-S src/main/res)
packages=()
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
    name=$(basename "$aar")
    dir=$t/aar/unpacked/${name%.aar}
    [[ $aar == */test/* && -f $t/aar/main/$name ]] && continue
    classes=$t/classes
    [[ $aar == */test/* ]] && classes=$t/test-classes
    rm -rf "$dir" && mkdir -p "$dir" "$classes" && unzip -qo "$aar" -d "$dir"
    [[ -f $dir/classes.jar ]] && unzip -qo "$dir/classes.jar" -d "$classes"
    [[ $aar == */test/* ]] && continue
    if [[ -d $dir/res ]]; then
        # aapt 1 reads no short <id name="..."/> form
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
rm -rf "$t/generated-sources/r" && mkdir -p "$t/generated-sources/r" "$t/classes"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$t/app.apk" -J "$t/generated-sources/r" \
    --custom-package com.torreno.torreno.res --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d "$t/classes" $(find "$t/generated-sources/r" -name '*.java')
mkdir -p "$t/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$t/app.apk" \
    > "$t/test-classes/com/android/tools/test_config.properties"
