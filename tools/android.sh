#!/bin/bash
# Android resources, run by maven-antrun at generate-sources (after the AARs are copied to
# target/aar/{main,test}/<artifact>/ in initialize). Needs bash, unzip, python3 and Debian's aapt.
#  1. res/, R.txt and AndroidManifest.xml out of each main AAR, patched for aapt 1
#  2. aapt compiles src/main/res with every AAR's res into target/resources.ap_ (Robolectric's
#     resource apk) and writes R.java for every library package with resources
#     (target/generated-sources/aapt)
#  3. the committed app R.java is checked against aapt's ids (res/values/public.xml pins them)
# usage: android.sh BASEDIR TARGETDIR FRAMEWORK_RES_APK
set -euo pipefail
base=$1 target=$2 fw=$3
gen=$target/generated-sources/aapt
rm -rf "$gen"
mkdir -p "$gen"

# --- 1. AAR resources ------------------------------------------------------------------------
for d in "$target"/aar/main/*/; do
  [ -e "$d/.res-done" ] && continue
  unzip -q -o "$d"/*.aar 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$d" 2>/dev/null || [ $? = 11 ]
  touch "$d/.res-done"
done
# Debian's aapt is Android 10's aapt 1: it wants <item type="id"> for <id name=".."/>, and knows
# no framework attribute newer than API 29 (core's ColorStateListItem lists android:lStar).
find "$target"/aar/main/*/res -path '*/values*' -name '*.xml' -print0 2>/dev/null | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
  -e '/<attr name="android:lStar"\s*\/>/d'

# --- 2. aapt ---------------------------------------------------------------------------------
# Nor any foregroundServiceType flag newer than API 29 (camera, microphone...), and it takes no
# number there: aapt gets a copy of the manifest without those types (Robolectric reads the real one).
manifest=$target/aapt-manifest/AndroidManifest.xml
mkdir -p "${manifest%/*}"
sed -E 's/ android:foregroundServiceType="[^"]*(camera|microphone|health|remoteMessaging|shortService|specialUse|systemExempted|mediaProcessing)[^"]*"//' \
  "$base/src/main/AndroidManifest.xml" > "$manifest"
res_args=() pkgs=()
for d in "$target"/aar/main/*/; do
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay \
  -M "$manifest" \
  -I "$fw" \
  -S "$base/src/main/res" "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$gen" \
  -F "$target/resources.ap_"

# --- 3. the app's own R is committed: check it against aapt's, then drop aapt's ---------------
app_r=$gen/ru/syvano/app/R.java
python3 - "$base/src/main/java/ru/syvano/app/R.java" "$app_r" <<'PY'
import re, sys
def ids(path, rx):
    out, cls = {}, None
    for line in open(path):
        m = re.search(r"class (\w+)\s*\{", line)
        if m: cls = m.group(1)
        m = re.search(rx, line)
        if m and cls != "R": out[f"{cls}.{m.group(1)}"] = int(m.group(2), 0)
    return out
hand = ids(sys.argv[1], r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;")
made = ids(sys.argv[2], r"int (\w+)=(0x[0-9a-fA-F]+);")
bad = [f"{k}: R.java {v:#x} aapt {made.get(k, 0):#x}" for k, v in hand.items() if made.get(k) != v]
if bad: sys.exit("R.java disagrees with aapt (res/values/public.xml pins the ids):\n" + "\n".join(bad))
print(f"android.sh: {len(hand)} R.java ids match aapt")
PY
rm "$app_r"
