#!/usr/bin/env bash
# Starts Equinox with its own launcher (org.eclipse.osgi's jar) in a new configuration area, holding
# the runtime jars and the plug-in's jar that the example's build gathered in target/bundles, and the
# example bundle (target/classes), then runs the example application on the arguments.
set -euo pipefail
cd "$(dirname "$0")"
bundles=()
for jar in target/bundles/*.jar; do
  case "$jar" in
    */org.eclipse.osgi-[0-9]*) launcher=$jar ;;
    *) bundles+=("reference:file:$PWD/$jar@start") ;;
  esac
done
bundles+=("reference:file:$PWD/target/classes@start")
area=$(mktemp -d)
trap 'rm -rf "$area"' EXIT
java -Dosgi.bundles="$(IFS=,; echo "${bundles[*]}")" -Dosgi.configuration.area="$area/configuration" \
  -Dosgi.instance.area="$area/workspace" -jar "$launcher" -consoleLog \
  -application com.st.stm32cube.ide.mcu.externaltools.example.app "$@"
