#!/bin/sh
# Starts the reader in the MicroEmulator window with the folder CARD as the memory card (root c/).
# Usage: ./run.sh CARD    (build first: mvn -q package -DskipTests)
set -e
card=$(cd "${1:?usage: ./run.sh CARD}" && pwd)
here=$(cd "$(dirname "$0")" && pwd)
home="$here/target/emulator-home"
mkdir -p "$home/.microemulator/filesystem"
ln -sfn "$card" "$home/.microemulator/filesystem/c"
exec java -Duser.home="$home" -cp "$here/target/classes:$(cat "$here/target/classpath.txt")" \
  org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem --appclassloader system --rms file \
  --propertiesjad "$here/target/reader.jad" com.ismyway.anyview.Anyview
