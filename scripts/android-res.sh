#!/usr/bin/env bash
# Packs AndroidManifest.xml and res/ into a resource APK for the Robolectric tests (no R class is made:
# the code references none) and points Robolectric at it through com/android/tools/test_config.properties.
# Usage: scripts/android-res.sh BUILD_DIR TEST_CLASSES_DIR. Needs Debian's aapt and android-framework-res.
set -euo pipefail
cd "$(dirname "$0")/.."
out=$(realpath -m "$1"); classes=$(realpath -m "$2")
mkdir -p "$out" "$classes/com/android/tools"
aapt package -f -M AndroidManifest.xml -S res -I /usr/share/android-framework-res/framework-res.apk \
  -F "$out/android-resources.apk"
cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/AndroidManifest.xml
android_merged_assets=$PWD/assets
android_resource_apk=$out/android-resources.apk
android_custom_package=com.evtavio.coastertwo
PROPS
