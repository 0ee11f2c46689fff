#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AARs that Maven copied to
# target/aars, puts their classes where kotlinc, javac and surefire find them, builds R and the
# resource apk with aapt, and makes the kotlin-android-extensions plugin loadable.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
rm -rf "$target/aar" "$target/aar-classes" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/aar-classes" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "../../../$aar")
    # Robolectric's test-scope AARs go to the test classes only.
    case "$name" in
        androidx.test.*) classes="$target/test-classes" ;;
        *) classes="$target/aar-classes" ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$classes" && jar xf "$OLDPWD/$jar")
    done
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
rm -rf "$target/aar-classes/META-INF"
cp -r "$target/aar-classes/." "$target/classes/"

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

tools="$target/tools"
java -cp "$tools/asm.jar:$tools/asm-commons.jar" build/Remap.java \
    "$tools/kotlin-android-extensions.jar" "$tools/android-extensions.jar"
