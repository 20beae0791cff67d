#!/usr/bin/env bash
# Builds the game and starts it in MicroEmulator (a 240x320 resizable device).
# Without a display it runs under xvfb-run (Debian's xvfb).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/emulator.classpath -Dmdep.includeScope=test
RUN=""
if [ -z "${DISPLAY:-}" ]; then RUN="xvfb-run -a"; fi
exec $RUN java -cp "target/classes:$(cat target/emulator.classpath)" org.microemu.app.Main \
  --usesystemclassloader --device org/microemu/device/resizable/device.xml --resizableDevice 240 320 \
  com.dorverio.knight.TemMidlet
