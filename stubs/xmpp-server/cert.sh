#!/bin/bash
# Makes the XMPP server stand-in's TLS key for the domain in src/main/assets/xmpp.properties (target/xmpp/server.jks)
# and a trust store with its certificate (target/xmpp/trust.jks) that the tests' JVM trusts.
set -euo pipefail
cd "$(dirname "$0")/../.."
D=$(sed -n 's/^serviceName *= *//p' src/main/assets/xmpp.properties | tr -d '\r ')
T=target/xmpp
[ -f $T/trust.jks ] && [ "$(cat $T/domain 2>/dev/null)" = "$D" ] && exit 0
rm -rf $T && mkdir -p $T
K=(-storetype JKS -storepass changeit)
keytool -genkeypair -alias xmpp -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$D" -ext "SAN=dns:$D,dns:*.$D" \
  -keypass changeit -keystore $T/server.jks "${K[@]}" 2>/dev/null
keytool -exportcert -alias xmpp -file $T/server.cer -keystore $T/server.jks "${K[@]}" 2>/dev/null
keytool -importcert -noprompt -alias xmpp -file $T/server.cer -keystore $T/trust.jks "${K[@]}" 2>/dev/null
echo "$D" > $T/domain
