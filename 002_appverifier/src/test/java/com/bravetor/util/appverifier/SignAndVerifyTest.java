package com.bravetor.util.appverifier;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Random;

import org.junit.jupiter.api.Test;

import com.bravetor.util.appsigner.AppSigner;

/**
 * Signs an application with the signer and reads it back through the verifier.
 */
class SignAndVerifyTest {

	@Test
	void signedApplicationIsReadBackAndVerified() throws Exception {
		byte[] application = new byte[5000];
		new Random(1).nextBytes(application);
		AppSigner signer = AppSigner.fromKeyStoreFile("PKCS12", Path.of(getClass().getResource("/keys.p12").toURI()),
				"password", "ec-signer", null);
		byte[] signed = signer.sign(new ByteArrayInputStream(application), "com.example.app", "1.0").readAllBytes();
		AppSigner.verify(new ByteArrayInputStream(signed));

		X509Certificate ca;
		try (InputStream caStream = getClass().getResourceAsStream("/ca.der")) {
			ca = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(caStream);
		}
		SignedApplicationBinaryInputStream payload = new SignedApplicationVerifier(
				new DefaultCertificateChainValidator(new X509Certificate[] { ca }))
				.verify(new ByteArrayInputStream(signed));
		assertArrayEquals(application, payload.readAllBytes());
		assertTrue(payload.isVerified());
	}
}
