#!/usr/bin/env bash
# Unpacks each AAR into target/aars/<name>/ and merges its classes.jar and libs/*.jar into target/classes.
set -euo pipefail
t=$1; mkdir -p "$t/aars" "$t/classes"
for f in "$t"/aar-files/*.aar; do
  d="$t/aars/$(basename "$f" .aar)"
  rm -rf "$d"; mkdir -p "$d"
  unzip -q -o "$f" 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qq -o "$j" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/versions/*' 'module-info.class' -d "$t/classes" 2>/dev/null || [ $? = 11 ]; fi
  done
done
