#!/usr/bin/env bash
# Maven calls this in generate-sources, right after dependency:copy-dependencies
# has copied the AARs to target/aars/main (compile/runtime) and target/aars/test.
#  1. classes.jar (+ libs/*.jar) of each AAR -> target/classes or target/test-classes
#  2. aapt (v1, Debian) over app res + every AAR's res -> target/resources.ap_
#     (binary resources for Robolectric) and R.java for the app and every library
#     package (--extra-packages), compiled into target/classes.
set -euo pipefail
export LC_ALL=C
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk   # apt-get install aapt android-framework-res
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/test-manifest"
# android:* attributes known to the API 29 framework-res.apk; newer ones (android:lStar) are dropped from library styleables
aapt dump resources "$FW" | sed -n 's#.*android:attr/\([A-Za-z0-9_]*\):.*#\1#p' | sort -u > "$T/fw-attrs.txt"
res=() pkgs=()
for aar in "$T"/aars/main/*.aar "$T"/aars/test/*.aar; do
  [ -f "$aar" ] || continue
  case "$aar" in "$T"/aars/main/*) out="$T/classes" ;; *) out="$T/test-classes" ;; esac
  d="${aar%.aar}"
  rm -rf "$d" && mkdir -p "$d"
  unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || [ $? -eq 11 ]
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  # aapt v1 rejects the <id name=".."/> shorthand ("Found tag id where item is expected")
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
  for a in $(grep -rhoE '<attr name="android:[A-Za-z0-9_]+"' "$d/res" | sed 's/.*android://;s/"//' | sort -u | comm -23 - "$T/fw-attrs.txt"); do
    grep -rl "<attr name=\"android:$a\"" "$d/res" | xargs sed -i "/<attr name=\"android:$a\"\/>/d"
  done
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# The .ap_ is only used by Robolectric: its manifest also declares ComponentActivity, so
# createComposeRule() works (the job of androidx.compose.ui:ui-test-manifest under Gradle).
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  src/main/AndroidManifest.xml > "$T/test-manifest/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
  -M "$T/test-manifest/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  -I "$FW" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The app's own R is src/main/java/com/raldatro/mrproxy/R.java (its ids pinned by res/values/public.xml):
# aapt's copy of it is not compiled over it.
rm -f "$T/generated-sources/r/com/raldatro/mrproxy/R.java"
javac -nowarn -d "$T/classes" $(find "$T/generated-sources/r" -name '*.java')
