#!/usr/bin/env bash
# Build helper (Maven's generate-sources phase): Maven puts no AAR on a class path, so each
# AAR's classes.jar and libs/*.jar are unpacked into target/classes (compile scope) or
# target/test-classes (test scope); then Debian's aapt compiles AndroidManifest.xml and res/
# (with the AARs' res/ as overlays) into the resource apk Robolectric reads, and writes R.
set -euo pipefail
target=$1
apk=$2
src=$(cd "$(dirname "$0")/.." && pwd)/src/main
res_args=()
packages=()

unpack() { # unpack <aar folder> <classes folder>
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    # test scope lists the compile scope's AARs again
    [ -e "$aar" ] && [ "$1" = "$target/aar/main" -o ! -e "$target/aar/main/${aar##*/}" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
}

unpack "$target/aar/main" "$target/classes"
main_res=("${res_args[@]}")
main_packages=("${packages[@]}")
unpack "$target/aar/test" "$target/test-classes"

gen="$target/generated-sources/r"
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
  -M "$src/AndroidManifest.xml" -S "$src/res" "${main_res[@]}" \
  --extra-packages "$(IFS=:; echo "${main_packages[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$apk"
# The app keeps its own Manifest class (src/main/java/ro/peldetor/Manifest.java).
find "$gen" -name Manifest.java -delete
