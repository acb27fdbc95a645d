#!/bin/bash
# Run by exec-maven-plugin in generate-sources, after dependency:copy-dependencies put every aar in target/aars/.
# 1. target/src-build: src/main/java less the files named in pending-files.txt, plus stubs/main (stand-ins)
# 2. explode each aar; its classes.jar -> target/classes (javac, kotlinc and surefire all see it)
# 3. aapt -I Debian's framework-res.apk: R.java for the app (+ com.zalrebex), target/R.txt, target/resources.ap_
# 4. a small R.java for each aar package (androidx.appcompat.R, ...) from target/R.txt
set -euo pipefail
T=target
rm -rf "$T/src-build" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/src-build"
(cd src/main/java && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's#^\./##' | sort) > "$T/all-sources.txt"
grep -v '^\s*\(#\|$\)' pending-files.txt | sed 's#^src/main/java/##' | sort -u > "$T/pending-sorted.txt" || true
comm -23 "$T/all-sources.txt" "$T/pending-sorted.txt" > "$T/build-sources.txt"
(cd src/main/java && tar cf - -T "../../../$T/build-sources.txt") | (cd "$T/src-build" && tar xf -)
[ -d stubs/main ] && cp -r stubs/main/. "$T/src-build/"
# dev-only scaffold (git-ignored, never shipped): compile-only shells of classes another developer is writing;
# a real file in the build always wins
[ -d placeholders ] && cp -rn placeholders/. "$T/src-build/"

res=(-S src/main/res)                     # first -S wins on conflicts
for aar in "$T"/aars/*.aar; do
  d="${aar%.aar}"
  rm -rf "$d"; unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes"
  if [ -d "$d/res" ]; then
    # constraintlayout 2.0.x: <attr format=".." name="android:alpha"/> inside a styleable: drop the format
    f=$(grep -rl --include='*.xml' '<attr format="[^"]*" name="android:' "$d/res" || true)
    [ -z "$f" ] || sed -i 's#<attr format="[^"]*" name="android:#<attr name="android:#g' $f
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages com.zalrebex --output-text-symbols "$T" \
  -A src/main/assets -F "$T/resources.ap_"
for d in "$T"/aars/*/; do
  [ -s "$d/R.txt" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  mkdir -p "$T/generated-sources/r/${p//.//}"
  awk 'NR==FNR { k[$2" "$3]; next } ($2" "$3) in k' "$d/R.txt" "$T/R.txt" | sort -s -k2,2 |
  awk -v p="$p" 'BEGIN { print "package " p ";\npublic final class R {" }
    $2 != t { if (t) print "  }"; t = $2; print "  public static final class " t " {" }
    { v = $4; for (i = 5; i <= NF; i++) v = v " " $i; print "    public static final " $1 " " $3 " = " v ";" }
    END { if (t) print "  }"; print "}" }' > "$T/generated-sources/r/${p//.//}/R.java"
done
