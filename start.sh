#!/usr/bin/env bash
# The program's start: builds, starts the replacement server on stubs/data (127.0.0.1:18080) and runs the app under
# Robolectric, its host here. It subscribes the webcal URLs given as arguments (the sample feed without any) and
# prints each calendar of the account.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
java -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/classpath.txt)" \
    start.Start "${@:-webcal://127.0.0.1:18080/calendars/sample.ics}"
