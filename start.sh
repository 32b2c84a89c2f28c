#!/usr/bin/env bash
# The app's start: the stand-ins of stubs/ on 127.0.0.1, then MainActivity under Robolectric (AppStart).
# Usage: bash start.sh ["tap:label|type:hint=value|wait:text"]
set -e
cd "$(dirname "$0")"
mkdir -p target
declare -A PORTS=([NodeStub]=8443 [RelayStub]=8444 [StudioStub]=8445 [UpdateStub]=8446)
for name in "${!PORTS[@]}"; do
    if [ -f "stubs/$name.java" ]; then java "stubs/$name.java" "${PORTS[$name]}" > "target/$name.log" 2>&1 & fi
done
trap 'kill $(jobs -p) 2>/dev/null' EXIT
echo "node stand-in: https://127.0.0.1:8443"
mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dapp.steps="$1" \
    -Dcodex.relay_url=https://127.0.0.1:8444 -Dcodex.vendor_url=https://127.0.0.1:8444 \
    -Dcodex.studio_url=https://127.0.0.1:8445 -Dcodex.update_url=https://127.0.0.1:8446
