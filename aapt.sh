#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar: classes onto the class path, res/ into aapt,
# which links them with the app's resources into target/resources.ap_ and makes the libraries' R.
set -e
cd target
rm -rf r aarx && mkdir -p r aarx classes test-classes
res="" pkgs=""
for aar in aar/*/*.aar; do
  x=aarx/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$x"
  case $aar in aar/test/*) out=test-classes ;; *) out=classes ;; esac
  [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d "$out"
  if [ -d "$x/res" ]; then
    v=$x/res/values/values.xml
    [ -f "$v" ] && sed -i -e '/android:lStar/d' -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' "$v"
    res="$res -S $x/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res $res -A ../src/main/assets \
  -F resources.ap_ -J r --extra-packages "${pkgs#:}"
rm r/com/pelvilor/mulogger/R.java
javac -nowarn -d classes $(find r -name R.java)
