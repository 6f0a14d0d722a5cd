#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that the dependency plugin copied to target/aars,
# puts their classes into target/classes, and links src/main/res with the AARs' res/ by Debian's aapt
# into target/ibx.apk (read by Robolectric) and R.java files in target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/../target"
mkdir -p aar classes generated-sources/r
res=()
for a in aars/*.aar; do
    d=aar/$(basename "$a" .aar)
    rm -rf "$d" && mkdir -p "$d"
    (cd "$d" && jar xf "../../$a")
    [ -f "$d/classes.jar" ] && (cd classes && jar xf "../$d/classes.jar")
    if [ -d "$d/res" ]; then
        # aapt v1 wants <item type="id"> where these AARs write <id>.
        [ -f "$d/res/values/values.xml" ] && sed -i 's/<id name=/<item type="id" name=/g' "$d/res/values/values.xml"
        res+=(-S "$d/res")
    fi
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" -F ibx.apk -J generated-sources/r \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:com.bumptech.glide
