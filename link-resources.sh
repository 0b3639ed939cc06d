#!/usr/bin/env bash
# Maven runs this before compiling (see pom.xml). It puts the classes of the AARs that
# maven-dependency-plugin copied to target/aar on the class paths, links the app's resources with
# theirs through Debian's aapt2, keeping the ids that R.java holds, writes the libraries' R classes
# and tells Robolectric where the linked resources are.
set -euo pipefail
t=target
rm -rf "$t/aar/unpacked" "$t/flat" "$t/generated-sources/r"
mkdir -p "$t/aar/unpacked" "$t/flat" "$t/generated-sources/r" "$t/classes" "$t/assets" \
    "$t/test-classes/com/android/tools"

res=() packages=()
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
    name=$(basename "$aar" .aar) dir="$t/aar/unpacked/$name"
    unzip -qo "$aar" -d "$dir"
    case "$aar" in */test/*) classes="$t/test-classes" ;; *) classes="$t/classes" ;; esac
    unzip -qo "$dir/classes.jar" -d "$classes"
    if [ -d "$dir/res" ]; then
        aapt2 compile --dir "$dir/res" -o "$t/flat/$name.zip"
        res+=(-R "$t/flat/$name.zip")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
# The app's own resources come last, so that they win over the libraries'.
aapt2 compile --dir src/main/res -o "$t/flat/app.zip"
res+=(-R "$t/flat/app.zip")

# R.java's ids as aapt2 --stable-ids lines; a style's dots are underscores in R.
awk '/static final class/ { type = $5 }
     /public static int/ { name = $4; if (type == "style") gsub("_", ".", name)
                           printf "com.syvizo.hiltonform:%s/%s = 0x%x\n", type, name, $6 }' \
    src/main/java/com/syvizo/hiltonform/R.java > "$t/stable-ids.txt"

aapt2 link -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml --auto-add-overlay "${res[@]}" \
    --stable-ids "$t/stable-ids.txt" -o "$t/resources.ap_" \
    --java "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's R is the one in src/main/java.
rm "$t/generated-sources/r/com/syvizo/hiltonform/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.syvizo.hiltonform
EOF
