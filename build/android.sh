#!/bin/sh
# Unpacks the AAR dependencies (a colon-separated list) into target/classes and builds the app's
# resources with aapt: the R classes of the app and of each AAR, and
# target/resources.apk, which Robolectric loads (src/test/resources/com/android/tools).
set -e
out=target/aar
rm -rf "$out" target/gen
mkdir -p "$out" target/gen target/classes
res="-S src/main/res"
pkgs=""
IFS=:
for aar in $1; do
    dir="$out/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d target/classes
    fi
    pkgs="${pkgs:+$pkgs:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    # aapt can't merge the androidx res with the support library's; their R classes are made all the same.
    case "$aar" in
        */androidx/*) ;;
        *) if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi ;;
    esac
done
unset IFS
aapt p -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res \
    -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets \
    -F target/resources.apk -J target/gen --extra-packages "$pkgs"
javac -nowarn -d target/classes $(find target/gen -name '*.java')
