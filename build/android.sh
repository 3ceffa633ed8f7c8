#!/usr/bin/env bash
# Android build steps Maven has no plugin for: unpack the AARs' classes onto the class path, link
# the resources with Debian's aapt2 and point Robolectric at them.
# Usage: build/android.sh BUILD_DIR
set -euo pipefail
shopt -s globstar nullglob
root=$(cd "$(dirname "$0")/.." && pwd)
out=$1
framework=/usr/share/android-framework-res/framework-res.apk
cd "$root"

# AARs: classes.jar and libs/*.jar go into target/classes, which kotlinc, javac and surefire read.
mkdir -p "$out/classes" "$out/aar"
packages=()
res_zips=()
for aar in "$out"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/aar/$name"
    if [ ! -f "$dir/.unpacked" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qq -o "$jar" -d "$out/classes" -x 'META-INF/MANIFEST.MF' 'module-info.class' 2>/dev/null || true
        done
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            # aapt2 of Android 10 doesn't know android:lStar (API 31); core's code reads the
            # field that stands for it, given below.
            sed -i '/<attr name="android:lStar"\/>/d' "$dir"/res/values/values.xml 2>/dev/null || true
            aapt2 compile --dir "$dir/res" -o "$dir/res.zip"
        fi
        touch "$dir/.unpacked"
    fi
    if [ -f "$dir/res.zip" ]; then
        res_zips+=(-R "$dir/res.zip")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# Robolectric reads the activities from the resource APK's manifest, which is only for tests: it
# adds the host activity of Compose's test rule, as ui-test-manifest would in a Gradle build.
sed 's|</application>|    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>|' \
    src/main/AndroidManifest.xml > "$out/test-manifest.xml"

# The app's resources, linked last so they win over the libraries'.
rm -rf "$out/app-res.zip" "$out/generated-sources/r"
mkdir -p "$out/generated-sources/r"
aapt2 compile --dir src/main/res -o "$out/app-res.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$framework" --manifest "$out/test-manifest.xml" --auto-add-overlay \
    --stable-ids build/stable-ids.txt ${extra:+--extra-packages "$extra"} \
    "${res_zips[@]}" -R "$out/app-res.zip" \
    --java "$out/generated-sources/r" -o "$out/resources.apk"
core_r="$out/generated-sources/r/androidx/core/R.java"
if [ -f "$core_r" ] && ! grep -q ColorStateListItem_android_lStar "$core_r"; then
    lstar=$(sed -n 's/.*int ColorStateListItem_lStar=\([0-9]*\);.*/\1/p' "$core_r")
    sed -i "s/\(public static final int ColorStateListItem_lStar=$lstar;\)/\1\n    public static final int ColorStateListItem_android_lStar=$lstar;/" "$core_r"
fi

# Robolectric reads this from the test class path.
mkdir -p "$out/test-classes/com/android/tools" "$out/assets"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$out/test-manifest.xml
android_merged_assets=$out/assets
android_resource_apk=$out/resources.apk
android_custom_package=com.dorrerix.mobile
PROPS
