#!/usr/bin/env bash
# Brings the Android libraries of tools/android-libs.txt onto the class paths and compiles the
# app's and the libraries' resources with Debian's aapt, at the ids that the committed R.java gives.
# Usage (from Maven's generate-sources): bash tools/android-res.sh <package>
set -euo pipefail
pkg=$1
T=target
mkdir -p $T/android

if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res >/dev/null
fi

# 1. The libraries, flat and without their own (unresolvable) dependencies, through a throwaway pom.
if [ ! -f $T/aar/done ]; then
    mkdir -p $T/aar
    {
        echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>libs</artifactId><version>1</version><dependencies>'
        grep -v '^#' tools/android-libs.txt | while read -r g v type scope artifacts; do
            for a in $artifacts; do
                echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$type</type><scope>$scope</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
            done
        done
        echo '</dependencies></project>'
    } > $T/aar/pom.xml
    copy() { # offline first, so a warm local repository needs no network
        mvn -q -B -o -f $T/aar/pom.xml $copy "$@" >/dev/null 2>&1 || mvn -q -B -f $T/aar/pom.xml $copy "$@"
    }
    copy=org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies
    copy -Dmdep.prependGroupId=true -DincludeScope=compile -DoutputDirectory=main
    copy -Dmdep.prependGroupId=true -DexcludeScope=compile -DoutputDirectory=test
    # Each library's classes go into the output folder of its scope, which puts them on the class path.
    for scope in main test; do
        out=$T/classes; [ $scope = test ] && out=$T/test-classes
        mkdir -p $out
        for f in $T/aar/$scope/*; do
            name=$(basename "$f"); name=${name%.*}
            if [[ $f == *.aar ]]; then
                mkdir -p "$T/aar/x/$name"
                unzip -qo "$f" -d "$T/aar/x/$name"
                for jar in "$T/aar/x/$name/classes.jar" "$T/aar/x/$name"/libs/*.jar; do
                    [ -f "$jar" ] && unzip -qo "$jar" -d $out
                done
            else
                unzip -qo "$f" -d $out
            fi
        done
    done
    touch $T/aar/done
fi

# 2. Library resources made readable by aapt v1 (API 29): <id> becomes <item type="id">, and
#    android:lStar (API 31) becomes a local attribute.
res=(-S $T/android/res)
packages=()
rm -rf $T/android/res $T/android/libres
mkdir -p $T/android/libres
cp -r src/main/res $T/android/res
for d in $T/aar/x/*/; do
    [ -d "$d/res" ] || continue
    name=$(basename "$d")
    cp -r "$d/res" "$T/android/libres/$name"
    find "$T/android/libres/$name" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#android:lStar#android_lStar#g' {} +
    if grep -rq 'android_lStar' "$T/android/libres/$name/values"* 2>/dev/null; then
        sed -i 's#<resources>#<resources><attr name="android_lStar" format="float"/>#' "$T/android/libres/$name"/values/values.xml
    fi
    res+=(-S "$T/android/libres/$name")
    if [ -s "$d/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done

# 3. public.xml pins the app's resources at R.java's own ids, so R.java stays their one source.
# R.expected holds them as aapt's R.txt writes them: "int <type> <name> 0x<id>".
awk '/static final class/ {type=$5} /public static int/ {gsub(/;/, ""); printf "int %s %s 0x%x\n", type, $4, $6}' \
    src/main/java/${pkg//.//}/R.java > $T/android/R.expected
{
    echo '<resources>'
    awk '{printf "<public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", $2, $3, $4}' $T/android/R.expected
    echo '</resources>'
} > $T/android/res/values/public.xml

# 4. The manifest without what API 29's aapt does not know (the API 34 service type).
sed -E 's# android:foregroundServiceType="[^"]*"##' src/main/AndroidManifest.xml > $T/android/AndroidManifest.xml

mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M $T/android/AndroidManifest.xml \
    --min-sdk-version 24 --target-sdk-version 35 \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $T/generated-sources/r -F $T/android/resources.ap_ --output-text-symbols $T/android

# 5. Every id that R.java gives must be the one aapt gave; aapt's copy of the app's R goes.
grep -F -x -v -f $T/android/R.txt $T/android/R.expected && { echo "R.java ids differ from aapt's"; exit 1; }
rm -f $T/generated-sources/r/${pkg//.//}/R.java
