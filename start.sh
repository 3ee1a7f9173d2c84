#!/bin/sh
# Starts the game: builds if needed, starts the game-server stand-in on 127.0.0.1:29999 in the
# background, then the client in MicroEmulator (240x320). Usage: ./start.sh [file.jad]
cd "$(dirname "$0")"
JAD=${1:-sanjie.jad}
if [ ! -f target/classes/game/SanJie.class ] || [ -n "$(find src stubs pom.xml -newer target/classes/game/SanJie.class 2>/dev/null | head -1)" ]; then
  mvn -q -B compile || exit 1
fi
if [ ! -f target/classpath.txt ] || [ pom.xml -nt target/classpath.txt ]; then
  mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt || exit 1
fi
CP=target/classes:$(cat target/classpath.txt)
java -cp "$CP" standin.GameServer 29999 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT INT TERM
java -cp "$CP" org.microemu.app.Main --quit --propertiesjad "$JAD" --resizableDevice 240 320 game.SanJie
