#!/usr/bin/env bash
# Unpacks every AAR Maven copied (classes into the class output, res/ kept for aapt, assets/ merged with
# src/main/assets into assets/ beside the resource apk, which Robolectric reads too), then builds R.java
# (one per package) and the resource apk from src/main/res, each AAR's res/ and the merged assets.
# Test-only AARs (androidx.test) go to the test class output.
# Usage: aapt.sh <basedir> <aar dir> <classes dir> <test classes dir> <R source dir> <resource apk> <framework apk>
set -euo pipefail
base=$1 aars=$2 classes=$3 testclasses=$4 rdir=$5 apk=$6 framework=$7
args=() packages=()
mkdir -p "$classes" "$testclasses" "$rdir"
assets=$(dirname "$apk")/assets
rm -rf "$assets" && mkdir -p "$assets"
for aar in "$aars"/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d" -x 'jni/*'
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  out=$classes
  case $package in androidx.test*) out=$testclasses ;; esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
  done
  [ -d "$d/assets" ] && cp -R "$d/assets/." "$assets/"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    args+=(-S "$d/res")
    packages+=("$package")
  fi
done
# Old aapt wants each id declared before a layout names it as @id/...; AAPT2-built AARs do not do that.
ids=$(dirname "$apk")/aar-ids/values
mkdir -p "$ids"
{
  echo '<resources>'
  grep -rhoE '"@id/[A-Za-z0-9_]+"' "$aars"/*/res/layout* 2>/dev/null | sed 's/"@id\/\(.*\)"/\1/' | sort -u |
    sed 's/.*/  <item type="id" name="&"\/>/'
  echo '</resources>'
} > "$ids/ids.xml"
args+=(-S "$(dirname "$ids")")
extra=$(IFS=:; echo "${packages[*]}")
# The app's own assets are copied last, so they win over a library's of the same name.
[ -d "$base/src/main/assets" ] && cp -R "$base/src/main/assets/." "$assets/"
args+=(-A "$assets")
aapt package -f -m -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
  --auto-add-overlay ${extra:+--extra-packages "$extra"} -I "$framework" -J "$rdir" -F "$apk"
