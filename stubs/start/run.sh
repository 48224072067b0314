#!/usr/bin/env bash
# The start: builds the app, starts the replacement server, then runs the app from its launcher
# under Robolectric and reads typed commands on standard input (a file can be piped in).
#   bash stubs/start/run.sh [port]  < commands.txt
set -euo pipefail
cd "$(dirname "$0")/../.."
port=${1:-8080}
mvn -q -B test-compile -DskipTests < /dev/null >&2
mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/start.classpath < /dev/null >&2
cp="target/test-classes:target/classes:$(cat target/start.classpath):target/test-aar/androidx.test.monitor/classes.jar:target/test-aar/androidx.test.espresso.espresso-idling-resource/classes.jar"
java -cp target/test-classes parkserver.ParkServer "$port" < /dev/null > target/server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 1 50); do (echo > /dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.1; done
java -Drobolectric.usePreinstrumentedJars=false -Dserver=127.0.0.1:$port -cp "$cp" host.StartApp
