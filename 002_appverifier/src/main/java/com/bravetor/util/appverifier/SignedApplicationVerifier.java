package com.bravetor.util.appverifier;

import static com.bravetor.util.appverifier.AppVerifierErrorMessages.APPVERIFIER_LOG_ENABLED;
import static com.bravetor.util.appverifier.AppVerifierErrorMessages.CATEGORY;
import static com.bravetor.util.appverifier.AppVerifierErrorMessages.CERTIFICATE_CHAIN_VERIFIED_NOT_AUTHORIZED;
import static com.bravetor.util.appverifier.AppVerifierErrorMessages.CERTIFICATE_TYPE_X509;
import static com.bravetor.util.appverifier.AppVerifierErrorMessages.INCONSISTENT_LENGTH;
import static com.bravetor.util.appverifier.AppVerifierErrorMessages.INVALID_APPLICATION_FORMAT;
import static com.bravetor.util.appverifier.AppVerifierErrorMessages.NO_TRUSTED_CERTIFICATES;
import static com.bravetor.util.appverifier.AppVerifierErrorMessages.UNSUPPORTED_SIGNATURE_ALGORITHM;
import static com.bravetor.util.appverifier.AppVerifierErrorMessages.UNSUPPORTED_SIGNED_APPLICATION_VERSION;
import static com.bravetor.util.appverifier.AppVerifierErrorMessages.getMessage;

import com.bravetor.util.appverifier.util.DerFormatException;
import com.bravetor.util.appverifier.util.DerInputStreamHelper;
import com.bravetor.util.appverifier.util.DerValueInputStream;

import ej.bon.Constants;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Verifies the header, the signature algorithm and the certificate chain of a signed application, and gives access
 * to its payload through a {@link SignedApplicationBinaryInputStream}.
 */
public class SignedApplicationVerifier {

	/**
	 * Standard algorithm names passed to Signature.getInstance.
	 */
	private static final String ALG_SHA_256_WITH_RSA = "SHA256withRSA";
	private static final String ALG_SHA_256_WITH_ECDSA = "SHA256withECDSA";

	/**
	 * SHA256withRSA OID.
	 */
	private static final String OID_SHA_256_WITH_RSA = "1.2.840.113549.1.1.11";

	/**
	 * SHA256withECDSA OID.
	 */
	private static final String OID_SHA_256_WITH_ECDSA = "1.2.840.10045.4.3.2";

	/**
	 * SHA256withRSA OID as hexadecimal encoded bytes.
	 */
	private static final String OID_HEX_SHA_256_WITH_RSA = "2a864886f70d01010b";

	/**
	 * Only accepted value of the version integer that follows the outer header.
	 */
	private static final int SIGNED_APPLICATION_VERSION = 1;

	private final CertificateChainValidator certificateChainValidator;

	private final Logger logger = Logger.getLogger(SignedApplicationVerifier.class.getName());

	public SignedApplicationVerifier(CertificateChainValidator certificateChainValidator) {
		this.certificateChainValidator = certificateChainValidator;
	}

	/**
	 * Invokes a verification of the signature of a raw DER file.
	 *
	 * @param signedApplication
	 *            DER file containing the signed application. The file is consumed as it is processed. The caller is
	 *            responsible of supplying a stream with buffered IO to maintain DER verification performance.
	 *
	 * @return a wrapper object containing the InputStream of the application inside the DER.
	 *
	 * @throws IOException
	 *             if an IO error happens.
	 * @throws InvalidApplicationFormatException
	 *             if application content is not in the right format.
	 */
	public SignedApplicationBinaryInputStream verify(final InputStream signedApplication)
			throws IOException, InvalidApplicationFormatException {
		try {
			// The first byte is read raw as the outer tag. A SEQUENCE tag means the outer value is
			// itself the sequence, and no length cross-check is done.
			int tag = signedApplication.read();
			int length = DerInputStreamHelper.readDERLength(signedApplication);
			// A zero or negative length is rejected before any further parsing.
			if (length <= 0) {
				throw new InvalidApplicationFormatException(getMessage('S', CATEGORY,
						INCONSISTENT_LENGTH));
			}
			// The outer value must wrap a SEQUENCE whose length equals the outer length minus the
			// size of the SEQUENCE's own tag and length bytes, which follows the SEQUENCE's length.
			// For example, an outer length of 300 holds a SEQUENCE of length 296 (one tag byte plus
			// 0x82 and two length bytes).
			if (tag != DerInputStreamHelper.TAG_SEQUENCE) {
				int sequenceLength = DerInputStreamHelper.expectTag(DerInputStreamHelper.TAG_SEQUENCE, signedApplication);
				int expectedLength;
				if (sequenceLength <= 127) {
					expectedLength = length - 2;
				} else if (sequenceLength <= 255) {
					expectedLength = length - 3;
				} else if (sequenceLength <= 65535) {
					expectedLength = length - 4;
				} else if (sequenceLength <= 16777215) {
					expectedLength = length - 5;
				} else {
					expectedLength = length - 6;
				}

				if (sequenceLength != expectedLength) {
					throw new InvalidApplicationFormatException(getMessage('S', CATEGORY,
							INCONSISTENT_LENGTH,
							sequenceLength, expectedLength));
				}
			}
			// These steps follow the field order of the file: version, algorithm, certificate
			// path, then payload. Each step reads where the previous one stopped.
			checkVersion(signedApplication);
			Signature signature = algId(signedApplication);
			certPath(signature, signedApplication);
			return new SignedApplicationBinaryInputStream(signedApplication, signature);
		} catch (NoSuchAlgorithmException | InvalidKeyException | CertificateException | DerFormatException e) {
			throw new InvalidApplicationFormatException(
					getMessage('S', CATEGORY, INVALID_APPLICATION_FORMAT, e.getMessage()), e);
		}
	}

