#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes onto the class path, res/ for aapt) and
# compiles src/main/res with Debian's aapt into target/resources.ap_, writing R.java for
# the library packages only (the app's committed R classes stay the R of their packages).
set -euo pipefail
target=$1
base=$2
fw=/usr/share/android-framework-res/framework-res.apk

unpack() { # dir of aars, classes dir
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$target/aar/$name
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -qo "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -d "$2"
      done
      if [ -d "$dir/res" ]; then # syntax that aapt 10 cannot read
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' {} +
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g; s#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
        find "$dir/res" -name '*.xml' -path '*layout*' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
      fi
    fi
  done
}
mkdir -p "$target/aar-classes" "$target/test-aar-classes" "$target/classes" "$target/test-classes"
unpack "$target/aars" "$target/aar-classes"
unpack "$target/test-aars" "$target/test-aar-classes"
cp -r "$target/aar-classes/." "$target/classes/"
cp -r "$target/test-aar-classes/." "$target/test-classes/"

# library packages that need an R class: those with a non-empty R.txt, minus committed R classes
committed=$(cd "$base/src/main/java" && find . -name R.java | sed 's#^\./##; s#/R.java$##; s#/#.#g')
pkgs=(); resdirs=()
for aar in "$target/aars"/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  grep -qx "$pkg" <<<"$committed" || pkgs+=("$pkg")
done
pkgs=($(printf '%s\n' "${pkgs[@]}" | sort -u))
first=${pkgs[0]}; rest=$(IFS=:; echo "${pkgs[*]:1}")
out=$target/generated-sources/aapt
rm -rf "$out" "$target/symbols" "$target/public-res"; mkdir -p "$out" "$target/symbols" "$target/public-res/values"
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
res=(-M "$base/src/main/AndroidManifest.xml" -I "$fw" -S "$target/public-res" -S "$base/src/main/res" "${resdirs[@]}")

# The committed R.java ids keep their values: a first run lists what res/ defines, and each of
# those that the committed R names is pinned at its committed id (attrs cannot be pinned).
echo '<resources/>' > "$target/public-res/values/public.xml"
aapt package -f -m --auto-add-overlay --non-constant-id "${res[@]}" -J "$target/symbols" --output-text-symbols "$target/symbols"
styles=$(cat "$base/src/main/res"/values*/*.xml 2>/dev/null | grep -o '<style name="[^"]*"' | cut -d'"' -f2 || true)
awk -v styles="$styles" '
  BEGIN { n = split(styles, s, "\n"); for (i = 1; i <= n; i++) { k = s[i]; gsub(/\./, "_", k); style[k] = s[i] } }
  FNR == NR { defined[$2 " " $3] = 1; next }
  /static final class/ { type = $5; next }
  /public static int [A-Za-z0-9_]+ = / && type != "attr" && type != "styleable" {
    name = $4; id = $6; sub(/;/, "", id)
    if (!((type " " name) in defined)) next
    if (type == "style") { if (!(name in style)) next; name = style[name] }
    if (type == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", name
    printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, id
  }' "$target/symbols/R.txt" "$base/src/main/java/it/fenletec/gea5/R.java" > "$target/symbols/public.lines"
{ echo '<resources>'; cat "$target/symbols/public.lines"; echo '</resources>'; } > "$target/public-res/values/public.xml"

aapt package -f -m --auto-add-overlay --non-constant-id "${res[@]}" "${assets[@]}" \
  -J "$out" --custom-package "$first" --extra-packages "$rest" -F "$target/resources.ap_"
