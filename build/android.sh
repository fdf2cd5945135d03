#!/usr/bin/env bash
# Puts the AAR dependencies on the class path and compiles the resources with Debian's aapt.
# Reads target/aars.txt (written by dependency:list); run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res=() pkgs=()
while read -r line; do
  path=$(grep -o '/[^ ]*\.aar' <<<"$line") || continue
  scope=$(sed -E 's/.*:(compile|provided|runtime|test|system):.*/\1/' <<<"$line")
  name=$(sed -E 's/^ *([^:]+):([^:]+):.*/\1.\2/' <<<"$line")
  dir="$T/aar/$name"
  dest="$T/classes"; [ "$scope" = test ] && dest="$T/test-classes"
  if [ ! -e "$dir/.done" ]; then
    rm -rf "$dir"; unzip -q -o "$path" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      c="$dir/unpacked"; rm -rf "$c"; unzip -q -o "$jar" -d "$c"
      for m in "$c"/META-INF/*.kotlin_module; do [ -f "$m" ] && mv "$m" "$c/META-INF/$name-$(basename "$m")"; done
      if [ -d "$c/META-INF/services" ]; then
        mkdir -p "$dest/META-INF/services"
        for s in "$c"/META-INF/services/*; do cat "$s" >> "$dest/META-INF/services/$(basename "$s")"; echo >> "$dest/META-INF/services/$(basename "$s")"; done
        rm -rf "$c/META-INF/services"
      fi
      cp -r "$c"/. "$dest"/; rm -rf "$c"
    done
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g; /android:lStar/d' {} +
    fi
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done < "$T/aars.txt"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/app.ap_"
# The app's own R.java is kept in src/main/java with its fixed ids.
rm -f "$T/generated-sources/r/com/briteria/dapp/R.java"
