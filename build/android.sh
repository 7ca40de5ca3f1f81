#!/usr/bin/env bash
# Called by Maven at generate-sources (pom.xml): unpacks the AARs, puts each one's classes.jar into the
# class output, runs Debian's aapt over the app's and the AARs' resources into R classes and a
# resource apk, and writes the test_config.properties that Robolectric reads the app from.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
gen="$target/generated-sources/r"
conf="$target/test-classes/com/android/tools"
mkdir -p "$gen" "$target/classes" "$conf"
res=(-S "$base/src/main/res")
pkgs="com.fennoria.BibleReader.Common:com.fennoria.BibleReader.DataEngine:com.fennoria.BibleReader.MapEngine:com.fennoria.BibleReader.UI:com.fennoria.BibleReader.eBible"
for file in "$target"/aars/*.aar; do
	aar="${file%.aar}"
	rm -rf "$aar" && unzip -qo "$file" -d "$aar"
	[ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes"
	[ -d "$aar/res" ] && res+=(-S "$aar/res")
	pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
	-A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/resources.ap_" \
	--extra-packages "$pkgs"
cat > "$conf/test_config.properties" <<CONF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.fennoria.BibleReader
CONF
