/*
 * Tests AppSigner by signing the fixed APPLICATION bytes with keys from the test key stores and
 * checking each result with AppSigner.verify. The resource helper turns a classpath resource into
 * a Path. fromKeys opens the PKCS12 store with a null key password, and sign streams APPLICATION
 * through the signer and collects the signed bytes. The tests cover certificate path checks in the
 * constructor, PKCS12 and JKS loading, which key types can sign, and a single changed payload
 * byte.
 */
package com.bravetor.util.appsigner;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppSignerTest {

	private static final String PASSWORD = "password";
	private static final byte[] APPLICATION = "application".getBytes();

	@TempDir
	Path dir;

	private static Path resource(String name) throws Exception {
		// Class.getResource gives null for a missing resource, so toURI then throws; Path.of also
		// needs the resource to be a file on disk rather than an entry inside a JAR.
		return Path.of(AppSignerTest.class.getResource(name).toURI());
	}

	private static AppSigner fromKeys(String alias) throws Exception {
		return AppSigner.fromKeyStoreFile("PKCS12", resource("/keys.p12"), PASSWORD, alias, null);
	}

	private static byte[] sign(AppSigner signer) throws Exception {
		return signer.sign(new ByteArrayInputStream(APPLICATION), "com.example.app", "1.0").readAllBytes();
	}

	@Test
	void constructorTakesOnlyAValidPathFromTheTrustAnchor() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(resource("/keys.p12"))) {
			keyStore.load(in, PASSWORD.toCharArray());
		}
		PrivateKey key = (PrivateKey) keyStore.getKey("ec-signer", PASSWORD.toCharArray());
		Certificate signerCertificate = keyStore.getCertificate("ec-signer");

		// The list runs from the trust anchor "ca" to the signer's certificate, and the signed
		// output must also pass verify.
		AppSigner.verify(new ByteArrayInputStream(
				sign(new AppSigner(key, Arrays.asList(keyStore.getCertificate("ca"), signerCertificate)))));
		assertThrows(GeneralSecurityException.class, () -> new AppSigner(key, Collections.emptyList()));
		// int-signer's certificate is signed with an EC key, as other-ca's key is, but not with that one.
		List<Certificate> brokenPath = Arrays.asList(keyStore.getCertificate("other-ca"),
				keyStore.getCertificate("int-signer"));
		assertThrows(GeneralSecurityException.class, () -> new AppSigner(key, brokenPath));
	}

	@Test
	void fromKeyStoreFileReadsPkcs12AndJksStores() throws Exception {
		// A null key password is the store password.
		AppSigner.verify(new ByteArrayInputStream(sign(fromKeys("ec-signer"))));
		AppSigner jksSigner = AppSigner.fromKeyStoreFile("JKS", resource("/keys.jks"), PASSWORD, "ec-signer",
				"keypassword");
		AppSigner.verify(new ByteArrayInputStream(sign(jksSigner)));

		assertThrows(KeyStoreException.class, () -> fromKeys("other-ca"));
	}

	@Test
	void signsWithRsaAndEcKeysOnly() throws Exception {
		AppSigner.verify(new ByteArrayInputStream(sign(fromKeys("rsa-signer"))));

		Path application = Files.write(dir.resolve("app.bin"), APPLICATION);
		Path signed = dir.resolve("app.signed");
		fromKeys("ec-signer").sign(application, "com.example.app", "1.0", signed);
		AppSigner.verify(signed);

		AppSigner dsaSigner = fromKeys("dsa-signer");
		// Building the DSA signer succeeds; the NoSuchAlgorithmException comes only when sign
		// runs.
		assertThrows(NoSuchAlgorithmException.class, () -> sign(dsaSigner));
	}

	@Test
	void verifyRefusesAChangedPayloadByte() throws Exception {
		byte[] signed = sign(fromKeys("rsa-signer"));
		// The payload ends just before the signature: 03 82 01 01 00 and 256 bytes for a 2048-bit RSA key.
		signed[signed.length - 262] ^= 1;
		assertThrows(SignatureException.class, () -> AppSigner.verify(new ByteArrayInputStream(signed)));
	}
}
