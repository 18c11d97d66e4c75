#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources): the AARs' classes go into target/classes,
# then one aapt run makes each library's R and the resource package, with the merged assets.
set -euo pipefail
cd "$(dirname "$0")"
cible=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
mkdir -p $cible/classes $cible/r $cible/assets
paquets=com.getcapacitor.android
ressources=(-S src/main/res -S $capacitor/res)
for fichier in $cible/aar/*.aar; do
  aar=${fichier%.aar}
  rm -rf "$aar" && unzip -qo "$fichier" -d "$aar"
  if [ -f "$aar/classes.jar" ]; then unzip -qo "$aar/classes.jar" -d $cible/classes; fi
  [ -d "$aar/res" ] || continue
  # aapt 10 reads neither <id name="x"/> nor android:lStar.
  find "$aar/res" -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar" *\/>/d' {} +
  ressources+=(-S "$aar/res")
  paquets+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
done
cp -r $capacitor/assets/. src/main/assets/. $cible/assets/
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${ressources[@]}" --extra-packages $paquets -A $cible/assets -J $cible/r -F $cible/ressources.ap_
# The app's R is the one in src/main/java.
rm -f $cible/r/com/talvonia/caisse/R.java
