package com.bravetor.util.appverifier;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DefaultCertificateChainValidatorTest {

	@Test
	void fromResourceLoadsEveryConcatenatedCertificate() throws Exception {
		System.setProperty(AppVerifierErrorMessages.APPVERIFIER_TRUSTED_CAS_PATH, "/cas.der");
		CertificateChainValidator validator = DefaultCertificateChainValidator.fromResource();
		assertTrue(validator.validateCertificate(null, TestKeys.certificate("ca"), true, false));
		assertTrue(validator.validateCertificate(null, TestKeys.certificate("other-ca"), true, false));
	}
}
