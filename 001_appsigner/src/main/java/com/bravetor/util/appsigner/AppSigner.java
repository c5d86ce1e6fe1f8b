/*
 * Builds a signed application container in DER form and checks one. An AppSigner is created either
 * directly or from a key store, and the constructor validates the certificate path, so every
 * instance holds a path whose signatures already chain from the first, self-signed certificate to
 * the last. sign reads the whole application into memory and wraps it, with its id and version, in
 * a context-tagged install command. It signs that command's full encoding with SHA-256 and the RSA
 * or EC key, then wraps the algorithm, certificate path, command and signature in an outer
 * persistent-command-stream tag. The static verify methods hand parsing and checking to SignedApp
 * and CryptoUtils.
 */
package com.bravetor.util.appsigner;

import ej.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.AlgorithmId;

/**
 * Signs BraveTor applications with an X.509 certificate.
 */
public class AppSigner {

	/**
	 * Written as the first integer of the signed sequence; SignedApp.parse never reads this
	 * element, so its indexes start at 1.
	 */
	private static final int WRAPPING_VERSION = 1;
	/**
	 * First integer inside the install command sequence, placed before the metadata and the
	 * binary.
	 */
	private static final int INSTALL_COMMAND_VERSION = 1;

	// ASN.1 constants
	private static final byte MASK_CONSTRUCTED = 0b0010_0000;
	/**
	 * These tag numbers are OR-ed with the context class and MASK_CONSTRUCTED in sign, giving
	 * context-specific constructed tag [0] for the command and [1] for the outer stream.
	 */
	private static final byte TAG_INSTALL_COMMAND = 0;
	private static final byte TAG_PERSISTENT_COMMAND_STREAM = 1;

	private final PrivateKey signingKey;
	/**
	 * Ordered from the self-signed certificate to the signer; the encoded path keeps this order,
	 * and SignedApp.verify takes the last entry as the signing certificate.
	 */
	private final List<Certificate> certPath;

	/**
	 * Creates a new AppSigner.
	 *
	 * @param signingKey the key to sign the application
	 * @param certPath the certificate path of the signing key (starting with the CA certificate and ending with the
	 *            signing certificate)
	 *
	 * @throws GeneralSecurityException if the provided certificate path is not valid
	 */
	public AppSigner(PrivateKey signingKey, List<Certificate> certPath) throws GeneralSecurityException {
		// Validation runs before any field is set, so a broken chain or an empty list throws and
		// no instance is created; the list is then copied so later changes to the caller's list do
		// not alter what is signed.
		CryptoUtils.validate(certPath);
		this.signingKey = signingKey;
		this.certPath = new ArrayList<>(certPath);
	}

	/**
	 * Creates a new AppSigner with the signing key from the keystore file, which includes the key store path and signing
	 * key password.
	 *
	 * @param keyStoreType the type of the key store (e.g. "JKS", "PKCS12")
	 * @param keyStorePath the path to the key store file
	 * @param keyStorePassword the key store password
	 * @param signingKeyAlias the alias of the signing key in the key store
	 * @param signingKeyPassword the password of the signing key, or {@code null} if the key password is the same as the
	 *            key store password
	 *
	 * @throws GeneralSecurityException if the key store cannot be loaded, or if the key for the given alias does not
	 *             exist, is not a private key, or the certificate chain is not found
	 * @throws IOException if the key store file cannot be loaded
	 *
	 */
	public static AppSigner fromKeyStoreFile(String keyStoreType, Path keyStorePath, String keyStorePassword,
			String signingKeyAlias, @Nullable String signingKeyPassword)
			throws GeneralSecurityException, IOException {

		char[] storePasswordChars = keyStorePassword.toCharArray();
		// When no key password is given, the store password is reused through a second array so
		// that both arrays can be cleared independently in the finally block.
		char[] keyPasswordChars = signingKeyPassword != null ? signingKeyPassword.toCharArray()
				: keyStorePassword.toCharArray();
		try {
			// Load the key store
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			try (InputStream keyStoreStream = Files.newInputStream(keyStorePath)) {
				keyStore.load(keyStoreStream, storePasswordChars);
			}

			// Get the certificate chain
			Certificate[] certificates = keyStore.getCertificateChain(signingKeyAlias);
			// getCertificateChain returns null when the alias is absent or is not a key entry;
			// both cases, like an empty chain, become a KeyStoreException.
			if (certificates == null || certificates.length == 0) {
				throw new KeyStoreException("Certificate chain not found for '" + signingKeyAlias + "' alias");
			}
			List<Certificate> certPath = new ArrayList<>(Arrays.asList(certificates));
			// The key store returns the certificate chain from the signer to the trust anchor at the end. The expected
			// order is from the trust anchor to the signer, so the list is reversed.
			Collections.reverse(certPath);

			// Get the signing key
			Key key = keyStore.getKey(signingKeyAlias, keyPasswordChars);
			// A null key or a key that is not private fails this test and gets the same exception
			// type.
			if (!(key instanceof PrivateKey)) {
				throw new KeyStoreException("Key associated with alias '" + signingKeyAlias + "' is not a private key");
			}
			PrivateKey signingKey = (PrivateKey) key;
			// The constructor validates the reversed chain; a chain whose signatures do not link
			// throws GeneralSecurityException from here.
			return new AppSigner(signingKey, certPath);
		} finally {
			// Clear the passwords from memory
			Arrays.fill(storePasswordChars, '\0');
			Arrays.fill(keyPasswordChars, '\0');
		}
	}

