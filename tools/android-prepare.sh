#!/usr/bin/env bash
# Puts the AARs' classes on the class path and links the app's resources with theirs (aapt v1),
# as a Gradle Android build would. Called by the pom in generate-sources with the project root.
set -euo pipefail
cd "$1"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
stamp=$T/android-prepare.stamp
if [ -f "$stamp" ] && [ -z "$(find pom.xml src/main/res src/main/AndroidManifest.xml tools -newer "$stamp" 2>/dev/null)" ]; then
  echo "android resources up to date"; exit 0
fi
rm -rf "$T/aar-x" "$T/generated-sources/r" "$T/app-r"
mkdir -p "$T/aar-x" "$T/generated-sources/r" "$T/app-r" "$T/classes" "$T/test-classes"

packages=()
res_args=()
for aar in "$T"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  x="$T/aar-x/$name"
  mkdir -p "$x"
  unzip -q -o "$aar" -d "$x"
  # Test-only AARs (not in the runtime set) go to the test class path.
  dest="$T/test-classes"
  [ -f "$T/aar/main/$name.aar" ] && dest="$T/classes"
  for jar in "$x/classes.jar" "$x"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -q -o "$jar" -d "$dest"
  done
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    # aapt v1 does not know two aapt2-only forms.
    find "$x/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' \
      -e 's|android:lStar=|app:lStar=|g' {} +
    res_args+=(-S "$x/res")
  fi
  if [ -s "$x/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done

# Signatures and module descriptors of the jars do not hold for the merged folders.
rm -f "$T"/classes/META-INF/*.{SF,RSA,DSA} "$T"/test-classes/META-INF/*.{SF,RSA,DSA} "$T"/classes/module-info.class "$T"/test-classes/module-info.class
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$extra" \
  -F "$T/resources.ap_"

# The committed R.java is the app's R: aapt's copy is only checked against it.
mv "$T/generated-sources/r/music/hjfggzs/top/R.java" "$T/app-r/R.java"
python3 - "$T/app-r/R.java" src/main/java/music/hjfggzs/top/R.java <<'PY'
import re, sys
def ids(path):
    out, kind = {}, None
    for line in open(path, encoding='utf-8'):
        m = re.search(r'class (\w+)\s*\{', line)
        if m: kind = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', line)
        if m: out[(kind, m.group(1))] = int(m.group(2), 0)
    return out
linked, committed = ids(sys.argv[1]), ids(sys.argv[2])
bad = [f'{k[0]}.{k[1]}: R.java {v:#x}, aapt {linked.get(k, 0):#x}' for k, v in committed.items() if linked.get(k) != v]
if bad:
    sys.exit('resource ids differ from the committed R.java:\n' + '\n'.join(bad))
PY

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=music.hjfggzs.top
PROPS
touch "$stamp"
echo "android resources linked"
