#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs' classes onto the class path,
# packs the engine stand-in into assets/engine.jar, and packs the resources and assets with
# Debian's aapt into the APK that Robolectric reads (see README).
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/resources.apk" "$T/aar-x" "$T/gen" "$T/assets" "$T/engine"
mkdir -p "$T/aar-x" "$T/gen" "$T/assets" "$T/engine/classes" "$T/classes" "$T/test-classes/com/android/tools"

# AARs: classes.jar (and libs/*.jar) into the class path; res and package names for aapt.
res=() pkgs=()
for a in "$T"/aar/*.aar; do
  n=$(basename "$a" .aar); d=$T/aar-x/$n
  unzip -q -o "$a" -d "$d"
  case $n in app-testing-*|monitor-*|espresso-*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qq -o "$j" -d "$out" -x 'META-INF/*' 2>/dev/null || true
  done
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -path '*values*' -exec perl -pi -e 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# Engine stand-in: .class files for the JVM and classes.dex for devices, in one jar.
ALL=$1   # android-all: org.json for the engine
javac -nowarn -cp "$ALL" -d "$T/engine/classes" $(find stubs/engine -name '*.java')
(cd "$T/engine/classes" && jar cf "$T/engine/engine.jar" .)
java -cp "$T/tools/r8.jar" com.android.tools.r8.D8 --release --min-api 26 --classpath "$ALL" --output "$T/engine/dex.zip" "$T/engine/engine.jar"
(cd "$T/engine" && unzip -q -o dex.zip classes.dex && cp engine.jar "$T/assets/engine.jar" && jar uf "$T/assets/engine.jar" classes.dex)
cp -r src/main/assets/. "$T/assets/"

# androidx.core uses android:lStar, which Debian's framework-res (API 29) lacks.
L=$T/lstar
mkdir -p "$L/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$L/AndroidManifest.xml"
cat > "$L/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$L/AndroidManifest.xml" -S "$L/res" -I "$FW" -F "$L/lstar.apk" 2>/dev/null

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -A "$T/assets" -I "$FW" -I "$L/lstar.apk" -J "$T/gen" -F "$T/resources.apk" 2>&1 \
  | grep -v 'entry index beyond' || true
[ -f "$T/resources.apk" ]
rm -f "$T/gen/com/velsatia/tube/R.java"   # the hand-written R.java stays the app's R

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.velsatia.tube
PROPS
