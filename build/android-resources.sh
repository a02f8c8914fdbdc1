#!/usr/bin/env bash
# Run by Maven (generate-sources): puts each AAR's classes.jar onto the class path (test-only AARs
# into target/test-classes) and makes R for ru.cashbox and every library with Debian's aapt.
set -euo pipefail
target=target
rm -rf "$target/aar/res" "$target/generated-sources/r"
mkdir -p "$target/aar/res" "$target/generated-sources/r" "$target/classes" "$target/test-classes"

res_args=()
packages=()
for aar in "$target"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    work="$target/aar/res/$name"
    mkdir -p "$work"
    unzip -q -o "$aar" classes.jar AndroidManifest.xml R.txt 'res/*' -d "$work" 2>/dev/null || true
    classes="$target/test-classes"
    if [ -f "$target/aar/main/$name.aar" ]; then classes="$target/classes"; fi
    if [ -f "$work/classes.jar" ]; then unzip -q -o "$work/classes.jar" -d "$classes"; fi
    if [ -d "$work/res" ]; then
        # aapt v1 knows no <id name="..."/> shorthand
        find "$work/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res_args+=(-S "$work/res")
    fi
    if [ -s "$work/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"
