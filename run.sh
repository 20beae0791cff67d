#!/usr/bin/env bash
# Builds the game, starts the stand-in server (stubs/) on 127.0.0.1:19129 and opens the game in
# MicroEmulator on a 240x320 device (under xvfb-run when there is no display; Debian's xvfb).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/emulator.classpath -Dmdep.includeScope=test
java -cp target/test-classes stub.StandInServer &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
RUN=""
if [ -z "${DISPLAY:-}" ]; then
  command -v xvfb-run >/dev/null || { apt-get update && apt-get install -y xvfb xauth; }
  RUN="xvfb-run -a"
fi
$RUN java -cp "target/classes:$(cat target/emulator.classpath)" org.microemu.app.Main \
  --usesystemclassloader --device org/microemu/device/resizable/device.xml --resizableDevice 240 320 \
  com.dorverio.knight.TemMidlet
