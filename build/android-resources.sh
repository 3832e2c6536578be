#!/usr/bin/env bash
# Unpacks the AAR dependencies (copied to target/aar/{main,test} by maven-dependency-plugin), puts
# their classes into target/classes and target/test-classes, and makes the R classes and the
# resource table (target/resources.ap_) with aapt from src/main/res and every AAR's res.
set -euo pipefail
T=target
if [ ! -f $T/aarx/.done ]; then
  for scope in main test; do
    out=$T/classes; [ $scope = test ] && out=$T/test-classes
    mkdir -p $out
    for a in $T/aar/$scope/*.aar; do
      d=$T/aarx/$scope/$(basename "$a" .aar)
      mkdir -p "$d" && unzip -qo "$a" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out -x 'META-INF/MANIFEST.MF'; done
    done
  done
  # aapt v1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
  find $T/aarx -path '*/res/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
  touch $T/aarx/.done
fi
res=() pkgs=()
for d in $T/aarx/main/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
