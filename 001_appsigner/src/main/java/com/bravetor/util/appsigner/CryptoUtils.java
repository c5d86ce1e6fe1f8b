/*
 * Holds the algorithm names and OIDs shared by signing and parsing, plus thin wrappers over the
 * JCA Signature and Certificate APIs. validate runs both when an AppSigner is created and when a
 * parsed SignedApp is verified, sign serves AppSigner.sign, and validateSignature serves
 * SignedApp.verify. Each call creates its own Signature object, so nothing is kept between calls.
 */
package com.bravetor.util.appsigner;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.List;

/**
 * Utility method for cryptography.
 */
class CryptoUtils {

	static final String KEY_ALGORITHM_RSA = "RSA";
	static final String KEY_ALGORITHM_EC = "EC";
	static final String SIGNATURE_ALGORITHM_SHA256_WITH_RSA = "SHA256withRSA";
	static final String SIGNATURE_ALGORITHM_SHA256_WITH_ECDSA = "SHA256withECDSA";
	/**
	 * Each OID pairs with the signature algorithm name above it; AppSigner.sign maps name to OID
	 * and SignedApp.signatureAlgorithmForOid maps OID back to name.
	 */
	static final String OID_SHA256_WITH_RSA = "1.2.840.113549.1.1.11";
	static final String OID_SHA256_WITH_ECDSA = "1.2.840.10045.4.3.2";
	static final String CERTIFICATE_TYPE_X509 = "X.509";

	private CryptoUtils() {
		// Prevent instantiation
	}

	/**
	 * Validates that a certificate path is correctly signed.
	 *
	 * @param certPath the certificate path (from the CA to the end entity certificate)
	 *
	 * @throws InvalidKeyException if the certificate does not contain a valid key
	 * @throws NoSuchAlgorithmException if a cryptographic algorithm used in the certificates is not available
	 * @throws NoSuchProviderException if a cryptography algorithm provider is not available
	 * @throws SignatureException if signature fails
	 * @throws CertificateException if the certificate format is wrong
	 */
	static void validate(List<Certificate> certPath)
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException,
			CertificateException {
		// An empty path has no certificate to take a key from, so it is rejected before any index
		// is read.
		if (certPath.isEmpty()) {
			throw new CertificateException("Certificate path must not be empty");
		}

		// Walks from the signer back to the root, verifying each certificate with the public key
		// of the one before it. For a path of three, certificate 2 is checked with certificate 1's
		// key, then certificate 1 with certificate 0's key. A single-certificate path skips the
		// loop. Certificate.verify throws rather than returning false when a signature does not
		// match.
		for (int i = certPath.size() - 1; i > 0; i--) {
			PublicKey signerPubKey = certPath.get(i - 1).getPublicKey();
			certPath.get(i)
					.verify(signerPubKey);
		}

		// The root CA is self-signed.
		PublicKey caPubKey = certPath.get(0)
				.getPublicKey();
		// The first certificate has no issuer in the list, so it must verify with its own key.
		certPath.get(0)
				.verify(caPubKey);
	}

	/**
	 * Signs some data with the specified signing key.
	 *
	 * @param data the data to sign
	 * @param algorithm the signature algorithm to use
	 * @param signingKey the signing key
	 *
	 * @return the signature
	 *
	 * @throws NoSuchAlgorithmException if the signature algorithm is not available
	 * @throws InvalidKeyException if the signing key is invalid
	 * @throws SignatureException if signing fails
	 */
	static byte[] sign(byte[] data, String algorithm, PrivateKey signingKey)
			throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		// A new Signature object is made per call; initSign must come before update, and sign
		// produces the bytes over everything passed to update.
		Signature signature = Signature.getInstance(algorithm);
		signature.initSign(signingKey);
		signature.update(data);
		return signature.sign();
	}

	/**
	 * Verifies a signature with the specified public key.
	 *
	 * @param algorithm the signature algorithm to use
	 * @param signature the signature to verify
	 * @param signedData the data supposed to be signed
	 * @param publicKey the public key to verify the signature with
	 *
	 * @return {@code true} if the signature is valid, {@code false} otherwise
	 *
	 * @throws NoSuchAlgorithmException if the signature algorithm is not available
	 * @throws InvalidKeyException if the public key is invalid
	 * @throws SignatureException if verification fails
	 */
	static boolean validateSignature(String algorithm, byte[] signature, byte[] signedData, PublicKey publicKey)
			throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {

		Signature sig = Signature.getInstance(algorithm);
		sig.initVerify(publicKey);
		sig.update(signedData);
		// A well-formed but wrong signature returns false, while a malformed encoding can throw
		// SignatureException, so callers see both outcomes.
		return sig.verify(signature);
	}
}
