#!/bin/sh
# Instruments an APK: runs redex ($REDEX_PY) over it with the instrumentation specs, zipaligns the
# result, signs it with the build tools' apksigner and puts it in place of the input APK.
# Usage: instrument_apk.sh APK OUTPUT_APK SPECS BUILD_TOOLS_DIR LOG_LEVEL [APKSIGNER_SIGN_ARGS...]
set -e
apk=$1 out=$2 specs=$3 tools=$4 level=$5
shift 5
"$REDEX_PY" --specs "$specs" --log-level "$level" -o "$out.unaligned" "$apk"
"$tools/zipalign" -f 4 "$out.unaligned" "$out"
rm -f "$out.unaligned"
if [ $# -gt 0 ]; then
  "$tools/apksigner" sign "$@" "$out"
fi
mv -f "$out" "$apk"
