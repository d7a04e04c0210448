#!/usr/bin/env bash
# Starts the server stand-in and then the app in its host, Robolectric, until the main screen
# shows; prints that screen's text and the path of its picture.
set -euo pipefail
cd "$(dirname "$0")/.."
port=$(sed -n 's|.*name="api_url"[^>]*>http://[^:]*:\([0-9]*\)/.*|\1|p' src/main/res/values/strings.xml)
java stubs/server/Server.java "$port" &
server=$!
trap 'kill $server' EXIT
for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/"$port") 2>/dev/null && break; sleep 0.2; done
bash tools/test.sh -Dtest=Start
