#!/bin/sh
# Runs the start (stubs/Start.kt) in Robolectric. Native graphics, and so the PNG screenshot, only
# where Robolectric's native runtime ships a library for this machine (linux x86_64, not aarch64).
set -e
cd "$(dirname "$0")/.."
mvn -q test-compile
jar=$(find ~/.m2/repository/org/robolectric/nativeruntime-dist-compat -name '*.jar' | head -1)
mode=LEGACY
unzip -l "$jar" | grep -q "native/linux/$(uname -m)/" && mode=NATIVE
mvn -q surefire:test -Dtest=Start -Drobolectric.graphicsMode=$mode
