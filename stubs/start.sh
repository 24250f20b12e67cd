#!/usr/bin/env bash
# Starts the stand-ins (stubs.Stubs: status service, chat server and its HTTP side) in the
# background on loopback, compiling them first if needed. Arguments are settings key=value
# (see stubs/src/stubs/Stubs.java), e.g. stubs/start.sh stubs.sasl=PLAIN stubs.register=true
# Stop: kill "$(cat target/stubs.pid)"
set -e
cd "$(dirname "$0")/.."
[ -f target/test-classes/stubs/Stubs.class ] || mvn -q -B -DskipTests test-compile
[ -f target/classpath.txt ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
if [ -f target/stubs.pid ] && kill -0 "$(cat target/stubs.pid)" 2>/dev/null; then
    echo "stand-ins already running (pid $(cat target/stubs.pid)); log: target/stubs.log"
    exit 0
fi
nohup java -cp "target/test-classes:$(cat target/classpath.txt)" stubs.Stubs "$@" > target/stubs.log 2>&1 &
echo $! > target/stubs.pid
for i in $(seq 1 50); do
    if grep -q "status service" target/stubs.log 2>/dev/null || ! kill -0 "$(cat target/stubs.pid)" 2>/dev/null; then
        break
    fi
    sleep 0.2
done
cat target/stubs.log
kill -0 "$(cat target/stubs.pid)" 2>/dev/null || { echo "stand-ins did not start" >&2; exit 1; }
echo "stand-ins running (pid $(cat target/stubs.pid)); log: target/stubs.log"
