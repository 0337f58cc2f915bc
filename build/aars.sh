#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into $1/aars, puts their classes into $1/classes, and runs one aapt
# over src/main/res and every AAR's res: it writes R for the app, its library packages and each AAR's
# package into $1/generated-sources/r, and the resource table that Robolectric reads into $1/resources.ap_.
set -euo pipefail
target=$1
top=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
# The first commit holds these R classes with fixed ids: aapt makes no second copy (res/values/public.xml pins them).
fixed='androidx.recyclerview androidx.cardview com.ixrerix.widget'
packages=uk.co.elririx.cplogin:uk.co.elririx.smartforms:uk.co.elririx.userconsent:uk.co.elririx.cphelpers:uk.co.elririx.cpstatus:uk.co.elririx.cpcompliance:uk.co.weldarel.dynamicviewmanager
res=(-S "$top/src/main/res")
mkdir -p "$target/classes" "$target/aar" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
for aar in "$target"/aars/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    case " $fixed " in *" $package "*) ;; *) packages=$packages:$package ;; esac
  fi
done
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" "${res[@]}" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$packages"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.dalrelor.bdi
PROPS
