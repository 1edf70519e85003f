#!/usr/bin/env bash
# Unpacks each AAR's classes into target/classes, links the app's and the AARs' resources with
# Debian's aapt into target/resources.apk (which Robolectric reads) and compiles the AARs' R classes.
set -e
cd "$(dirname "$0")/target"
rm -rf aar r
mkdir -p aar r classes
S=''
P=''
for a in aars/*.aar; do
    d=aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'; fi
    if [ -d "$d/res" ]; then
        # aapt 1 rejects <id name=…/>
        grep -rlZ '<id name=' "$d/res" | xargs -0r sed -i 's/<id name=/<item type="id" name=/'
        S="$S -S $d/res"
    fi
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
# The app's own R is R.java: write the R that aapt makes for the app's package under a library's
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
    -I /usr/share/android-framework-res/framework-res.apk \
    --custom-package androidx.appcompat --extra-packages "${P#:}" -J r -F resources.apk
javac -nowarn -d classes $(find r -name R.java)
