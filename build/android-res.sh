#!/usr/bin/env bash
# What the Android build does before javac, for Maven: puts the classes of the AARs in target/aar
# on the class path (target/classes), links their res with Capacitor's ($1) into target/resources.ap_
# and the R classes in target/gen, and tells Robolectric where they are.
set -euo pipefail
cap=$1 t=$PWD/target
rm -rf "$t/aar-x" "$t/gen"; mkdir -p "$t/classes" "$t/gen" "$t/aar-x" "$t/test-classes/com/android/tools"
res=(-S "$cap/res") pkgs=com.getcapacitor.android
for aar in "$t"/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"; done
  if [ -d "$d/res" ]; then
    # aapt v1 reads neither <id name=".."/> nor the android:lStar attr of newer AARs
    find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /android:lStar/d' {} +
    res+=(-S "$d/res"); pkgs+=:$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" --extra-packages "$pkgs" \
  -A "$cap/assets" -J "$t/gen" -F "$t/resources.ap_"
rm "$t/gen/com/allatro/app/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$cap/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.allatro.app
P
