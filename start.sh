#!/usr/bin/env bash
# Starts one of the tools against the module stand-in: ./start.sh ui.MainFrame
# Builds if needed, links the stand-in's pty as COM3 in the project root, runs the program, and
# stops the stand-in when the program ends.
cd "$(dirname "$0")" || exit 1
mvn -q -B process-classes || exit 1
rm -f COM3
socat pty,raw,echo=0,link=COM3 EXEC:"java stubs/DtuModule.java" &
stub=$!
trap 'kill $stub' EXIT
while [ ! -e COM3 ]; do sleep 0.1; done
java -Dgnu.io.rxtx.SerialPorts=COM3 -cp "target/classes:target/lib/*" "$@"
