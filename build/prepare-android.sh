#!/usr/bin/env bash
# Build step run by Maven in generate-sources (see pom.xml):
#  1. unpacks the AndroidX AARs' classes onto the class paths (Maven puts no AAR there);
#  2. links the AARs' resources with the app's (and its assets) through Debian's aapt: R classes and the resource package;
#  3. writes Robolectric's test_config.properties;
#  4. links the sources that are in the build (all but the pom's staging.excludes) into target/staged-src.
# Usage: prepare-android.sh <target dir> <staging excludes, one pattern a line>
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$1
excludes=${2:-}
framework=/usr/share/android-framework-res/framework-res.apk
manifest=$base/src/main/AndroidManifest.xml

read_list() { [ -s "$1" ] && tr ':' '\n' < "$1" | grep -v '^$' || true; }
runtime_aars=$(read_list "$target/aar-runtime.txt")
test_aars=$(read_list "$target/aar-test.txt")

# 1. classes
unpack() { # aar, destination
  local tmp
  tmp=$(mktemp -d)
  unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null || true; fi
  done
  rm -rf "$tmp"
}
mkdir -p "$target/classes" "$target/test-classes"
stamp=$target/aar-unpacked.txt
if [ ! -f "$stamp" ] || [ "$(cat "$stamp")" != "$runtime_aars $test_aars" ]; then
  for aar in $runtime_aars; do unpack "$aar" "$target/classes"; done
  for aar in $test_aars; do
    grep -qxF "$aar" <<<"$runtime_aars" || unpack "$aar" "$target/test-classes"
  done
  echo "$runtime_aars $test_aars" > "$stamp"
fi

# 2. resources
res_args=()
packages=()
rm -rf "$target/aar-res"
for aar in $runtime_aars; do
  name=$(basename "$aar" .aar)
  dir=$target/aar-res/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
  if [ -d "$dir/res" ]; then
    # aapt2-only idioms that aapt v1 does not read
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|(<attr name="android:[^"]*") format="[^"]*"|\1|g' \
      -e 's|<attr format="[^"]*" (name="android:[^"]*")|<attr \1|g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
packages+=(com.velnenor.camera.faultdetector)
gen=$target/generated-sources/aapt
rm -rf "$gen"
mkdir -p "$gen" "$target/android"
app_res=()
[ -d "$base/src/main/res" ] && app_res=(-S "$base/src/main/res")
[ -d "$base/src/main/assets" ] && app_res+=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$manifest" "${app_res[@]}" "${res_args[@]}" \
  -I "$framework" -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$target/android/app.ap_"
# R.java is mostly Javadoc: drop the comment blocks (halves compile time)
find "$gen" -name R.java -exec perl -0pi -e 's|/\*.*?\*/||gs; s|\n\s*\n|\n|g' {} +

# 3. Robolectric's configuration
conf=$target/generated-test-resources/android/com/android/tools
mkdir -p "$conf"
cat > "$conf/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$target/android/app.ap_
android_custom_package=com.velnenor.photopro
EOF

# 4. staged sources
staged=$target/staged-src
rm -rf "$staged"
mkdir -p "$staged"
src=$base/src/main/java
patterns=()
while read -r p; do [ -n "$p" ] && patterns+=("$p"); done <<<"$excludes"
(cd "$src" && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||') | while read -r f; do
  for p in "${patterns[@]}"; do
    case "$p" in
      */) [[ "$f" == "$p"* ]] && continue 2 ;;
      *) [[ "${f%/*}" == "${p%/*}" && "${f##*/}" == ${p##*/} ]] && continue 2 ;;
    esac
  done
  mkdir -p "$staged/$(dirname "$f")"
  ln -s "$src/$f" "$staged/$f"
done
