package com.bravetor.util.appverifier;

import static com.bravetor.util.appverifier.AppVerifierErrorMessages.APPVERIFIER_LOG_ENABLED;
import static com.bravetor.util.appverifier.AppVerifierErrorMessages.APPVERIFIER_TRUSTED_CAS_PATH;
import static com.bravetor.util.appverifier.AppVerifierErrorMessages.CATEGORY;
import static com.bravetor.util.appverifier.AppVerifierErrorMessages.CERTIFICATE_TYPE_X509;
import static com.bravetor.util.appverifier.AppVerifierErrorMessages.NO_TRUSTED_CERTIFICATES;
import static com.bravetor.util.appverifier.AppVerifierErrorMessages.getMessage;

import ej.bon.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.x500.X500Principal;

/**
 * Verifies that the first certificate of the application chain is either one of the given trusted CAs (when
 * self-signed) or signed by one of them, and that each following certificate is signed by the previous one.
 */
public class DefaultCertificateChainValidator implements CertificateChainValidator {

	private final X509Certificate[] trustedCAs;
	private final Logger logger = Logger.getLogger(DefaultCertificateChainValidator.class.getName());

	/**
	 * Creates an instance for validating the given trusted certificates.
	 *
	 * @param trustedCAs
	 *            the trusted certificates. Must contain at least one certificate.
	 */
	public DefaultCertificateChainValidator(X509Certificate[] trustedCAs) {
		// The array is cloned, so later changes to the caller's array do not alter the trusted
		// set. The clone is shallow, so the certificates themselves are shared.
		this.trustedCAs = trustedCAs.clone();
	}

	/**
	 * Creates an instance that reads the trusted certificates from the resource defined by
	 * <code>appverifier.trustedCAs.path</code>.
	 *
	 * <p>
	 * The validator accepts DER files containing one to many certificates concatenated as in
	 * <code>cat ca1.pem ca2.pem ca3.pem > bundle.der</code>.
	 *
	 * @return the validator.
	 * @throws CertificateException
	 *             if the trusted certificates cannot be loaded or none is found.
	 */
	public static DefaultCertificateChainValidator fromResource() throws CertificateException {
		return new DefaultCertificateChainValidator(loadTrustedCertificates());
	}

	/**
	 * The trusted set is empty, so the inherited validateRoot always throws. A subclass using this
	 * constructor must override validateRoot.
	 */
	protected DefaultCertificateChainValidator() {
		this.trustedCAs = new X509Certificate[0];
	}

	@Override
	public boolean validateCertificate(Certificate previousCert, Certificate cert, boolean isLast,
			boolean isAlreadyAuthorized) throws CertificateException {
		if (!(cert instanceof X509Certificate)) {
			throw new CertificateException(new ClassCastException(cert.getClass().getName()));
		}
		X509Certificate x509cert = (X509Certificate) cert;
		X500Principal subject = x509cert.getSubjectX500Principal();
		// A certificate without a subject is checked against neither the trusted CAs nor the
		// previous certificate. The incoming authorization is returned unchanged.
		if (subject == null) {
			return isAlreadyAuthorized;
		}
		// Logging needs both the build constant and the FINER level. The result is computed once
		// per call.
		boolean loggable = Constants.getBoolean(APPVERIFIER_LOG_ENABLED) && this.logger.isLoggable(Level.FINER);
		if (loggable) {
			this.logger.finer("Validating certificate for " + subject);
		}

		// Only the first certificate is checked against the trusted CAs, and its result becomes
		// the authorization for the rest of the chain. Each later certificate keeps the incoming
		// value and must pass the issuer and signature checks or throw.
		if (previousCert == null) {
			isAlreadyAuthorized = validateRoot(x509cert);
		} else {
			if (loggable) {
				this.logger.finer("Checking against previous certificate");
			}
			verifyIssuer(previousCert);
			CryptoUtils.verifySignedBy(x509cert, previousCert.getPublicKey());
		}
		return isAlreadyAuthorized;
	}