	private void checkVersion(InputStream signedApplication) throws IOException, DerFormatException {
		try {
			int version = DerInputStreamHelper.readInteger(signedApplication);

			if (SIGNED_APPLICATION_VERSION != version) {
				throw new InvalidApplicationFormatException(getMessage('S', CATEGORY,
						UNSUPPORTED_SIGNED_APPLICATION_VERSION, version, SIGNED_APPLICATION_VERSION));
			}
		} catch (EOFException e) {
			throw new InvalidApplicationFormatException(
					getMessage('S', CATEGORY, INVALID_APPLICATION_FORMAT, e.getMessage()), e);
		}
	}

	/**
	 * Reads the algorithm identifier. The RSA identifier is matched in both its dotted and hex
	 * forms, and its NULL parameter is required. An unknown identifier is reported with its value.
	 */
	private Signature algId(InputStream signedApplication)
			throws IOException, NoSuchAlgorithmException, DerFormatException {
		try {
			DerValueInputStream algorithmIdStream = new DerValueInputStream(signedApplication);
			String oid = DerInputStreamHelper.readOIDString(algorithmIdStream);
			switch (oid) {
			case OID_SHA_256_WITH_RSA:
			case OID_HEX_SHA_256_WITH_RSA:
				DerInputStreamHelper.readNull(algorithmIdStream);
				return Signature.getInstance(ALG_SHA_256_WITH_RSA);
			case OID_SHA_256_WITH_ECDSA:
				// For ECDSA the NULL parameter is optional and is read only if bytes remain in the
				// identifier.
				if (algorithmIdStream.remainingLength() > 0) {
					DerInputStreamHelper.readNull(algorithmIdStream);
				}
				return Signature.getInstance(ALG_SHA_256_WITH_ECDSA);
			default:
				break;
			}
			throw new InvalidApplicationFormatException(getMessage('S', CATEGORY,
					UNSUPPORTED_SIGNATURE_ALGORITHM, oid));
		} catch (EOFException e) {
			throw new InvalidApplicationFormatException(
					getMessage('S', CATEGORY, INVALID_APPLICATION_FORMAT, e.getMessage()), e);
		}
	}

	/**
	 * Parses at least one certificate. Each one is passed to the validator with its predecessor
	 * (null for the first) and the authorization carried over from the previous call. The key of
	 * the last certificate initialises the signature.
	 */
	private void certPath(Signature signature, InputStream signedApplication)
			throws IOException, CertificateException, InvalidKeyException, DerFormatException {
		DerValueInputStream certPathInputStream = new DerValueInputStream(signedApplication);
		X509Certificate previousCert = null;
		CertificateFactory certificateFactory = CertificateFactory.getInstance(CERTIFICATE_TYPE_X509);
		// One-based index, used only in the log message.
		int certPosition = 1;
		boolean isAuthorized = false;
		do {
			X509Certificate currentCert = (X509Certificate) certificateFactory.generateCertificate(certPathInputStream);

			try {
				// A certificate is the last one when no bytes of the certificate path remain after
				// it.
				boolean isLast = certPathInputStream.remainingLength() == 0;
				isAuthorized = this.certificateChainValidator.validateCertificate(previousCert, currentCert, isLast,
						isAuthorized);
			} catch (CertificateException e) {
				boolean loggable = Constants.getBoolean(APPVERIFIER_LOG_ENABLED)
						&& this.logger.isLoggable(Level.SEVERE);
				if (loggable) {
					this.logger.severe("Certificate in position " + certPosition + " of cert path is not trusted");
				}
				throw new IOException(getMessage('S', CATEGORY, NO_TRUSTED_CERTIFICATES, e.getMessage()), e);
			}

			certPosition++;
			previousCert = currentCert;
		} while (certPathInputStream.remainingLength() > 0);

		// This also covers validators that return false for the whole chain without throwing.
		if (!isAuthorized) {
			throw new IOException(getMessage('S', CATEGORY, CERTIFICATE_CHAIN_VERIFIED_NOT_AUTHORIZED));
		}
		// The signature is verified with the key of the last certificate of the chain
		signature.initVerify(previousCert.getPublicKey());
	}
}
