#!/usr/bin/env bash
# Does for Maven what Android's Gradle plugin does for a Capacitor app: each AAR (copied by Maven
# to target/aar) has its classes put on the class path (target/classes), and its res linked by
# Debian's aapt with the app's and Capacitor's into target/resources.ap_, with their R classes.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -q "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 rejects the <id name="x"/> shorthand.
        find "$dir/res" -path "*/values*/*.xml" -exec sed -i -E 's|<id name=("[^"]*") */>|<item type="id" name=\1/>|g' {} +
        res+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    fi
done
rm -rf target/generated-sources/r && mkdir -p target/generated-sources/r
aapt package -f --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$cap/assets" \
    --extra-packages "$packages" -m -J target/generated-sources/r -F target/resources.ap_
# The hand-written R.java stays: res/values/public.xml gives its ids.
rm target/generated-sources/r/com/welmelix/notes/R.java
mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<CONFIG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.welmelix.notes
CONFIG