	/**
	 * A self-signed certificate must match a trusted CA byte for byte. Any other certificate must
	 * be signed by the key of some trusted CA. Returns true or throws; it never returns false.
	 */
	protected boolean validateRoot(X509Certificate x509cert) throws CertificateException {
		boolean selfSigned = isSignedBy(x509cert, x509cert.getPublicKey());
		for (X509Certificate trustedCA : this.trustedCAs) {
			boolean isTrusted;
			if (selfSigned) {
				isTrusted = isSameCertificate(x509cert, trustedCA);
			} else {
				isTrusted = isSignedBy(x509cert, trustedCA.getPublicKey());
			}
			if (isTrusted) {
				return true;
			}
		}
		throw noTrustedCertificates();
	}

	protected static boolean isSignedBy(Certificate certificate, PublicKey publicKey) {
		return CryptoUtils.isSignedBy(certificate, publicKey);
	}

	/**
	 * getBasicConstraints returns -1 for a certificate that is not a CA, which is rejected. A
	 * missing key usage extension (null) is accepted. A key usage that is present but lacks
	 * keyCertSign is rejected.
	 */
	private static void verifyIssuer(Certificate issuer) throws CertificateException {
		if (!(issuer instanceof X509Certificate)) {
			throw new CertificateException(new ClassCastException(issuer.getClass().getName()));
		}
		X509Certificate x509Issuer = (X509Certificate) issuer;
		if (x509Issuer.getBasicConstraints() < 0) {
			throw noTrustedCertificates();
		}
		boolean[] keyUsage = x509Issuer.getKeyUsage();
		// Index 5 is keyCertSign
		if (keyUsage != null && (keyUsage.length <= 5 || !keyUsage[5])) {
			throw noTrustedCertificates();
		}
	}

	/**
	 * A resource that is not found (null stream) is reported as no trusted certificates. The
	 * stream is closed in every case, and I/O errors are wrapped in CertificateException.
	 */
	private static X509Certificate[] loadTrustedCertificates() throws CertificateException {
		try {
			String storageId = Constants.getString(APPVERIFIER_TRUSTED_CAS_PATH);
			try (InputStream trustedCAsStream = DefaultCertificateChainValidator.class.getResourceAsStream(storageId)) {
				if (trustedCAsStream == null) {
					throw noTrustedCertificates();
				}
				return loadTrustedCertificates(trustedCAsStream);
			}
		} catch (IOException e) {
			throw new CertificateException(e);
		}
	}

	/**
	 * Reads every certificate, back to back, up to the end of the stream. At least one certificate
	 * is required, otherwise it throws.
	 */
	static X509Certificate[] loadTrustedCertificates(InputStream trustedCAsStream) throws CertificateException {
		CertificateFactory certificateFactory = CertificateFactory.getInstance(CERTIFICATE_TYPE_X509);
		List<X509Certificate> certificates = new ArrayList<>();
		for (Certificate certificate : certificateFactory.generateCertificates(trustedCAsStream)) {
			certificates.add((X509Certificate) certificate);
		}
		if (certificates.isEmpty()) {
			throw noTrustedCertificates();
		}
		return certificates.toArray(new X509Certificate[certificates.size()]);
	}

	/**
	 * The full DER encodings are compared, so a certificate with the same subject or key but any
	 * other difference does not match.
	 */
	private static boolean isSameCertificate(X509Certificate certificate, X509Certificate trustedCertificate)
			throws CertificateException {
		return Arrays.equals(certificate.getEncoded(), trustedCertificate.getEncoded());
	}

	/**
	 * Returns the exception rather than throwing it, so callers write "throw". The message carries
	 * no argument.
	 */
	private static CertificateException noTrustedCertificates() {
		return new CertificateException(getMessage('S', CATEGORY, NO_TRUSTED_CERTIFICATES));
	}
}