	/**
	 * Signs a BraveTor application with the certificate and signing key specified in {@link AppSigner} creation. The
	 * signed binary is created at {@code signedApplicationBinaryPath} path.
	 *
	 * @param applicationBinaryPath the path of the application to sign
	 * @param appId the application identifier
	 * @param appVersion the application version
	 * @param signedApplicationBinaryPath the path where to write the signed application
	 *
	 * @throws GeneralSecurityException on error during the signing
	 * @throws IOException if an I/O error occurs
	 */
	public void sign(Path applicationBinaryPath, String appId, String appVersion, Path signedApplicationBinaryPath)
			throws GeneralSecurityException, IOException {
		// The input is fully read and signed before the output file is opened, so a signing
		// failure never creates or truncates the destination file; resources close in reverse
		// order.
		try (InputStream applicationBinary = Files.newInputStream(applicationBinaryPath);
				InputStream signedApplicationBinary = sign(applicationBinary, appId, appVersion);
				OutputStream output = Files.newOutputStream(signedApplicationBinaryPath)) {
			signedApplicationBinary.transferTo(output);
		}
	}

	/**
	 * Signs a BraveTor application with the certificate and signing key specified in {@link AppSigner} creation. The
	 * signed binary is returned as an {@link InputStream}.
	 *
	 * @param applicationBinary the application to sign
	 * @param appId the application identifier
	 * @param appVersion the application version
	 * @return the signed application
	 *
	 * @throws GeneralSecurityException on error during the signing
	 * @throws IOException if an I/O error occurs
	 */
	public InputStream sign(InputStream applicationBinary, String appId, String appVersion)
			throws GeneralSecurityException, IOException {

		// Each DerOutputStream builds one nesting level; tmp is reused and must be reset between
		// uses so earlier content does not leak into the next value.
		try (DerOutputStream signedCommand = new DerOutputStream();
				DerOutputStream tmp = new DerOutputStream();
				DerOutputStream metadataSequence = new DerOutputStream();
				DerOutputStream commandSequence = new DerOutputStream();
				DerOutputStream commandStream = new DerOutputStream();
				DerOutputStream out = new DerOutputStream()) {

			// Layout built here: [1] { SEQUENCE { INTEGER version, AlgorithmId, SEQUENCE of
			// certificates, [0] { SEQUENCE { INTEGER, SEQUENCE { appId, appVersion }, OCTET STRING
			// binary } }, BIT STRING signature } }, and SignedApp.parse reads elements 1 to 4 of
			// the inner sequence by position.
			signedCommand.putInteger(WRAPPING_VERSION);

			// Signing algorithm identifier
			String keyAlgorithm = signingKey.getAlgorithm();
			ObjectIdentifier oid;
			String signatureAlgorithm;
			// The signature algorithm follows the key's algorithm name: an RSA key gives
			// SHA256withRSA and an EC key gives SHA256withECDSA. Any other key throws before the
			// application stream is read. SignedApp.signatureAlgorithmForOid holds the reverse
			// mapping and must match.
			if (CryptoUtils.KEY_ALGORITHM_RSA.equals(keyAlgorithm)) {
				oid = ObjectIdentifier.of(CryptoUtils.OID_SHA256_WITH_RSA);
				signatureAlgorithm = CryptoUtils.SIGNATURE_ALGORITHM_SHA256_WITH_RSA;
			} else if (CryptoUtils.KEY_ALGORITHM_EC.equals(keyAlgorithm)) {
				oid = ObjectIdentifier.of(CryptoUtils.OID_SHA256_WITH_ECDSA);
				signatureAlgorithm = CryptoUtils.SIGNATURE_ALGORITHM_SHA256_WITH_ECDSA;
			} else {
				throw new NoSuchAlgorithmException("Unsupported signing key algorithm: " + keyAlgorithm);
			}
			AlgorithmId algorithmId = new AlgorithmId(oid);
			// algorithmId.encode yields a complete AlgorithmId sequence; wrapping tmp's bytes in a
			// DerValue re-parses it, so it is written once instead of nested inside another
			// sequence.
			tmp.putDerValue(new DerValue(algorithmId.encode()));
			signedCommand.putDerValue(new DerValue(tmp.toByteArray()));
			// Without this reset the certificate sequence below would begin with the algorithm
			// identifier.
			tmp.reset();

			// Certificate path
			for (Certificate certificate : certPath) {
				tmp.putDerValue(new DerValue(certificate.getEncoded()));
			}
			signedCommand.putDerValue(new DerValue(DerValue.tag_Sequence, tmp.toByteArray()));

			// Command: install
			// metadata
			metadataSequence.putUTF8String(appId);
			metadataSequence.putUTF8String(appVersion);
			// Command content
			commandSequence.putInteger(INSTALL_COMMAND_VERSION);
			commandSequence.putDerValue(
					new DerValue(DerValue.tag_Sequence, metadataSequence.toByteArray()));
			// Application binary
			byte[] applicationBytes = applicationBinary.readAllBytes();
			commandSequence.putOctetString(applicationBytes);
			// Install command
			tmp.reset();
			tmp.putDerValue(new DerValue(DerValue.tag_Sequence, commandSequence.toByteArray()));
			// The context class flag OR-ed with MASK_CONSTRUCTED (0b0010_0000) and tag number 0
			// gives the context-specific constructed tag [0].
			byte commandTag = (byte) (DerValue.TAG_CONTEXT | MASK_CONSTRUCTED | TAG_INSTALL_COMMAND);
			DerValue command = new DerValue(commandTag, tmp.toByteArray());
			signedCommand.putDerValue(command);

			// Sign install command
			byte[] signature = CryptoUtils.sign(command.toByteArray(), signatureAlgorithm, signingKey);
			signedCommand.putBitString(signature);

			// Persistent command stream
			commandStream.putDerValue(new DerValue(DerValue.tag_Sequence, signedCommand.toByteArray()));
			byte persistentTag = (byte) (DerValue.TAG_CONTEXT | MASK_CONSTRUCTED | TAG_PERSISTENT_COMMAND_STREAM);
			out.putDerValue(new DerValue(persistentTag, commandStream.toByteArray()));

			// The bytes are copied out before the try block closes the DerOutputStreams, so the
			// returned stream does not depend on them.
			return new ByteArrayInputStream(out.toByteArray());
		}
	}

	/**
	 * Verifies the signature of a signed BraveTor application.
	 *
	 * @param signedApplicationBinaryPath the path of the signed application
	 *
	 * @throws GeneralSecurityException if the binary is not a signed application, or the signature is not valid
	 * @throws IOException if an I/O error occurs
	 */
	public static void verify(Path signedApplicationBinaryPath) throws GeneralSecurityException, IOException {
		try (InputStream signedApplicationBinary = Files.newInputStream(signedApplicationBinaryPath)) {
			// The caller's path is opened here and closed after the check; success is signalled
			// only by returning without an exception.
			verify(signedApplicationBinary);
		}
	}

	/**
	 * Verifies the signature of a signed BraveTor application.
	 *
	 * @param signedApplicationBinary the signed application
	 *
	 * @throws GeneralSecurityException if the binary is not a signed application, or the signature is not valid
	 * @throws IOException if an I/O error occurs
	 */
	public static void verify(InputStream signedApplicationBinary) throws GeneralSecurityException, IOException {
		// parse throws on malformed DER or an unsupported algorithm OID before verify checks the
		// chain and then the signature.
		SignedApp.parse(signedApplicationBinary).verify();
	}
}
