#!/bin/sh
# Makes the test key material with the JDK's keytool, in this folder. Store and key password: password.
set -e
K="keytool -storetype PKCS12 -keystore keys.p12 -storepass password -noprompt"

# ca: a CA with basic constraints CA:true and keyCertSign; ca.der is its certificate
$K -genkeypair -alias ca -keyalg RSA -keysize 2048 -dname CN=Test-CA -validity 36500 -ext bc:c -ext ku:c=keyCertSign
$K -exportcert -alias ca -file ca.der

# ec-signer: an EC key certified by ca, its chain in the store
$K -genkeypair -alias ec-signer -keyalg EC -groupname secp256r1 -dname CN=EC-Signer -validity 36500
$K -certreq -alias ec-signer | $K -gencert -alias ca -rfc -validity 36500 | $K -importcert -alias ec-signer

# rsa-signer: an RSA key certified by ca
$K -genkeypair -alias rsa-signer -keyalg RSA -keysize 2048 -dname CN=RSA-Signer -validity 36500
$K -certreq -alias rsa-signer | $K -gencert -alias ca -rfc -validity 36500 | $K -importcert -alias rsa-signer

# other-ca: a CA that no test trusts, kept as a certificate entry with no chain; cas.der holds ca and other-ca
$K -genkeypair -alias other-ca -keyalg EC -groupname secp256r1 -dname CN=Other-CA -validity 36500 -ext bc:c
$K -exportcert -alias other-ca -file other-ca.der
$K -delete -alias other-ca
$K -importcert -alias other-ca -file other-ca.der
cat ca.der other-ca.der > cas.der
rm other-ca.der
