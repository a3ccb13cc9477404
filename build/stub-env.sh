#!/usr/bin/env bash
# Part of the Maven build: makes what runs and tests need to reach the stand-in backend
# (stubs/backend) on this machine, without touching the hosts the code names:
#   target/stub/hosts      every host the code names (read from the sources now) -> 127.0.0.1,
#                          given to the JVM as -Djdk.net.hosts.file
#   target/stub/server.p12 one certificate for all of them, which the stand-in serves
#   target/stub/trust.p12  the trust store holding it, given as -Djavax.net.ssl.trustStore
set -euo pipefail
cd "$(dirname "$0")/.."
D=target/stub
mkdir -p "$D"
hosts=$( (grep -rhoE 'https?://[A-Za-z0-9.-]+' src/main/java src/main/res | sed 's|.*://||'; echo localhost) | sort -u)
: > "$D/hosts.new"
for h in $hosts; do echo "127.0.0.1 $h" >> "$D/hosts.new"; done
if [ -f "$D/server.p12" ] && cmp -s "$D/hosts.new" "$D/hosts"; then rm "$D/hosts.new"; exit 0; fi
mv "$D/hosts.new" "$D/hosts"
san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done); san=${san%,}
rm -f "$D/server.p12" "$D/trust.p12" "$D/stub.crt"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in \
  -ext "SAN=$san" -keystore "$D/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
keytool -exportcert -alias stub -keystore "$D/server.p12" -storepass changeit -rfc -file "$D/stub.crt" >/dev/null 2>&1
keytool -importcert -noprompt -alias stub -file "$D/stub.crt" -keystore "$D/trust.p12" -storetype PKCS12 \
  -storepass changeit >/dev/null 2>&1
