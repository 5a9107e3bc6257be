#!/usr/bin/env bash
# Run by Maven at generate-sources: puts the classes of the AndroidX AARs (copied to target/aar by
# maven-dependency-plugin) on the class paths, and makes R and target/resources.ap_ with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aars generated-sources/r
mkdir -p aars generated-sources/r classes test-classes
res=()
packages=()
for aar in aar/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    dir=aars/$scope-$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    out=classes
    [ "$scope" = test ] && out=test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ "$scope" = test ] && continue
    if [ -d "$dir/res" ]; then
        # aapt v1 reads ids only in the <item type="id"> form
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_
