#!/usr/bin/env bash
# Starts the stand-in game as a player would: the freshly built mod jar in <game dir>/mods (default run/), the game
# dir as working directory, under xvfb-run where no display is set. Builds first when a jar is missing.
# JAVA_OPTS carries the stand-in's settings: -Dstandin.titleScreen=progress, -Dstandin.reloaders=N.
set -e
top=$(cd "$(dirname "$0")/.." && pwd)
stubs="$top/stubs/target/splashscreen-stubs-1.0.0.jar"
mod="$top/target/splashscreen-1.0.0.jar"
[ -f "$stubs" ] || mvn -q -B -f "$top/stubs/pom.xml" install
[ -f "$mod" ] || mvn -q -B -f "$top/pom.xml" package -DskipTests
game=${1:-run}
mkdir -p "$game/mods"
cp "$mod" "$game/mods/"
cd "$game"
# shellcheck disable=SC2206
cmd=(java $JAVA_OPTS -cp "$stubs:$top/stubs/target/lib/*" net.fabricmc.loader.impl.launch.Launch)
[ -n "$DISPLAY" ] || cmd=(xvfb-run -a -s "-screen 0 1280x720x24" "${cmd[@]}")
exec "${cmd[@]}"
