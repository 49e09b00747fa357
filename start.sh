#!/usr/bin/env bash
# Builds the game, starts the ad and highscore stand-ins on 127.0.0.1, and opens the game in
# MicroEmulator's window as a 480x800 phone. The stand-ins stop when the window closes.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/cp.txt
CP=target/classes:$(cat target/cp.txt)
java -cp "$CP" server.AdServer &
ADS=$!
java -cp "$CP" server.HighscoreServer &
HS=$!
trap 'kill $ADS $HS' EXIT
java -cp "$CP" org.microemu.app.Main --resizableDevice 480 800 --rms file --appclassloader system MIDletEntry
