/*
 * Checked exception for a signature that fails to verify; the second constructor keeps the
 * underlying cause.
 */
package com.bravetor.util.appverifier;

/**
 * Thrown when the signature of a signed application does not verify.
 */
public class InvalidSignatureException extends Exception {

	private static final long serialVersionUID = 2826374926154377208L;

	public InvalidSignatureException(String message) {
		super(message);
	}

	public InvalidSignatureException(String message, Throwable cause) {
		super(message, cause);
	}

}
