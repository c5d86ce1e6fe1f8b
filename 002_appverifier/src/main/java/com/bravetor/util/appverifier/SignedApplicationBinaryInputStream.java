/*
 * Serves the payload of a signed application whose header, algorithm and certificate chain were
 * already read, and checks its trailing signature. The constructor consumes the metadata up to the
 * payload octet string header. After that, bytes read through content are fed to the Signature by
 * the onDataRead callbacks. When that value ends, onStreamEnd reads the signature bit string from
 * the underlying stream and verifies it, recording success or an InvalidSignatureException.
 * isVerified can only be called once the payload has been fully read.
 */
package com.bravetor.util.appverifier;

import static com.bravetor.util.appverifier.AppVerifierErrorMessages.CATEGORY;
import static com.bravetor.util.appverifier.AppVerifierErrorMessages.INVALID_APPLICATION_FORMAT;
import static com.bravetor.util.appverifier.AppVerifierErrorMessages.INVALID_SIGNATURE;
import static com.bravetor.util.appverifier.AppVerifierErrorMessages.SIGNATURE_VERIFICATION_FAILED;
import static com.bravetor.util.appverifier.AppVerifierErrorMessages.UNSUPPORTED_INSTALL_VERSION;
import static com.bravetor.util.appverifier.AppVerifierErrorMessages.getMessage;

import com.bravetor.util.appverifier.util.DerFormatException;
import com.bravetor.util.appverifier.util.DerInputStreamHelper;
import com.bravetor.util.appverifier.util.DerValueInputStream;

import ej.annotation.Nullable;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.Signature;
import java.security.SignatureException;

/**
 * An <code>InputStream</code> over the payload of a signed application.
 *
 * <p>
 * The signature is updated with the payload as it is read. Once the payload is fully consumed, the signature that
 * follows it is read and checked, and the result is available through {@link #isVerified()}.
 * </p>
 */
public class SignedApplicationBinaryInputStream extends InputStream {

	private static final int INSTALL_VERSION = 1;

	private final DerValueInputStream content;

	/**
	 * Set only after the trailing signature was read and checked, so verified and
	 * verificationFailure mean nothing until it is true.
	 */
	private boolean verificationDone;
	private boolean verified;

	@Nullable
	private InvalidSignatureException verificationFailure;

	SignedApplicationBinaryInputStream(final InputStream signedApplication, final Signature signature)
			throws IOException, DerFormatException {
		// The anonymous subclass routes payload reads into the signature and turns the end of the
		// value into verification, so callers just read the stream.
		this.content = new DerValueInputStream(signedApplication) {

			@Override
			protected void onStreamEnd() throws IOException {
				// The signature is read from the underlying stream, not from content, because it
				// follows the value that content covers.
				recordVerification(signature, signedApplication);
			}

			@Override
			protected void onDataRead(final byte[] data, int off, int len) {
				updateSignature(signature, data, off, len);
			}

			@Override
			protected void onDataRead(final byte b) {
				updateSignature(signature, b);
			}
		};
		positionOnPayload(this.content);
	}

	/**
	 * Before verification it throws IllegalStateException. Afterwards it rethrows the stored
	 * failure on every call. Otherwise verified is always true, so this method never returns
	 * false.
	 */
	public boolean isVerified() throws InvalidSignatureException {
		if (!verificationDone) {
			throw new IllegalStateException(
					"The signed application stream must be fully consumed before checking the signature.");
		}
		InvalidSignatureException failure = verificationFailure;
		if (failure != null) {
			throw failure;
		}
		return verified;
	}

	@Override
	public int read() throws IOException {
		return content.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return content.read(b, off, len);
	}

	@Override
	public long skip(long n) throws IOException {
		return content.skip(n);
	}

	@Override
	public int available() throws IOException {
		return content.available();
	}

	@Override
	public void close() throws IOException {
		this.content.close();
	}

	private void updateSignature(final Signature signature, final byte[] data, int off, int len) {
		try {
			signature.update(data, off, len);
		} catch (SignatureException e) {
			// Signature.update fails only when the object is not initialized for verification; the
			// error is rethrown unchecked because the onDataRead overrides declare no checked
			// exceptions.
			throw new IllegalStateException(e);
		}
	}

	private void updateSignature(final Signature signature, final byte b) {
		try {
			signature.update(b);
		} catch (SignatureException e) {
			throw new IllegalStateException(e);
		}
	}

	private void recordVerification(Signature signature, InputStream signedApplication) throws IOException {
		try {
			byte[] signatureBytes = DerInputStreamHelper.readBitString(signedApplication);
			verifySignature(signature, signatureBytes);
			this.verificationDone = true;
		} catch (DerFormatException | EOFException e) {
			// A malformed or truncated signature leaves verificationDone false, so a later
			// isVerified call throws IllegalStateException instead of reporting a result.
			throw new InvalidApplicationFormatException(
					getMessage('S', CATEGORY, INVALID_APPLICATION_FORMAT));
		}
	}

	/**
	 * A false verify result and a SignatureException are both stored rather than thrown, so
	 * reading completes normally and the outcome surfaces through isVerified.
	 */
	private void verifySignature(final Signature signature, final byte[] signatureBytes) {
		try {
			if (signature.verify(signatureBytes)) {
				this.verified = true;
			} else {
				this.verificationFailure = new InvalidSignatureException(
						getMessage('S', CATEGORY, INVALID_SIGNATURE));
			}
		} catch (SignatureException e) {
			this.verificationFailure = new InvalidSignatureException(
					getMessage('S', CATEGORY, SIGNATURE_VERIFICATION_FAILED, e.getMessage()),
					e);
		}
	}

	/**
	 * The stream is left just past the header of the payload octet string.
	 */
	private static void positionOnPayload(DerValueInputStream content) throws IOException, DerFormatException {
		// Metadata sequence
		DerInputStreamHelper.expectTag(DerInputStreamHelper.TAG_SEQUENCE, content);

		// Version
		int installVersion = DerInputStreamHelper.readInteger(content);
		// Only version 1 is accepted; for example, a value of 2 is reported with both the found 2
		// and the expected 1.
		if (installVersion != INSTALL_VERSION) {
			throw new InvalidApplicationFormatException(getMessage('S', CATEGORY,
					UNSUPPORTED_INSTALL_VERSION, installVersion, INSTALL_VERSION));
		}

		// Nested sequence of two UTF-8 strings, skipped
		DerInputStreamHelper.expectTag(DerInputStreamHelper.TAG_SEQUENCE, content);

		// Both strings are read only to move past them; their values are discarded.
		DerInputStreamHelper.readUTF8String(content);
		DerInputStreamHelper.readUTF8String(content);

		// Payload octet string
		DerInputStreamHelper.expectTag(DerInputStreamHelper.TAG_OCTET_STRING, content);
	}
}
