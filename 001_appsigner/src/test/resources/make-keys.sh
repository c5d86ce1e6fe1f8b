#!/bin/sh
# Makes the test key material with the JDK's keytool, in this folder. Store and key password: password.
set -e
rm -f keys.p12 keys.jks
K="keytool -storetype PKCS12 -keystore keys.p12 -storepass password -noprompt"

# key ALIAS CN ALGORITHM-OPTIONS...: a new key pair under ALIAS
key() {
	alias=$1 cn=$2; shift 2
	$K -genkeypair -alias $alias -dname CN=$cn -validity 36500 "$@"
}
# certify ALIAS ISSUER [-ext ...]: ALIAS's key certified by ISSUER, the chain stored under ALIAS
certify() {
	alias=$1 issuer=$2; shift 2
	$K -certreq -alias $alias | $K -gencert -alias $issuer -rfc -validity 36500 "$@" | $K -importcert -alias $alias
}

# ca: a CA with basic constraints CA:true and keyCertSign; ca.der is its certificate
key ca Test-CA -keyalg RSA -keysize 2048 -ext bc:c -ext ku:c=keyCertSign
$K -exportcert -alias ca -file ca.der

# ec-signer, rsa-signer, dsa-signer: keys of each algorithm certified by ca
key ec-signer EC-Signer -keyalg EC -groupname secp256r1
certify ec-signer ca
key rsa-signer RSA-Signer -keyalg RSA -keysize 2048
certify rsa-signer ca
key dsa-signer DSA-Signer -keyalg DSA -keysize 2048
certify dsa-signer ca

# int-ca: an intermediate CA certified by ca; int-signer: a key certified by int-ca
key int-ca Intermediate-CA -keyalg EC -groupname secp256r1
certify int-ca ca -ext bc:c -ext ku:c=keyCertSign
key int-signer Intermediate-Signer -keyalg EC -groupname secp256r1
certify int-signer int-ca

# non-ca-issued: certified by ec-signer, which is no CA
key non-ca-issued Non-CA-Issued -keyalg EC -groupname secp256r1
certify non-ca-issued ec-signer
# no-cert-sign-ca: a CA whose key usage lacks keyCertSign; no-cert-sign-issued: certified by it
key no-cert-sign-ca No-Cert-Sign-CA -keyalg EC -groupname secp256r1
certify no-cert-sign-ca ca -ext bc:c -ext ku:c=digitalSignature
key no-cert-sign-issued No-Cert-Sign-Issued -keyalg EC -groupname secp256r1
certify no-cert-sign-issued no-cert-sign-ca

# other-ca: a CA that no test trusts, kept as a certificate entry with no chain; cas.der holds ca and other-ca
key other-ca Other-CA -keyalg EC -groupname secp256r1 -ext bc:c
$K -exportcert -alias other-ca -file other-ca.der
$K -delete -alias other-ca
$K -importcert -alias other-ca -file other-ca.der
cat ca.der other-ca.der > cas.der
rm other-ca.der

# keys.jks: ec-signer in a JKS store, with the key password keypassword
keytool -importkeystore -srckeystore keys.p12 -srcstoretype PKCS12 -srcstorepass password -srcalias ec-signer \
	-destkeystore keys.jks -deststoretype JKS -deststorepass password -destkeypass keypassword -noprompt
