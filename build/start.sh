#!/usr/bin/env bash
# Starts the app as a person would: AppStartTest launches MainActivity under Robolectric against
# the API stand-in (stubs/server.py, started on a free port), pointed at it through the app's own
# server-address setting. Each screen it reaches goes to target/screens/NAME.png, and its texts
# are printed. Usage: build/start.sh [ROUTE]   (e.g. detail/1, vod-search/长河落日)
set -uo pipefail
cd "$(dirname "$0")/.."
mkdir -p target
mvn -B test -Dtest=AppStartTest -Droute="${1:-}" > target/start.log 2>&1
status=$?
grep -E '^(== |  )' target/start.log
[ $status -eq 0 ] || grep -E 'ERROR' target/start.log | head -20
exit $status
