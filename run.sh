#!/usr/bin/env bash
# The app's start: ./run.sh [--fresh] STEP...  (README lists the steps). Runs App under Robolectric
# through src/test/java/tv/huan/mobile/xiaoyou/cast/RunApp.java; --fresh forgets the kept app data.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target
if [ "${1:-}" = "--fresh" ]; then rm -rf target/run-state; shift; fi
printf '%s\n' "$@" > target/run-args
exec mvn -B -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false \
    -Drun.argLine="-Drobolectric.logging=stdout ${RUN_SETTINGS:-}"
