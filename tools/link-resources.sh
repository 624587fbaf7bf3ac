#!/usr/bin/env bash
# Unpacks every AAR that Maven copied into target/aar: its classes go into <build>/classes (the compile and
# test class paths start there), its res is linked with src/main/res by Debian's aapt, which writes R for
# the app package and each AAR's package, and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
build=${1:-target}
out=$build/aar-unpacked
rdir=$build/generated-sources/r
mkdir -p "$out" "$build/classes" "$rdir"
resargs=()
packages=()
for aar in "$build"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$build/classes" -x 'META-INF/*'
  done
  [ -d "$dir/res" ] && resargs+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${resargs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$rdir" --extra-packages "$extra" -F "$build/resources.ap_"

# The stand-in API server (its own program) is a test source, so tests can start it in-process.
mkdir -p "$build/server-src/stubs"
ln -sfn "$PWD/stubs/server" "$build/server-src/stubs/server"
