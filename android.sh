#!/usr/bin/env bash
# A parte Android do build (chamada pelo Maven em generate-sources): abre os AARs, põe as
# classes no class path, filtra os recursos que o aapt 1 não aceita, gera o R e o APK de recursos
# e a configuração do Robolectric.
set -euo pipefail
T=target; X=$T/aar-x; FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$X" "$T/generated-sources/r"; mkdir -p "$X" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

abrir() { # abrir <aar> <pasta de classes>
  local d=$X/$(basename "$1" .aar)
  unzip -q -o "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2"; done
  [ -d "$d/res" ] || return 0
  # Cópias filtradas: sem pastas -v30 e acima; o que o aapt 1 não entende, reescrito.
  mkdir -p "$d/rf"
  for p in $(ls -d "$d"/res/* 2>/dev/null); do
    [[ $(basename "$p") =~ -v(3[0-9]|[4-9][0-9]) ]] || cp -r "$p" "$d/rf/"
  done
  grep -rhoP '<macro name="\K[^"]+">[^<]*' "$d/rf" | sed 's/">/ /' >"$d/macros" || true
  find "$d/rf" -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
    BEGIN { local $/ = "\n"; open my $f, "<", "'"$d/macros"'"; while (<$f>) { chomp; my ($k, $v) = split / /, $_, 2; $m{$k} = $v } }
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
for a in $T/aar/material-*.aar $(ls $T/aar/*.aar | grep -v /material-); do
  abrir "$a" "$T/classes"
  d=$X/$(basename "$a" .aar)
  pacotes+=("$(grep -oP 'package="\K[^"]+' "$d/AndroidManifest.xml")")
  [ -d "$d/rf" ] && fontes+=(-S "$d/rf")
done
for a in $T/aar-teste/*.aar; do abrir "$a" "$T/test-classes"; done

aapt package -f -m --auto-add-overlay --non-constant-id -I "$FW" -M src/main/AndroidManifest.xml \
  "${fontes[@]}" --custom-package app.norvivan.core --extra-packages "$(IFS=:; echo "${pacotes[*]}")" \
  -J "$T/generated-sources/r" -F "$T/recursos.apk"

# As classes do androidx.core leem ColorStateListItem_android_lStar, que o framework 29 não tem.
find "$T/generated-sources/r" -name R.java -exec perl -0pi -e \
  's{(ColorStateListItem_lStar\s*=\s*(\d+);)}{$1\n    public static int ColorStateListItem_android_lStar = $2;}' {} +

mkdir -p "$T/test-classes/com/android/tools"
cat >"$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/recursos.apk
android_custom_package=app.norvivan.core
EOF
