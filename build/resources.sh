#!/usr/bin/env bash
# Build step (run by maven-antrun at generate-sources): puts each AAR's classes on the class path,
# makes R for the app and every library with resources with Debian's aapt, and writes the resource
# package and test_config.properties that Robolectric reads. Argument: the build directory (target).
set -euo pipefail
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
res=$target/aar-res gen=$target/generated-sources/r
rm -rf "$res" "$gen" "$target/aar-unpacked"; mkdir -p "$res" "$gen" "$target/aar-unpacked" "$target/classes" "$target/test-classes/com/android/tools"

unpack() { unzip -qo "$1" -d "$2" || [ $? = 11 ]; }
resdirs=(-S src/main/res) packages=()
for file in "$target"/aar/*.aar; do
    name=$(basename "$file" .aar) aar=$target/aar-unpacked/$name
    unzip -qo "$file" -d "$aar"
    for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do [ ! -f "$jar" ] || unpack "$jar" "$target/classes"; done
    [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] || continue
    # aapt v1 can't read some current resources: rewrite copies of them (constraintlayout gives
    # android:translationX/Y/Z a format again)
    cp -r "$aar/res" "$res/$name"
    find "$res/$name" -name '*.xml' -print0 | xargs -0 sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' -e 's#android:lStar="[^"]*"##g' \
        -e 's#<attr format="dimension" name="(android:translation[XYZ])"/>#<attr name="\1"/>#'
    resdirs+=(-S "$res/$name")
    packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resdirs[@]}" -I "$framework" \
    -J "$gen" -F "$target/pto.ap_" --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/pto.ap_
android_custom_package=de.zalrevan.pto
PROPS
