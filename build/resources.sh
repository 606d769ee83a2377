#!/usr/bin/env bash
# Links the app's, Capacitor's and every AAR's resources with Debian's aapt (shared/ANDROID.md) and puts the AARs'
# classes on the class path: target/res.ap_ for Robolectric, R classes in target/generated-sources/r.
set -e
cd "$(dirname "$0")/.."
T=target; CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar $T/generated-sources/r; mkdir -p $T/aar $T/classes $T/generated-sources/r
RES=(-S src/main/res -S $CAP/res); PKGS=com.getcapacitor.android
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  [ -d "$d/res" ] || continue
  RES+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # androidx.viewpager's R is committed in src/main/java.
  [ "$p" = androidx.viewpager ] || PKGS+=":$p"
done
sed -i 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' $T/aar/*/res/values/values.xml
(cd $T/framework && rm -f fw.zip && unzip -qo android-all-14.jar AndroidManifest.xml resources.arsc && zip -q fw.zip AndroidManifest.xml resources.arsc)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" -A $CAP/assets -A src/main/assets \
  -I $T/framework/fw.zip -F $T/res.ap_ -J $T/generated-sources/r --extra-packages "$PKGS"
rm -f $T/generated-sources/r/com/lanrono/player/R.java
