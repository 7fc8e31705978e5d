#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources):
# - unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test}: their classes go
#   to target/classes (test-only AARs to target/test-classes), their resources are compiled;
# - compiles src/main/res with Debian's aapt2 (ids pinned by res/values/public.xml to R.java's) and
#   links target/vgame.apk with the manifest and assets, which Robolectric reads;
# - compiles the libraries' generated R classes. The app's own R.java stays as committed.
set -euo pipefail
cd "$(dirname "$0")/.."
AAPT2=/usr/lib/android-sdk/build-tools/debian/aapt2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
T=target
APK=$T/vgame.apk

# Nothing to do when the APK is newer than every input.
if [[ -f $APK && -f $T/classes/.android-built ]] &&
   [[ -z $(find src/main/res src/main/assets src/main/AndroidManifest.xml pom.xml "$0" -newer "$APK" 2>/dev/null | head -1) ]]; then
  exit 0
fi

rm -rf "$T/aar-unpacked" "$T/flat" "$T/generated-sources/aapt"
mkdir -p "$T/aar-unpacked" "$T/flat" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes"

unpack_classes() { # aar-dir destination
  [[ -f $1/classes.jar ]] && unzip -qo "$1/classes.jar" -d "$2"
  for jar in "$1"/libs/*.jar; do [[ -f $jar ]] && unzip -qo "$jar" -d "$2"; done
  return 0
}

links=() packages=()
for aar in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-unpacked/$name
  unzip -qo "$aar" -d "$dir"
  if [[ $aar == */test/* ]]; then unpack_classes "$dir" "$T/test-classes"; continue; fi
  unpack_classes "$dir" "$T/classes"
  if [[ -d $dir/res ]] && [[ -n $(ls -A "$dir/res") ]]; then
    # API 31+ folders name framework resources that the API 29 framework-res lacks.
    find "$dir/res" -maxdepth 1 -type d -regex '.*-v3[1-9].*' -exec rm -rf {} +
    "$AAPT2" compile --dir "$dir/res" -o "$T/flat/$name.zip"
    links+=(-R "$T/flat/$name.zip")
  fi
  if [[ -s $dir/R.txt ]]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

"$AAPT2" compile --dir src/main/res -o "$T/flat/app.zip"
"$AAPT2" link -o "$APK" -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  "${links[@]}" -R "$T/flat/app.zip" -A src/main/assets \
  --java "$T/generated-sources/aapt" --extra-packages "$(IFS=:; echo "${packages[*]}")"

rm -f "$T/generated-sources/aapt/vn/norbenor/vgame/R.java"
find "$T/generated-sources/aapt" -name R.java > "$T/aapt-r-files.txt"
javac -nowarn --release 17 -d "$T/classes" @"$T/aapt-r-files.txt"
touch "$T/classes/.android-built"
