#!/usr/bin/env bash
# Build step (generate-sources): puts each AAR's classes.jar onto the class path (target/classes),
# makes the R classes with Debian's aapt from src/main/res and the AARs' res/, packages the
# resources for Robolectric and tells it where they are (com/android/tools/test_config.properties).
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
# The packages that the code imports R from; the manifest's package is the first.
packages="ly.img.android.pesdk.ui ly.img.android.pesdk.ui.adjustment ly.img.android.pesdk.ui.audio_composition
  ly.img.android.pesdk.ui.brush ly.img.android.pesdk.ui.frame ly.img.android.pesdk.ui.giphy_sticker
  ly.img.android.pesdk.ui.sticker ly.img.android.pesdk.ui.text ly.img.android.pesdk.ui.text_design
  ly.img.android.pesdk.ui.video_composition ly.img.android.pesdk.ui.video_library ly.img.android.pesdk.ui.video_trim
  ly.img.android.pesdk.ui.transform ly.img.android.pesdk.ui.filter ly.img.android.pesdk.ui.focus ly.img.android.pesdk.ui.overlay
  ly.img.android.pesdk.backend.text_design ly.img.android.pesdk_mobile_ui_sprite_duration"

mkdir -p "$target/classes" "$target/aars" "$target/aar-res" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=()
for file in "$target"/aar-files/*.aar; do
  name=$(basename "$file" .aar)
  aar="$target/aars/$name"
  [ -d "$aar" ] || unzip -qo "$file" -x 'jni/*' -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes" > /dev/null
  for jar in "$aar"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" > /dev/null; done
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    rm -rf "$target/aar-res/$name"
    cp -r "$aar/res" "$target/aar-res/$name"
    # This aapt reads no <id name="x"/>.
    find "$target/aar-res/$name" -name '*.xml' -path '*/values*' \
      -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$target/aar-res/$name")
  fi
  pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages="$packages $pkg"
done

extra=$(echo $packages | tr ' ' ':')
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  "${assets[@]}" -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=ly.img.android
PROPS
