#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here, run by maven-antrun-plugin in
# generate-sources. Argument: the build directory (target).
#  1. unpacks the AARs that maven-dependency-plugin copied to target/aar/<scope>/<artifact>/;
#  2. mends what Debian's aapt v1 can't read in library values (<id name=".."/>, android:lStar);
#  3. compiles src/main/res with the libraries' res into target/resources.ap_ and writes the R
#     classes to target/generated-sources/r (the app's own R.java is the committed one);
#  4. puts each AAR's classes on the class path (compile: target/classes, test: target/test-classes);
#  5. writes the manifest and the test_config.properties that Robolectric reads.
set -euo pipefail
T=$1
B=$(cd "$T/.." && pwd)
APP=com.talronex.tvlauncher
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

res_dirs=()
packages=()
test_components=""
for aar in "$T"/aar/*/*/*.aar; do
  dir=$(dirname "$aar")
  scope=$(basename "$(dirname "$dir")")
  if [ ! -f "$dir/AndroidManifest.xml" ]; then
    unzip -qo "$aar" -d "$dir"
    for values in "$dir"/res/values*/*.xml; do
      [ -f "$values" ] || continue
      perl -pi -e 's/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
                   s/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' "$values"
    done
  fi
  [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$dir/AndroidManifest.xml")")
  fi
  classes="$T/classes"
  if [ "$scope" = test ]; then
    classes="$T/test-classes"
    test_components+=$(perl -0777 -ne 'print $1 if /<application[^>]*>(.*)<\/application>/s' "$dir/AndroidManifest.xml")
  fi
  mkdir -p "$classes"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
done

# Robolectric reads the activities from the manifest compiled into the resource table, so the
# test libraries' components (androidx.test's bootstrap activities, ComponentActivity) go in too.
mkdir -p "$T/manifest" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
COMPONENTS="$test_components" perl -0777 -pe 's/<\/application>/$ENV{COMPONENTS}\n    <\/application>/' \
  "$B/src/main/AndroidManifest.xml" > "$T/manifest/AndroidManifest.xml"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/manifest/AndroidManifest.xml" -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -S "$B/src/main/res" "${res_dirs[@]}"
rm -f "$T/generated-sources/r/${APP//.//}/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$T/manifest/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP
EOF
