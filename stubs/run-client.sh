#!/usr/bin/env bash
# Starts the stand-in client with the mod: stubs/run-client.sh [--with NAME[,NAME]] [--gameDir DIR] [--script FILE]
# --with loads stand-in mods (modmenu, bettercommandblockui, scholar, modernui); without --script the player's
# commands are read from standard input. JVM options (e.g. -Dtypinganimation.selfTest=true) go in JAVA_OPTS.
set -euo pipefail
ROOT=$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)
CPFILE="$ROOT/mod/target/launcher-classpath.txt"
CLASSES=("$ROOT/stubs/loader/target/classes" "$ROOT/stubs/minecraft/target/classes" "$ROOT/mod/target/classes")

for dir in "${CLASSES[@]}" "$CPFILE"; do
  if [ ! -e "$dir" ]; then
    (cd "$ROOT" && { mvn -q -o install -DskipTests || mvn -q install -DskipTests; }) >&2
    break
  fi
done

args=()
while [ $# -gt 0 ]; do
  case "$1" in
    --with)
      IFS=, read -ra names <<< "$2"
      for name in "${names[@]}"; do
        dir="$ROOT/stubs/mods/$name/target/classes"
        [ -d "$dir" ] || { echo "run-client: no stand-in mod '$name' at $dir (modmenu, bettercommandblockui, scholar, modernui; build first)" >&2; exit 2; }
        args+=(--mods "$dir")
      done
      shift 2 ;;
    *) args+=("$1"); shift ;;
  esac
done

CP=$(IFS=:; echo "${CLASSES[*]}"):$(cat "$CPFILE")
# shellcheck disable=SC2086 # JAVA_OPTS holds several options
exec java ${JAVA_OPTS:-} -cp "$CP" standin.loader.Launcher --gameDir "$ROOT/run" "${args[@]}"
