#!/bin/bash
# Run by Maven: puts the AARs' classes on the class paths, makes R with aapt, points Robolectric at it.
set -e
cd "$(dirname "$0")"
mvn -q -B dependency:copy-dependencies -DincludeTypes=aar -Dmdep.prependGroupId=true -DoutputDirectory=target/aar
cd target && mkdir -p gen test-classes/com/android/tools
res=() packages=()
for aar in aar/*.aar; do
    dir=aar-x/$(basename "$aar" .aar) && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    case $aar in aar/androidx.test.*) out=test-classes ;; *) out=classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ ! -f "$jar" ] || unzip -qo "$jar" -d $out; done
    if [ -n "$(ls -A "$dir"/res 2>/dev/null)" ]; then
        res+=(-S "$dir"/res) && packages+=($(grep -o -m1 'package="[^"]*"' "$dir"/AndroidManifest.xml | cut -d'"' -f2))
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
    -J gen -F resources.ap_
javac -nowarn -d classes $(find gen -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/resources.ap_" \
    "$(dirname "$PWD")/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
