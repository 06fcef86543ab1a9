#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, initialize phase) from the project's root. Maven copies the AARs
# out of the repository (target/aars/main: the app's, target/aars/all: the app's and the tests');
# this script puts their classes on the class paths and makes R with Debian's aapt from
# src/main/res and the AARs' resources, writing target/resources.ap_ for Robolectric.
set -euo pipefail
t=target
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
extra=()
res=()
for aar in $t/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  if [ -e "$t/aars/main/$name.aar" ]; then classes=$t/classes; main=1; else classes=$t/test-classes; main=0; fi
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; rm -f "$classes/META-INF/MANIFEST.MF"; fi
    done
    if [ -d "$dir/res" ]; then
      # aapt v1 reads neither <id name=.../> nor the android:lStar attribute.
      { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
      { grep -rl 'android:lStar' "$dir/res" || true; } | xargs -r sed -i -E '/android:lStar/d'
    fi
  fi
  if [ $main = 1 ]; then
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
      extra+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  -F $t/resources.ap_ --extra-packages "$(IFS=:; echo "${extra[*]}")"
