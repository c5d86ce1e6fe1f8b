/*
 * Reads the DER container produced by AppSigner.sign and checks it. parse unwraps the outer tag,
 * reads the inner sequence and takes out, by position, the signature algorithm, the X.509
 * certificate path, the full encoding of the install command and the signature bits. verify then
 * validates the chain and checks the signature over the command with the last certificate's key,
 * so parse must run first. The element positions and the OID mapping must stay in step with
 * AppSigner.sign.
 */
package com.bravetor.util.appsigner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import sun.security.util.DerInputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

/**
 * Contains the data of a signed application.
 */
class SignedApp {

	// ASN.1 indexes for signed application components
	private static final int ALGORITHM_IDX = 1;
	/**
	 * Positions in the inner sequence; index 0 holds the wrapping version integer, which parse
	 * does not read.
	 */
	private static final int CERT_PATH_IDX = 2;
	private static final int COMMAND_IDX = 3;
	private static final int SIGNATURE_IDX = 4;

	private final String signatureAlgorithm;
	private final List<X509Certificate> certPath;
	/**
	 * Complete encoding of the [0] install command, tag and length included, which is exactly the
	 * byte range AppSigner signed.
	 */
	private final byte[] signedCommand;
	private final byte[] signature;

	private SignedApp(String signatureAlgorithm, List<X509Certificate> certPath, byte[] signedCommand,
			byte[] signature) {
		this.signatureAlgorithm = signatureAlgorithm;
		this.certPath = certPath;
		this.signedCommand = signedCommand;
		this.signature = signature;
	}

	/**
	 * Parses a signed BraveTor application and returns a {@link SignedApp}.
	 *
	 * @param signedApplicationBinary the application to parse
	 * @return the signed app for the application
	 *
	 * @throws IOException on parse error
	 */
	static SignedApp parse(InputStream signedApplicationBinary) throws IOException, CertificateException, NoSuchAlgorithmException {
		// Persistent command stream tag
		DerValue persistentCommandStream = new DerInputStream(signedApplicationBinary.readAllBytes()).getDerValue();
		// Persistent command stream content
		DerValue[] derValues = new DerInputStream(persistentCommandStream.getDataBytes()).getSequence(0);

		// Algorithm identifier
		DerInputStream algSeq = new DerInputStream(derValues[ALGORITHM_IDX].getDataBytes());
		// The content of the algorithm sequence starts with the OID, and the OID alone decides the
		// signature algorithm.
		ObjectIdentifier oid = new ObjectIdentifier(algSeq);
		String signatureAlgorithm = signatureAlgorithmForOid(oid);
		// Optional parameters after the OID are consumed as a NULL when present and are not used
		// afterwards.
		if (algSeq.available() > 0) {
			algSeq.getNull(); // advance parameters data
		}

		// Certificate path
		CertificateFactory certificateFactory = CertificateFactory.getInstance(CryptoUtils.CERTIFICATE_TYPE_X509);
		// toByteArray keeps the sequence's own tag so getSequence can read it back, giving one
		// DerValue per certificate in root-to-signer order.
		DerValue[] certPathDer = new DerInputStream(derValues[CERT_PATH_IDX].toByteArray()).getSequence(0);
		List<X509Certificate> certPath = new ArrayList<>(certPathDer.length);
		for (DerValue certificate : certPathDer) {
			// Each certificate's full encoding goes to the factory; the cast holds because the
			// factory is of the X.509 type.
			ByteArrayInputStream certificateBytes = new ByteArrayInputStream(certificate.toByteArray());
			certPath.add((X509Certificate) certificateFactory.generateCertificate(certificateBytes));
		}

		// Signed command
		byte[] signedCommand = derValues[COMMAND_IDX].toByteArray();

		// Signature
		byte[] signature = derValues[SIGNATURE_IDX].getBitString();

		// signedCommand uses toByteArray rather than getDataBytes so the tag and length stay in
		// the checked bytes, matching command.toByteArray() in AppSigner.sign; the signature is
		// the content of the bit string.
		return new SignedApp(signatureAlgorithm, certPath, signedCommand, signature);
	}

	/**
	 * Verifies the signature of the signed BraveTor application.
	 *
	 * @throws GeneralSecurityException if the signature is not valid
	 */
	void verify() throws GeneralSecurityException {
		// Cert path
		CryptoUtils.validate(new ArrayList<>(certPath));

		// Signature
		X509Certificate signerCert = certPath.get(certPath.size() - 1);
		// The path runs from root to signer, so the last entry is the signing certificate. The
		// chain was validated above through a new ArrayList because validate takes
		// List<Certificate> and a List<X509Certificate> cannot be passed to it directly.
		PublicKey signerPublicKey = signerCert.getPublicKey();
		boolean signatureOK = CryptoUtils.validateSignature(signatureAlgorithm, signature, signedCommand, signerPublicKey);
		// A false result becomes a SignatureException, so verify returns normally only when both
		// the chain and the signature check.
		if (!signatureOK) {
			throw new SignatureException("Signature does not verify against the signer certificate");
		}
	}

	/**
	 * Reverse of the mapping in AppSigner.sign: the OID's dotted string is compared with the two
	 * supported OIDs, and any other OID throws NoSuchAlgorithmException, which parse passes on.
	 */
	static String signatureAlgorithmForOid(ObjectIdentifier oid) throws NoSuchAlgorithmException {
		String oidString = oid.toString();
		if (CryptoUtils.OID_SHA256_WITH_RSA.equals(oidString)) {
			return CryptoUtils.SIGNATURE_ALGORITHM_SHA256_WITH_RSA;
		} else if (CryptoUtils.OID_SHA256_WITH_ECDSA.equals(oidString)) {
			return CryptoUtils.SIGNATURE_ALGORITHM_SHA256_WITH_ECDSA;
		} else {
			throw new NoSuchAlgorithmException("Unsupported signature algorithm OID: " + oidString);
		}
	}
}
