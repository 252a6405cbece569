#!/usr/bin/env bash
# Construit la bibliothèque, crée un magasin de clés PKCS#12 avec keytool, puis lance l'exemple.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B package -DskipTests
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=runtime
rm -f target/example.p12
keytool -genkeypair -keystore target/example.p12 -storetype PKCS12 -storepass changeit -keypass changeit \
	-alias example -keyalg RSA -keysize 2048 -dname "CN=899700001,O=Exemple" -ext 1.2.250.1.71.1.2.2=0a0100
java -cp "target/assertion-1.0.0-SNAPSHOT.jar:$(cat target/classpath.txt)" example/Example.java target/example.p12 changeit example
