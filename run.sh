#!/bin/sh
# Builds the MIDlet suite if needed and plays it in MicroEmulator's window (needs a display: DISPLAY=:99 under
# Xvfb), with the stand-ins of stubs/: the handset's soft keys, its sound device and the score server.
set -e
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
port=${SCORE_SERVER_PORT:-8765}
java stubs/ScoreServer.java "$port" &
server=$!
trap 'kill $server' EXIT
ALSA_CONFIG_PATH=stubs/alsa-null.conf java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" \
    -cp "target/supertonicman-1.0.0.jar:stubs:$(cat target/classpath.txt)" \
    org.microemu.app.Main --device org/microemu/device/default/handset.xml supertonicManM2
