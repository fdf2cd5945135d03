#!/usr/bin/env bash
# The start: builds as needed, then hosts the app under Robolectric for a person at this terminal
# (host/com/briteria/dapp/host/ConsoleHost.kt). Commands are read from standard input.
set -euo pipefail
here=$PWD   # `mic <file>` reads a relative file from where the start was run
cd "$(dirname "$0")/.."
mkdir -p target
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test \
  < /dev/null > target/start-build.log 2>&1 || { cat target/start-build.log; exit 1; }
exec java -Drobolectric.usePreinstrumentedJars=false -Xmx3g -Dstart.dir="$here" \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" org.junit.runner.JUnitCore com.briteria.dapp.host.ConsoleHost
