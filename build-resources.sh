#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AndroidX and Material AARs that Maven copied to
# target/aar, puts their classes on the class path (test-only ones on the test class path) and
# links the app's resources and assets with theirs through Debian's aapt, which writes the R
# classes and the resource APK that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar/x
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=()
pkgs=()
for f in $t/aar/test/*.aar; do
    n=$(basename "$f" .aar)
    d=$t/aar/x/$n
    mkdir -p "$d"
    unzip -qo "$f" -d "$d"
    out=$t/test-classes
    if [ -f "$t/aar/main/$n.aar" ]; then
        out=$t/classes
        if [ -d "$d/res" ]; then
            res+=(-S "$d/res")
            p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
            # androidx.cardview.R is the first commit's own file, numbers included.
            [ "$p" = androidx.cardview ] || pkgs+=("$p")
        fi
    fi
    if [ -f "$d/classes.jar" ]; then
        unzip -qo "$d/classes.jar" -d "$out"
    fi
done
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/mythology.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$t/mythology.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=test.mythology
END
