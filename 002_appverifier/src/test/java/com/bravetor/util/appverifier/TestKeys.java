/*
 * Gives tests shared access to keys.p12. certificate loads the store once and keeps it in
 * keyStore. sign reopens the store through AppSigner.fromKeyStoreFile with a null key password.
 * The validator and verifier helpers each trust exactly one certificate, the one named by alias.
 */
package com.bravetor.util.appverifier;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import com.bravetor.util.appsigner.AppSigner;

/**
 * The test key material made by make-keys.sh, and applications signed with it.
 */
final class TestKeys {

	private static final String PASSWORD = "password";

	private static KeyStore keyStore;

	private TestKeys() {
	}

	private static Path keyStorePath() throws Exception {
		return Path.of(TestKeys.class.getResource("/keys.p12").toURI());
	}

	static X509Certificate certificate(String alias) throws Exception {
		// Loaded on the first call only; later calls reuse the same KeyStore.
		if (keyStore == null) {
			keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = TestKeys.class.getResourceAsStream("/keys.p12")) {
				keyStore.load(in, PASSWORD.toCharArray());
			}
		}
		// KeyStore.getCertificate gives null for an unknown alias, and the cast passes that null
		// on.
		return (X509Certificate) keyStore.getCertificate(alias);
	}

	static byte[] sign(String alias, byte[] application) throws Exception {
		AppSigner signer = AppSigner.fromKeyStoreFile("PKCS12", keyStorePath(), PASSWORD, alias, null);
		return signer.sign(new ByteArrayInputStream(application), "com.example.app", "1.0").readAllBytes();
	}

	static DefaultCertificateChainValidator validatorTrusting(String alias) throws Exception {
		return new DefaultCertificateChainValidator(new X509Certificate[] { certificate(alias) });
	}

	static SignedApplicationVerifier verifierTrusting(String alias) throws Exception {
		return new SignedApplicationVerifier(validatorTrusting(alias));
	}
}
