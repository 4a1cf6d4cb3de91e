#!/bin/bash
# Part of the Maven build (generate-sources): unpacks the AARs that dependency:copy-dependencies put
# in target/aar, puts their classes on the class path, then Debian's aapt makes R for the app,
# Capacitor and each AAR, and the resource apk that Robolectric loads.
set -euo pipefail
capacitor=$1
cd target
res=() packages=com.getcapacitor.android
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "../$(basename "$aar")")
  # androidx.test's AARs are Robolectric's, so they go with the tests.
  case $aar in *monitor-*|*espresso-*) classes=test-classes ;; *) classes=classes ;; esac
  mkdir -p $classes
  [ ! -f "$dir/classes.jar" ] || (cd $classes && jar xf "../$dir/classes.jar")
  [ -d "$dir/res" ] || continue
  # aapt 10 reads neither <id name="x"/> in values nor android:lStar (API 31).
  find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
    -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
  res+=(-S "$dir/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
done

rm -rf assets && mkdir -p assets generated-sources/r test-classes/com/android/tools
cp -r ../src/main/assets/. "$capacitor/assets/." assets/
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S "$capacitor/res" \
  "${res[@]}" -A assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$packages" -J generated-sources/r -F resources.ap_

cat > test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_resource_apk=$PWD/resources.ap_
android_custom_package=org.branenor.datum
END
