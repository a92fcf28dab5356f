#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin at generate-sources).
# Maven can't resolve the AndroidX, Firebase and Google Play artifacts transitively, and puts no AAR
# on a class path. So those in artifacts.txt are copied one by one by maven-dependency-plugin into
# target/deps/{main,test} and unpacked into target/classes and target/test-classes, which come first
# on kotlinc's and surefire's class paths. Then Debian's aapt builds the resources of the app
# and of every AAR: their R classes (the hand-written com.lordania.partner.R stays) and
# resources.ap_ with the compiled manifest, which Robolectric reads through test_config.properties.
set -eu
target=$(realpath "$1"); framework=$2; offline=${3#offline=}; root=$(pwd); here=$(dirname "$0")
work=$target/android
stamp=$work/stamp
if [ -f "$stamp" ] && [ -z "$(find "$here" src/main/AndroidManifest.xml src/main/res -newer "$stamp" | head -1)" ]; then
    exit 0
fi
rm -rf "$work" "$target/deps" "$target/generated-sources/r"
mkdir -p "$work/aar" "$work/r" "$target/classes/com/android/tools" "$target/test-classes" "$target/generated-sources/r"

{
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>deps</artifactId>'
    echo '<version>1</version><build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId>'
    echo '<version>3.8.1</version><configuration><prependGroupId>true</prependGroupId><artifactItems>'
    while read -r scope coordinates; do
        IFS=: read -r group artifact version type <<< "$coordinates"
        echo "<artifactItem><groupId>$group</groupId><artifactId>$artifact</artifactId><version>$version</version>"
        echo "<type>$type</type><outputDirectory>$target/deps/$scope</outputDirectory></artifactItem>"
    done < "$here/artifacts.txt"
    echo '</artifactItems></configuration></plugin></plugins></build></project>'
} > "$work/deps.xml"
mvn -B -ntp $([ "$offline" = true ] && echo -o) -f "$work/deps.xml" dependency:copy

unpack() {
    # Exit code 11 only says that an excluded name was not in the archive.
    unzip -qo "$1" -d "$2" -x 'module-info.class' 'META-INF/versions/*' 'META-INF/*.SF' 'META-INF/*.RSA' \
        'META-INF/*.DSA' 'META-INF/MANIFEST.MF' || [ $? -eq 11 ]
}

resdirs=()
packages=()
for scope in main test; do
    dest=$target/classes
    [ "$scope" = test ] && dest=$target/test-classes
    for f in "$target/deps/$scope"/*; do
        case $f in
        *.jar) unpack "$f" "$dest" ;;
        *.aar)
            a=$work/aar/$(basename "$f" .aar)
            mkdir -p "$a"
            unzip -qo "$f" -d "$a"
            for j in "$a/classes.jar" "$a"/libs/*.jar; do
                if [ -f "$j" ]; then unpack "$j" "$dest"; fi
            done
            if [ -d "$a/res" ] && [ -n "$(ls -A "$a/res")" ]; then
                # aapt v1 knows neither android:lStar (API 31) nor aapt2's short <id name="x"/>.
                find "$a/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
                    -e 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' {} +
                resdirs+=(-S "$a/res")
                packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$a/AndroidManifest.xml" | head -1)")
            fi
            ;;
        esac
    done
done

aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res \
    "${resdirs[@]}" -I "$framework" -F "$work/resources.ap_" -J "$work/r" \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"
# R.java of the app is hand-written; its ids are pinned by res/values/public.xml.
rm "$work/r/com/lordania/partner/R.java"
cp -r "$work/r/." "$target/generated-sources/r/"

cat > "$target/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$work/resources.ap_
android_custom_package=com.lordania.partner
EOF
touch "$stamp"
