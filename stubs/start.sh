#!/usr/bin/env bash
# Starts the stand-in server (stubs/, a stand-in for the Paper server used only to run the plug-in here)
# with the built plug-in in <server-root>/plugins/, reading actions from standard input.
# Usage: bash stubs/start.sh [server-root]   (default: target/server)
set -euo pipefail
cd "$(dirname "$0")/.."
root="${1:-target/server}"

# Maven's own output goes to stderr, so standard output holds only the server's lines.
{
    mvn -q -B -f stubs/pom.xml install
    mvn -q -B -DskipTests package
    mvn -q -B -f stubs/pom.xml dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
} 1>&2

mkdir -p "$root/plugins"
cp target/dratariaplayershops-*.jar "$root/plugins/"
exec java -cp "stubs/target/dratariaplayershops-stubs-1.0.0.jar:$(cat stubs/target/classpath.txt)" standin.Main "$root"
