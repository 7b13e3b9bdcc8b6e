#!/bin/sh
# Called by pom.xml: takes React Native's AAR from its npm package, explodes every AAR in target/aar,
# merges its classes into target/classes (androidx.test's into target/test-classes) and makes R with aapt.
set -e
cd target
if [ ! -f aar/react-native.aar ]; then
  npm pack -q react-native@0.59.10 >/dev/null
  tar xzf react-native-0.59.10.tgz -O package/android/com/facebook/react/react-native/0.59.10/react-native-0.59.10.aar >aar/react-native.aar
  rm react-native-0.59.10.tgz
fi
res= pkgs=
for a in aar/*.aar; do
  d=${a%.aar} out=classes
  case $a in aar/androidx.test*) out=test-classes ;; esac
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d $out; done
  [ ! -d "$d/res" ] || res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S ../src/main/res $res --extra-packages "${pkgs#:}" -J generated-sources/r -F resources.ap_
