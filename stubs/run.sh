#!/usr/bin/env bash
# Starts the stand-in of the cloud service (stubs/), not the real service: REST and operator
# endpoints, the socket.io channel and the LDAP directory, on 127.0.0.1. Run from anywhere;
# options: --rest-port N --mux-port N --ldap-port N --data DIR (defaults 8700 8701 8389 stubs/data).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/stub.cp -Dmdep.includeScope=test
exec java -cp "target/test-classes:target/classes:$(cat target/stub.cp)" com.talvalor.ldc.stubs.CloudStub "$@"
