#!/usr/bin/env bash
# Parte Android do build (generate-sources): classes dos AARs no class path, recursos filtrados
# para o aapt 1, R, APK de recursos e a configuração do Robolectric.
set -euo pipefail
T=target; X=$T/aar-x
rm -rf "$X" "$T/generated-sources/r"; mkdir -p "$X" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

abrir() { # abrir <aar> <pasta de classes>
  local d=$X/$(basename "$1" .aar)
  unzip -q -o "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2"; done
  mkdir -p "$d/res"; cp -r "$d/res" "$d/rf"; rm -rf "$d"/rf/*-v[3-9][0-9]* # sem pastas -v30 e acima
  grep -rhoP '<macro name="\K[^"]+">[^<]*' "$d/rf" | sed 's/">/ /' >"$d/macros" || true
  find "$d/rf" -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
    BEGIN { local $/ = "\n"; open F, "'"$d/macros"'"; while (<F>) { chomp; ($k, $v) = split / /, $_, 2; $m{$k} = $v } }
    s{<macro name="[^"]*">[^<]*</macro>\s*}{}g;
    1 while s{\@macro/(\w+)}{$m{$1}}g;
    s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
    s{<dimen name="([^"]+)">([^<]*%)</dimen>}{<item type="dimen" format="fraction" name="$1">$2</item>}g;
    s{(<attr name="android:\w+") format="[^"]*"}{$1}g;
    s{<attr format="[^"]*" (name="android:\w+")}{<attr $1}g;
    s{<attr name="android:lStar"\s*/>}{}g;
    s{"\@id/}{"\@+id/}g if $ARGV =~ m{/layout[^/]*/};
  '
}

pacotes=(); fontes=(-S src/main/res)
for a in $T/aar/material-*.aar $(ls $T/aar/*.aar | grep -v /material-); do # o material primeiro
  abrir "$a" "$T/classes"
  d=$X/$(basename "$a" .aar)
  pacotes+=("$(grep -oP 'package="\K[^"]+' "$d/AndroidManifest.xml")")
  fontes+=(-S "$d/rf")
done
for a in $T/aar-teste/*.aar; do abrir "$a" "$T/test-classes"; done

aapt package -f -m --auto-add-overlay --non-constant-id -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml "${fontes[@]}" --custom-package app.norvivan.core \
  --extra-packages "$(IFS=:; echo "${pacotes[*]}")" -J "$T/generated-sources/r" -F "$T/recursos.apk"

# As classes do androidx.core leem ColorStateListItem_android_lStar, que o framework 29 não tem.
find "$T/generated-sources/r" -name R.java -exec perl -0pi -e \
  's{(ColorStateListItem_lStar\s*=\s*(\d+);)}{$1\n    public static int ColorStateListItem_android_lStar = $2;}' {} +

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=app.norvivan.core\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/recursos.apk" >"$T/test-classes/com/android/tools/test_config.properties"
