#!/usr/bin/env bash
# Starts the stand-ins (stubs/start.sh) and the program in the MicroEmulator phone window.
# The JVM's hosts file (stubs/hosts) sends the host names that the code fixes to this machine.
set -e
cd "$(dirname "$0")"
[ -d target/test-classes/stubs ] || mvn -q -B package -DskipTests
[ -f target/classpath.txt ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
stubs/start.sh
exec java -Djdk.net.hosts.file=stubs/hosts -cp "target/classes:$(cat target/classpath.txt)" \
    org.microemu.app.Main --propertiesjad chat.jad --appclassloader system --quit msonar.LampiroFB
