/*
 * Wraps Certificate.verify in two ways: isSignedBy turns any GeneralSecurityException into false
 * so candidate keys can be tried one by one, while verifySignedBy rethrows key, algorithm,
 * provider and signature failures as CertificateException so a chain check stops.
 */
package com.bravetor.util.appverifier;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * Internal helpers for certificate and signature validation.
 */
final class CryptoUtils {

	private CryptoUtils() {

	}

	static boolean isSignedBy(Certificate certificate, PublicKey publicKey) {
		try {
			certificate.verify(publicKey);
			return true;
		} catch (@SuppressWarnings("unused") GeneralSecurityException e) {
			return false;
		}
	}

	/**
	 * A CertificateException raised by verify itself is not caught here and propagates unchanged.
	 */
	static void verifySignedBy(Certificate certificate, PublicKey publicKey) throws CertificateException {
		try {
			certificate.verify(publicKey);
		} catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException | SignatureException e) {
			throw new CertificateException(e);
		}
	}
}
