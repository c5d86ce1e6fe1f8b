/*
 * Tests DefaultCertificateChainValidator through the TestKeys helpers, both inside a full verify
 * and through direct validateCertificate(previous, certificate, isLast, isAlreadyAuthorized)
 * calls. The tests cover trust in the first certificate, checks on the issuer of later
 * certificates, FINER logging controlled by a system property, and loading trusted CAs from the
 * resource named by another property.
 */
package com.bravetor.util.appverifier;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class DefaultCertificateChainValidatorTest {

	@Test
	void chainThroughAnIntermediateCAIsAccepted() throws Exception {
		byte[] application = new byte[100];
		// int-signer's chain goes through int-ca, so the verifier must accept a chain with an
		// intermediate when it trusts only "ca".
		SignedApplicationBinaryInputStream payload = TestKeys.verifierTrusting("ca")
				.verify(new ByteArrayInputStream(TestKeys.sign("int-signer", application)));
		assertArrayEquals(application, payload.readAllBytes());
		assertTrue(payload.isVerified());

		// A first certificate that is not self-signed must be signed by a trusted CA.
		assertTrue(TestKeys.validatorTrusting("ca").validateCertificate(null, TestKeys.certificate("int-ca"), false,
				false));
	}

	@Test
	void firstCertificateMustBeTrusted() throws Exception {
		CertificateChainValidator validator = TestKeys.validatorTrusting("ca");
		assertThrows(CertificateException.class,
				() -> validator.validateCertificate(null, TestKeys.certificate("other-ca"), false, false));
		assertThrows(CertificateException.class,
				() -> TestKeys.validatorTrusting("other-ca").validateCertificate(null, TestKeys.certificate("int-ca"),
						false, false));
	}

	@Test
	void issuerMustBeACAThatSignsCertificates() throws Exception {
		CertificateChainValidator validator = TestKeys.validatorTrusting("ca");
		// In each pair the first certificate is the issuer of the second. The refusal is expected
		// even though isLast and isAlreadyAuthorized are both true.
		assertThrows(CertificateException.class, () -> validator.validateCertificate(
				TestKeys.certificate("ec-signer"), TestKeys.certificate("non-ca-issued"), true, true));
		assertThrows(CertificateException.class, () -> validator.validateCertificate(
				TestKeys.certificate("no-cert-sign-ca"), TestKeys.certificate("no-cert-sign-issued"), true, true));
	}

	@Test
	void eachStepIsLoggedWhenEnabled() throws Exception {
		List<String> messages = new ArrayList<>();
		Logger logger = Logger.getLogger(DefaultCertificateChainValidator.class.getName());
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				messages.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		logger.addHandler(handler);
		// Records are at FINER, so the logger level must allow FINER. The property must also be
		// set, so both conditions have to hold for the handler to see anything.
		logger.setLevel(Level.FINER);
		System.setProperty(AppVerifierErrorMessages.APPVERIFIER_LOG_ENABLED, "true");
		try {
			CertificateChainValidator validator = TestKeys.validatorTrusting("ca");
			validator.validateCertificate(null, TestKeys.certificate("ca"), false, false);
			validator.validateCertificate(TestKeys.certificate("ca"), TestKeys.certificate("ec-signer"), true, true);
		} finally {
			// The property is cleared and the level reset to null, which makes the logger inherit
			// its parent's level again, so later tests in the same JVM do not log.
			System.clearProperty(AppVerifierErrorMessages.APPVERIFIER_LOG_ENABLED);
			logger.removeHandler(handler);
			logger.setLevel(null);
		}
		// The first call, with no previous certificate, logs one message; the second, with "ca" as
		// previous, logs the subject line and then the comparison step.
		assertEquals(List.of("Validating certificate for CN=Test-CA", "Validating certificate for CN=EC-Signer",
				"Checking against previous certificate"), messages);
	}

	@Test
	void fromResourceLoadsEveryConcatenatedCertificate() throws Exception {
		// fromResource reads the CA path from this property. Accepting both ca and other-ca shows
		// that it loaded every certificate in /cas.der, not just the first.
		System.setProperty(AppVerifierErrorMessages.APPVERIFIER_TRUSTED_CAS_PATH, "/cas.der");
		CertificateChainValidator validator = DefaultCertificateChainValidator.fromResource();
		assertTrue(validator.validateCertificate(null, TestKeys.certificate("ca"), true, false));
		assertTrue(validator.validateCertificate(null, TestKeys.certificate("other-ca"), true, false));
	}

	@Test
	void fromResourceWithoutCertificatesFails() {
		// A missing resource and an empty one must both end in CertificateException rather than a
		// validator with no trusted CAs.
		for (String path : new String[] { "/missing.der", "/empty.der" }) {
			System.setProperty(AppVerifierErrorMessages.APPVERIFIER_TRUSTED_CAS_PATH, path);
			assertThrows(CertificateException.class, DefaultCertificateChainValidator::fromResource);
		}
	}
}
