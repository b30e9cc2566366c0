# Links the app's resources with the support libraries' (AARs copied by Maven into target/aar) in one
# Debian aapt call, writes R for the app's packages, and tells Robolectric where the merged resources are.
set -e
cd "$(dirname "$0")"
t=${1:-target}; S=""; P="my.com.quavero.stad.androidv2"
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/test-classes/com/android/tools
for a in $(find $t/aar -name '*.aar' | sort); do
  d=${a%.aar}; mkdir -p $d; unzip -q -o -d $d $a
  case $a in
    */androidx/test/*) unzip -q -o -d $t/test-libs $d/classes.jar; continue ;;
  esac
  unzip -q -o -d $t/classes $d/classes.jar
  [ -d $d/res ] && S="$S -S $d/res"
  [ -s $d/R.txt ] && P="$P:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages $P
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=my.com.quavero.iremitmoneyxpress.android\n' \
  "$PWD/src/main/AndroidManifest.xml" "$(cd $t && pwd)/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
