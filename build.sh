#!/usr/bin/env bash
# Called by Maven before kapt: unpacks the AARs and jars that Maven copied to target/aars into
# target/classes, and links the app's and the AARs' resources with Debian's aapt into R and
# target/resources.ap_ (see ../shared/ANDROID-BUILD.md).
set -e
cd "$(dirname "$0")/target"
rm -rf classes kotlin kapt aar res generated-sources/r
mkdir -p classes aar res generated-sources/r
res=() pkgs=()
for f in aars/*; do
  n=$(basename "${f%.*}")
  if [[ $f == *.jar ]]; then unzip -qo "$f" -d classes; continue; fi
  unzip -qo "$f" -d "aar/$n"
  for j in aar/$n/classes.jar aar/$n/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes; done
  if [ -d "aar/$n/res" ]; then
    find "aar/$n/res" -name '*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g; s/(<attr name="android:[^"]*") format="[^"]*"/\1/g; s/<attr format="[^"]*" (name="android:)/<attr \1/g' {} +
    res+=(-S "aar/$n/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "aar/$n/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
cp -r ../src/main/res res/app
mkdir -p res/app/xml && mv res/app/navigation/* res/app/xml/ && rmdir res/app/navigation
grep -rlZ '@navigation/' res/app | xargs -0 -r sed -i 's/@navigation\//@xml\//g'
{ echo '<resources>'; grep -rhoE '@id/[A-Za-z0-9_]+' res aar | sort -u | sed -E 's/@id\/(.*)/<item type="id" name="\1"\/>/'; echo '</resources>'; } > res/app/values/gen_ids.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S res/app "${res[@]}" \
  -J generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F resources.ap_
