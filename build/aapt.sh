#!/bin/bash
# Maven puts no AAR on a class path: unpack each AAR's classes into target/classes (test AARs into
# target/test-classes), then let aapt make R for the app (com.ixnerel, com.ixnerel.wear) and for
# every AAR with resources, plus target/app.ap_ for Robolectric.
set -e
T=target
rm -rf $T/aar/x $T/r
mkdir -p $T/aar/x $T/r $T/classes $T/test-classes
RES=()
PKGS=com.ixnerel.wear
unpack() { # aar, classes dir
  local d=$T/aar/x/$(basename "$1" .aar)
  mkdir -p "$d"; unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*'
  done
  if [ -d "$d/res" ] && [ "$2" = "$T/classes" ]; then
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    RES+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ] && [ "$2" = "$T/classes" ]; then
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
}
for a in $T/aar/main/*.aar; do unpack "$a" $T/classes; done
for a in $T/aar/test/*.aar; do
  [ -f "$T/aar/main/$(basename "$a")" ] || unpack "$a" $T/test-classes
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$PKGS" -J $T/r -F $T/app.ap_
javac -nowarn -d $T/classes $(find $T/r -name R.java)
