#!/bin/sh
# Instruments an app bundle: runs redex ($REDEX_PY) over its dex with the instrumentation specs,
# signs the result with the JDK's jarsigner and puts it in place of the input bundle.
# Usage: instrument_aab.sh AAB OUTPUT_AAB SPECS BUILD_TOOLS_DIR LOG_LEVEL [JARSIGNER_OPTIONS... KEY_ALIAS]
set -e
aab=$1 out=$2 specs=$3 level=$5
shift 5
"$REDEX_PY" --specs "$specs" --log-level "$level" -o "$out" "$aab"
if [ $# -gt 0 ]; then
  jarsigner "$out" "$@"
fi
mv -f "$out" "$aab"
