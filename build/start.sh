#!/usr/bin/env bash
# Starts the app as a person would: AppStartTest launches MainActivity under Robolectric against
# the API stand-in (stubs/server.py, started on a free port), pointed at it through the app's own
# server-address setting. Each screen it reaches goes to target/screens/NAME.png, and its texts
# are printed. Usage: build/start.sh [ROUTE]   (e.g. detail/1, vod-search/长河落日, player)
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B test -Dtest=AppStartTest -Droute="${1:-}" | sed -n '/^== /,/^\[INFO\]/p' | grep -v '^\[INFO\]'
ls target/screens/*.png
