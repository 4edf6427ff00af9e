#!/bin/bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies put in target/aar-*
# (their classes into target/classes, test-only ones into target/test-classes), then has Debian's
# aapt make R for the app and for every AAR package that has resources.
set -e
cd target
packages=com.lorvebex.casino
res=
for aar in aar-compile/*.aar aar-test/*.aar; do
    name=$(basename "$aar" .aar)
    out=classes
    if [ "${aar%%/*}" = aar-test ]; then
        [ -e "aar-compile/$name.aar" ] && continue
        out=test-classes
    fi
    rm -rf "aar/$name" && mkdir -p "aar/$name" "$out"
    unzip -qo "$aar" -d "aar/$name"
    for jar in aar/$name/classes.jar aar/$name/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    if [ "$out" = classes ] && [ -s "aar/$name/R.txt" ]; then
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar/$name/AndroidManifest.xml" | head -1)"
        [ -d "aar/$name/res" ] && res="$res -S aar/$name/res"
    fi
done
mkdir -p aapt generated-sources/aapt
aapt package -f -m --auto-add-overlay --no-version-vectors -M ../src/main/AndroidManifest.xml \
    -S ../src/main/res $res -I /usr/share/android-framework-res/framework-res.apk \
    -J generated-sources/aapt -F aapt/resources.ap_ --extra-packages "${packages#*:}"
