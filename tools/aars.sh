#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources). Maven puts no AAR on a class path: this extracts the
# classes of the AARs copied to target/aar (androidx.test's onto the test class path only), links
# their resources with Debian's aapt into target/resources.apk with an R class per package, and
# points Robolectric at that package.
set -euo pipefail
t=$PWD/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/r" "$t/tmp"
res=()
packages=()
for aar in "$t"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"
  unzip -qq -o "$aar" -x 'jni/*' -d "$d" 2>/dev/null  # "caution" where there is no jni/
  case ${d##*/} in androidx.test.*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  unzip -qq -o "$d/classes.jar" -d "$out"
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
# Android 10's framework-res, which aapt links against, has neither form below.
find "$t/aar" -path '*/res/values/values.xml' -exec sed -i \
  -e 's/<id name=/<item type="id" name=/' -e '/name="android:lStar"/d' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/r" -F "$t/resources.apk"
javac -nowarn -d "$t/classes" $(find "$t/r" -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.cysafen.tv\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/resources.apk" \
  > "$t/test-classes/com/android/tools/test_config.properties"
