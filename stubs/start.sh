#!/usr/bin/env bash
# Stand-in for the phone's launcher: builds the app, then starts it under Robolectric (Start.java)
# and takes its steps from standard input, one a line.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile < /dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.zennofen.fanssite.stubs.Start
