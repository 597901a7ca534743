#!/usr/bin/env bash
# The start: builds, runs the backend replacement (stubs/server) as a process with its seed data,
# then the app's launcher activity under Robolectric (stubs/host/StartApp), which prints the
# screen's texts and writes target/start.png. Settings and a login go as -D options, e.g.
#   tools/start.sh -DidSchool=53 -Duser=parent -Dpassword=pass1234
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PORT:-18080}
mvn -B -q test-compile
mvn -B -q exec:java@server -Dport="$port" > target/server.log 2>&1 &
server=$!
trap 'kill $server 2> /dev/null || true' EXIT
for _ in $(seq 1 120); do
    grep -q "Stand-in server" target/server.log 2> /dev/null && break
    sleep 1
done
sockets="http://127.0.0.1:$((port + 1))"
mvn -B surefire:test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
    -DBASE_URL="http://127.0.0.1:$port/api/Api/" -DURL_SOCKET="$sockets" -DURL_SOCKET_POSITION="$sockets" \
    -DURL_SOCKET_CHAT="$sockets" -DURL_SOCKET_JOURNEY="$sockets" -DURL_SOCKET_MAP="http://localhost:$((port + 1))" "$@" | sed -n '/^Screen:/,/^PNG:/p'
