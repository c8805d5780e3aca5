#!/usr/bin/env bash
# Resource step of the Maven build (pom.xml runs it in generate-sources, after the AARs are copied):
# unpacks the AARs, compiles the app's, Capacitor's and the AARs' resources with Debian's aapt into
# target/resources.apk, writes the libraries' R classes and points Robolectric at the result.
set -euo pipefail
cd "$(dirname "$0")"
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
fw=/usr/share/android-framework-res/framework-res.apk

# The attributes of newer platforms that the AARs use and Debian's framework (API 29) lacks, with their real ids.
mkdir -p $t/attrs/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $t/attrs/AndroidManifest.xml
{
  echo '<resources>'
  for a in windowSplashScreenBackground:0x0101062c:reference windowSplashScreenAnimatedIcon:0x0101062d:reference \
           windowSplashScreenAnimationDuration:0x0101062e:integer windowSplashScreenIconBackgroundColor:0x01010630:color \
           lStar:0x0101064f:float; do
    IFS=: read -r name id format <<< "$a"
    echo "  <attr name=\"$name\" format=\"$format\"/><public type=\"attr\" name=\"$name\" id=\"$id\"/>"
  done
  echo '</resources>'
} > $t/attrs/res/values/attrs.xml
aapt package -f -x -M $t/attrs/AndroidManifest.xml -S $t/attrs/res -F $t/attrs.apk

unpack() { # $1: folder of AARs, $2: where their classes go
  for aar in "$1"/*.aar; do
    d=$t/aar/unpacked/$(basename "$1")/$(basename "$aar" .aar)
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    unzip -qq -o "$d/classes.jar" -d "$2"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qq -o "$j" -d "$2"; done
    if [ -d "$d/res" ]; then
      # aapt 1 knows no <id name="x"/> shorthand
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    fi
  done
}
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
unpack $t/aar/main $t/classes
unpack $t/aar/test $t/test-classes

res=(-S src/main/res -S $cap/res) packages=com.getcapacitor.android
for d in $t/aar/unpacked/main/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] || continue
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -A $cap/assets -I $fw -I $t/attrs.apk -J $t/generated-sources/r \
  --extra-packages "$packages" -F $t/resources.apk \
  > $t/aapt.log 2>&1 || { cat $t/aapt.log; exit 1; }
# The app's own R.java, kept by hand, is the one compiled.
rm -f $t/generated-sources/r/com/zennofen/fanssite/R.java

cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=com.zennofen.fanssite
END
