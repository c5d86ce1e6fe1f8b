/*
 * Unchecked exception for input that lacks the signed application layout; being a
 * RuntimeException, callers need not declare it, and the constructors mirror RuntimeException's.
 */
package com.bravetor.util.appverifier;

/**
 * Thrown when the stream is not a signed application.
 */
public class InvalidApplicationFormatException extends RuntimeException {

	private static final long serialVersionUID = -7973696355329715949L;

	public InvalidApplicationFormatException() {
		super();
	}

	public InvalidApplicationFormatException(Throwable cause) {
		super(cause);
	}

	public InvalidApplicationFormatException(String message) {
		super(message);
	}

	public InvalidApplicationFormatException(String message, Throwable cause) {
		super(message, cause);
	}

}
