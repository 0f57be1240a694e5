#!/usr/bin/env bash
# Unpacks every AAR in <target>/aar, puts its classes on the class path (<target>/classes) and
# links all resources, the app's and the AARs', with one aapt run into the R classes.
set -euo pipefail
target=$1
framework=$2
aars=$target/aar-unpacked
rm -rf "$aars"
mkdir -p "$aars" "$target/classes" "$target/generated-sources/r"
res_args=()
packages="com.ixvotro.dicemobile:org.devio.rn.splashscreen:com.telrorix.video:com.alletec.doris:com.alletec.doris.ui:com.alletec.doris.ext.audioonly:com.elveto.cmsdkCore"
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$aars/$name
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$target/classes" && jar xf "$jar")
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects three forms that newer values files use.
    for f in "$dir"/res/values*/*.xml; do
      [ -f "$f" ] || continue
      perl -i -ne '
        s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
        s{<attr format="[^"]*" name="(android:[^"]+)"\s*/>}{<attr name="$1"/>}g;
        if (/<declare-styleable/) { %seen = (); }
        if (/^\s*<attr name="([^"]+)"\s*\/>\s*$/) { next if $seen{$1}++; }
        print;' "$f"
    done
    res_args+=(-S "$dir/res")
  fi
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && packages="$packages:$pkg"
done
rm -rf "$target/classes/META-INF"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" \
  --extra-packages "$packages" -F "$target/resources.ap_"
