#!/bin/sh
# Build step for Android under Maven (run by exec-maven-plugin in generate-sources):
#  - unpack every AAR that maven-dependency-plugin copied to target/aar/ ;
#  - put their classes (classes.jar, libs/*.jar) into target/classes, so they are on every class path ;
#  - compile app + AAR resources with Debian's aapt into target/resources.ap_ and generate R for the app
#    package and every AAR package (same ids) ; compile R into target/classes ;
#  - write com/android/tools/test_config.properties so Robolectric loads that resource table.
set -eu
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/r && mkdir -p $T/aar-x $T/r $T/classes/com/android/tools $T/assets
res="" pkgs=""
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename $aar .aar)
  unzip -q -o $aar -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -q -o $j -d $T/classes; done
  [ -d $d/res ] && res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
done
# AAR resources are written for aapt2; make them fit Debian's aapt (v1, framework of API 29):
#  <id name="x"/> -> <item type="id" name="x"/> ; drop android:lStar (API 31) from androidx.core.
for f in $(grep -rlE '<id name=|android:lStar' $T/aar-x/*/res); do
  sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#' \
         -e '/<attr name="android:lStar"/d' -e 's/ android:lStar="[^"]*"//' $f
done
aapt package -f -m --auto-add-overlay -I $FW -M src/main/AndroidManifest.xml -S src/main/res $res \
  --extra-packages "${pkgs#:}" -J $T/r -F $T/resources.ap_
javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/r -name R.java)
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.ralvera.karoo
PROPS
