#!/usr/bin/env bash
# Build step run by Maven: unpacks the AARs that the dependency plugin copied to target/aar, puts
# their classes (classes.jar and libs/*.jar) into target/classes, and links the app's resources
# with theirs through aapt, writing R.java for each package into $1 and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")"
gen=$1
rm -rf target/aar-unpacked "$gen"
mkdir -p target/classes target/aar-unpacked "$gen"
res=(-S src/main/res)
packages=()
for aar in target/aar/*.aar; do
  dir=target/aar-unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d target/classes -x 'META-INF/*'
  done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F target/resources.ap_ \
  "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")"
