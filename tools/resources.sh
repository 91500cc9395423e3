#!/usr/bin/env bash
# Build step run by Maven (generate-resources): unpacks the AARs that Maven copied into target/aar,
# putting their classes into target/classes and their assets (pdfbox-android's glyph lists, fonts
# and cmaps) into target/assets; then aapt packages the manifest, res and assets into
# target/app.ap_, which Robolectric finds through test_config.properties on the test class path.
set -eu
framework=$1
cd "$(dirname "$0")/.."
target=$PWD/target
mkdir -p "$target/classes" "$target/assets" "$target/test-classes/com/android/tools"
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  if [ -f "$dir/classes.jar" ]; then (cd "$target/classes" && jar xf "$dir/classes.jar"); fi
  if [ -d "$dir/assets" ]; then cp -r "$dir/assets/." "$target/assets/"; fi
done
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -A "$target/assets" -I "$framework" -F "$target/app.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_custom_package=com.belnevik.openleafpdf
END
