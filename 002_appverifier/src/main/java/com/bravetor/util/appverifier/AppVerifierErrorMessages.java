package com.bravetor.util.appverifier;

import ej.util.message.MessageBuilder;
import ej.util.message.basic.BasicMessageBuilder;

/**
 * Signature verifier message codes and property names.<br/>
 * Messages are built with {@link BasicMessageBuilder} under the {@link #CATEGORY} category.<br/>
 * Number of parameters is also documented here.
 */
public class AppVerifierErrorMessages {

	/**
	 * Boolean property enabling or disabling logging in signature verification.
	 */
	public static final String APPVERIFIER_LOG_ENABLED = "appverifier.logging.enabled";

	/**
	 * Property storing the resource path of the trusted CAs.
	 */
	public static final String APPVERIFIER_TRUSTED_CAS_PATH = "appverifier.trustedCAs.path";

	/*
	 * Exceptions.
	 */

	/**
	 * {@code 0} or {@code 1} parameter.<br/>
	 * Displayed when an invalid application format is detected.
	 */
	public static final int INVALID_APPLICATION_FORMAT = -2;

	/**
	 * {@code 2} parameters.<br/>
	 * Displayed when the signed application version is not supported by the signature verifier.
	 */
	public static final int UNSUPPORTED_SIGNED_APPLICATION_VERSION = -3;

	/**
	 * {@code 2} parameters.<br/>
	 * Displayed when the install version of the signed application is unsupported.
	 */
	public static final int UNSUPPORTED_INSTALL_VERSION = -4;

	/**
	 * {@code 1} parameter.<br/>
	 * Displayed when the signature algorithm used in the signed application is not supported.
	 */
	public static final int UNSUPPORTED_SIGNATURE_ALGORITHM = -5;

	/**
	 * {@code 0} or {@code 2} parameters.<br/>
	 * Displayed when an inconsistent length is detected.
	 */
	public static final int INCONSISTENT_LENGTH = -6;

	/**
	 * {@code 0} parameter.<br/>
	 * Displayed when the signature is invalid.
	 */
	public static final int INVALID_SIGNATURE = -7;

	/**
	 * {@code 0} or {@code 1} parameter.<br/>
	 * Displayed when the client certificates are invalid or using unknown CAs.
	 */
	public static final int NO_TRUSTED_CERTIFICATES = -8;

	/**
	 * {@code 1} parameter.<br/>
	 * Displayed when the signature verification fails with an error.
	 */
	public static final int SIGNATURE_VERIFICATION_FAILED = -9;

	/**
	 * {@code 0} parameter.<br/>
	 * Displayed when the certificate chain has been verified but is not authorized.
	 */
	public static final int CERTIFICATE_CHAIN_VERIFIED_NOT_AUTHORIZED = -10;

	/**
	 * Displayed when a public key is invalid.
	 */
	public static final int INVALID_PUBLIC_KEY = -11;

	/**
	 * Displayed when no certificate is found.
	 */
	public static final int NO_CERTIFICATE = -12;

	/**
	 * Category used to tag signature verifier messages.
	 */
	public static final String CATEGORY = "SIGNATURE_VERIFIER";

	/**
	 * Certificate type name passed to CertificateFactory, both for the trusted CA bundle and for
	 * the certificate path of an application.
	 */
	public static final String CERTIFICATE_TYPE_X509 = "X.509";

	/**
	 * One shared builder instance serves every message of the package.
	 */
	private static final MessageBuilder BUILDER = BasicMessageBuilder.INSTANCE;

	/**
	 * Holds only constants and a static helper, so it is never instantiated.
	 */
	private AppVerifierErrorMessages() {

	}

	/**
	 * Builds the text for a message id. Pass as many arguments as that id documents. Every caller
	 * in this package passes level 'S' and CATEGORY.
	 */
	public static String getMessage(final char level, String category, int id, Object... arguments) {
		return BUILDER.buildMessage(level, category, id, arguments);
	}
}
