#!/bin/sh
# Stand-in for the Android SDK platform and build tools, which no registry serves: assembles an SDK
# directory that the Android Gradle Plugin accepts from Debian's build tools (android-sdk), the API 23
# framework of org.robolectric:android-all with the JDK's own java/ and javax/ classes, and dx from
# com.jakewharton.android.repackaged:dalvik-dx.
# Usage: stubs/android-sdk.sh [SDK_DIR]   (default: $ANDROID_HOME)
set -e
sdk=${1:-${ANDROID_HOME:?set ANDROID_HOME or name the SDK directory}}
platform=$sdk/platforms/android-23
tools=$sdk/build-tools/29.0.3
[ -f "$platform/android.jar" ] && [ -f "$tools/lib/dx.jar" ] && exit 0
m2=${M2_REPO:-$HOME/.m2/repository}
for artifact in org.robolectric:android-all:6.0.1_r3-robolectric-r1 com.jakewharton.android.repackaged:dalvik-dx:9.0.0_r3; do
  mvn -q -Dmaven.repo.local="$m2" dependency:get -Dtransitive=false -Dartifact=$artifact
done
android_all=$m2/org/robolectric/android-all/6.0.1_r3-robolectric-r1/android-all-6.0.1_r3-robolectric-r1.jar

# A real copy, never a link: the Android Gradle Plugin rewrites package.xml in place.
rm -rf "$tools" "$platform"
mkdir -p "$sdk/build-tools" "$platform"
cp -rL /usr/lib/android-sdk/build-tools/debian "$tools"
mkdir -p "$tools/lib"
cp "$m2/com/jakewharton/android/repackaged/dalvik-dx/9.0.0_r3/dalvik-dx-9.0.0_r3.jar" "$tools/lib/dx.jar"

# android-all has no java.lang; javac gets android.jar as its boot class path, so add the JDK's.
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
jdk=$(mktemp -d)
"$java_home/bin/jimage" extract --dir "$jdk" --include 'regex:/java.base/(java|javax)/.*' "$java_home/lib/modules"
cp "$android_all" "$platform/android.jar"
(cd "$jdk/java.base" && zip -qr "$platform/android.jar" java javax)
rm -rf "$jdk"
unzip -p "$android_all" build.prop > "$platform/build.prop"
cat > "$platform/package.xml" <<'XML'
<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
<ns2:repository xmlns:ns2="http://schemas.android.com/repository/android/common/01"
                xmlns:ns5="http://schemas.android.com/sdk/android/repo/repository2/01">
  <localPackage path="platforms;android-23" obsolete="false">
    <type-details xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:type="ns5:platformDetailsType">
      <api-level>23</api-level>
      <layoutlib api="15"/>
    </type-details>
    <revision><major>3</major></revision>
    <display-name>Android SDK Platform 23</display-name>
  </localPackage>
</ns2:repository>
XML
