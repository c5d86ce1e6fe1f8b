package com.bravetor.util.appverifier;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * Validates the application certificate chain.
 */
public interface CertificateChainValidator {

	/**
	 * Validates a certificate against the previous certificate of the chain where it is included.
	 * <p>
	 * The first certificate of the certificate chain has {@code null} as {@code previousCert} argument. It can be
	 * verified against the root trusted CA certificate. This only needs to be applied once for each certificate chain.
	 *
	 * @param previousCert
	 *            the certificate that has signed {@code cert}.
	 *
	 * @param cert
	 *            the current certificate.
	 *
	 * @param isLast
	 *            if the current certificate is the last one of the chain. When verifying multiple chains, the
	 *            implementation will need to return the final result upon encountering the end of the certificate
	 *            chain, instead of relying on an exception.
	 *
	 * @param isAlreadyAuthorized
	 *            whether an earlier certificate of the chain was verified by one of the trusted certificates. This
	 *            information can be used to decide whether to return an early authorization, rather than throwing an
	 *            exception upon encountering an untrusted certificate.
	 *
	 * @return whether the certificate chain is trusted.
	 *
	 * @throws java.security.cert.CertificateException
	 *             for any security exception raised or when the certificate chain contains an untrusted certificate and
	 *             the implementation requires immediate certificate validation.
	 */
	boolean validateCertificate(Certificate previousCert, Certificate cert, boolean isLast, boolean isAlreadyAuthorized)
			throws CertificateException;
}
