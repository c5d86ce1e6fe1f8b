package com.bravetor.util.appverifier.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class represents a DER encoded value. It is composed of a tag and the immediately following length byte.
 */
public class DerValueInputStream extends FilterInputStream {

	/**
	 * When value's length is unknown, maximum length is used.
	 */
	private int remainingBytes = Integer.MAX_VALUE;
	/**
	 * Field initializers run in textual order after super(in). remainingBytes must already be
	 * Integer.MAX_VALUE here, or this read() would return -1. Tag and length bytes pass through
	 * read() and the onDataRead hooks before any subclass field is set.
	 */
	private final int tag = read();
	private boolean streamEnded;

	/**
	 * Create and read the value {@code tag} and {@code length}.
	 *
	 * @param in
	 *            the input stream
	 *
	 * @throws DerFormatException
	 *             the length is malformed
	 * @throws IOException
	 *             if any I/O error occurs
	 */
	public DerValueInputStream(InputStream in) throws IOException, DerFormatException {
		super(in);

		// The count is overwritten only after the length octets are consumed, so from here on it
		// counts content bytes only.
		remainingBytes = DerInputStreamHelper.readDERLength(this);
	}

	/**
	 * Leaves the wrapped stream open, so the enclosing stream stays usable for the values that
	 * follow.
	 */
	@Override
	public void close() {
		// do nothing
	}

	/**
	 * Hook that executes code when the end of this stream is reached
	 *
	 * @throws IOException
	 *             when an I/O error occurs
	 */
	protected void onStreamEnd() throws IOException {
		// do nothing
	}

	/**
	 * Hook that executes code when data are read from this stream
	 *
	 * @param data
	 *            the read data
	 * @param off
	 *            the offset
	 * @param len
	 *            the length
	 */
	protected void onDataRead(byte[] data, int off, int len) {
		// do nothing
	}

	/**
	 * Hook that executes code when data are read from this stream
	 *
	 * @param data
	 *            the read data
	 */
	protected void onDataRead(byte data) {
		// do nothing
	}

	@Override
	public int available() throws IOException {
		// Never reports bytes past the end of this value.
		return Math.min(super.available(), remainingBytes);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		try {
			if (remainingBytes <= 0) {
				// will only occur at EOF
				return -1;
			}
			// Caps the request so a read never consumes bytes of the next value.
			len = Math.min(remainingBytes, len);
			int result = in.read(b, off, len);
			if (result != -1) {
				remainingBytes -= result;
				onDataRead(b, off, result);
			}
			return result;
		} finally {
			// Sits in finally so onStreamEnd fires once the count reaches zero, including on a
			// call that returns -1.
			if (remainingBytes <= 0) {
				checkStreamEnd();
			}
		}
	}

	@Override
	public int read() throws IOException {
		try {
			if (remainingBytes <= 0) {
				// will only occur at EOF
				return -1;
			}
			int ch = in.read();
			if (ch != -1) {
				remainingBytes--;
				onDataRead((byte) ch);
			}
			return ch;
		} finally {
			if (remainingBytes <= 0) {
				checkStreamEnd();
			}
		}
	}

	/**
	 * Call the hook {@link #onStreamEnd()} if and only if it has not been already called.
	 *
	 * @throws IOException
	 *             when an I/O error occurs
	 */
	protected void checkStreamEnd() throws IOException {
		if (!streamEnded) {
			streamEnded = true;
			onStreamEnd();
		}
	}

	@Override
	public long skip(long n) throws IOException {
		long skippedBytes = 0;
		// Skips one byte at a time through read(), so the hooks and the end check also see skipped
		// data.
		for (long i = 0; i < n; i++) {
			if (read() == -1) {
				break;
			}
			skippedBytes++;
		}
		return skippedBytes;
	}

	/**
	 * Get the number of bytes remaining to read for that DER value.
	 *
	 * @return the number of remaining bytes
	 */
	public int remainingLength() {
		return remainingBytes;
	}

	/**
	 * Get the tag associated to that DER value.
	 *
	 * @return the tag
	 */
	public int getTag() {
		return tag;
	}
}
