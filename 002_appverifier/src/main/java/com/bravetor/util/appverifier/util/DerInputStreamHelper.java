package com.bravetor.util.appverifier.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helper for DER encoded input stream. Entirely static.
 */
public class DerInputStreamHelper {

	/**
	 * DER allows only these two octets for a BOOLEAN; readBoolean rejects any other value.
	 */
	private static final int FALSE = 0;
	private static final int TRUE = 0xFF;

	/**
	 * The high bit of a length octet marks the long form; in OID content it also marks an octet
	 * that is followed by more octets of the same component.
	 */
	private static final int DER_LENGTH_LONG_FORM = 0x80;
	private static final int DER_LENGTH_SHORT_FORM_MAX_LEN = 127;

	/**
	 * Max suitable size for an integer is 4 bytes because it is a signed type whose size is 32 bits length.
	 */
	private static final int MAX_INTEGER_BYTES = 4;

	/**
	 * Max number of continuation bytes allowed for an OID component.
	 */
	private static final int MAX_OID_COMPONENT_BYTES = 4;

	/**
	 * The first OID octet packs the first two components as 40 * X + Y; a value of 80 or more
	 * always means X = 2.
	 */
	private static final int OID_FIRST_OCTET_BOUNDARY = 80;
	private static final int OID_FIRST_COMPONENT_MULTIPLIER = 40;
	private static final int OID_COMPONENT_BASE = 128;

	/**
	 * Size of the buffer used to read long values chunk by chunk.
	 */
	private static final int READ_CHUNK_SIZE = 1024;

	/**
	 * Represents a BOOLEAN.
	 */
	public static final byte TAG_BOOLEAN = 1;

	/**
	 * Represents an INTEGER.
	 */
	public static final byte TAG_INTEGER = 2;

	/**
	 * Represents a BIT STRING.
	 */
	public static final byte TAG_BIT_STRING = 3;

	/**
	 * Represents an OCTET STRING.
	 */
	public static final byte TAG_OCTET_STRING = 4;

	/**
	 * Represents a NULL.
	 */
	public static final byte TAG_NULL = 5;

	/**
	 * Represents an OBJECT IDENTIFIER.
	 */
	public static final byte TAG_OBJECT_ID = 6;

	/**
	 * Represents an ENUMERATED.
	 */
	public static final byte TAG_ENUMERATED = 10;

	/**
	 * Represents an UTF8String.
	 */
	public static final byte TAG_UTF8_STRING = 12;

	/**
	 * Represents an PrintableString.
	 */
	public static final byte TAG_PRINTABLE_STRING = 19;

	/**
	 * Represents an T61String.
	 */
	public static final byte TAG_T61_STRING = 20;

	/**
	 * Represents an IA5String.
	 */
	public static final byte TAG_IA5_STRING = 22;

	/**
	 * Represents an UTCTime.
	 */
	public static final byte TAG_UTC_TIME = 23;

	/**
	 * Represents an GeneralizedTime.
	 */
	public static final byte TAG_GENERALIZED_TIME = 24;

	/**
	 * Represents an GeneralString
	 */
	public static final byte TAG_GENERAL_STRING = 27;

	/**
	 * Represents an UniversalString
	 */
	public static final byte TAG_UNIVERSAL_STRING = 28;

	/**
	 * Represents an BMPString
	 */
	public static final byte TAG_BMP_STRING = 30;

	/**
	 * Represents a SEQUENCE.
	 */
	public static final byte TAG_SEQUENCE = (byte) 0x30;

	/**
	 * Represents a SEQUENCE OF.
	 */
	public static final byte TAG_SEQUENCE_OF = TAG_SEQUENCE;

	/**
	 * Represents a SET.
	 */
	public static final byte TAG_SET = (byte) 0x31;

	/**
	 * Represents a SET OF.
	 */
	public static final byte TAG_SET_OF = TAG_SET;

	/**
	 * Mask for context tagged types.
	 */
	public static final byte MASK_CONTEXT = (byte) 0x80;

	/**
	 * Mask for constructed types.
	 */
	public static final byte MASK_CONSTRUCTED = (byte) 0x20;

	private DerInputStreamHelper() {
	}

	/**
	 * Fully reads {@code len} bytes from the {@code InputStream is}.
	 *
	 * @param is
	 *            the input stream.
	 * @param dst
	 *            the destination byte array.
	 * @param off
	 *            offset at which to begin storing bytes.
	 * @param len
	 *            number of bytes to read.
	 *
	 * @throws IndexOutOfBoundsException
	 *             if len < 0.
	 * @throws EOFException
	 *             if enough bytes couldn't be read.
	 * @throws IOException
	 *             if an error occurred while reading bytes.
	 */
	public static void readFully(InputStream is, byte[] dst, int off, int len) throws IOException {
		// A negative len would otherwise skip the loop and return without reading anything.
		if (len < 0) {
			throw new IndexOutOfBoundsException();
		}
		int n = 0;
		while (n < len) {
			// read may store fewer bytes than asked, so keep reading until len bytes are stored.
			int count = is.read(dst, off + n, len - n);
			if (count < 0) {
				throw new EOFException();
			}
			n += count;
		}
	}

	private static byte[] readBytes(InputStream is, int length) throws IOException {
		// Small values get an array of exact size. Larger ones grow with the data actually read,
		// so a huge declared length ends in EOFException instead of allocating the whole array up
		// front.
		if (length <= READ_CHUNK_SIZE) {
			byte[] bytes = new byte[length];
			readFully(is, bytes, 0, length);
			return bytes;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(READ_CHUNK_SIZE);
		byte[] chunk = new byte[READ_CHUNK_SIZE];
		int remaining = length;
		while (remaining > 0) {
			int n = Math.min(remaining, READ_CHUNK_SIZE);
			readFully(is, chunk, 0, n);
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Get the integer encoded in the input stream. The stream is expected to be positioned on the integer tag.
	 *
	 * @param is
	 *            the Data input stream pointing on an integer.
	 *
	 * @return the integer.
	 *
	 * @throws DerFormatException
	 *             unexpected tag or integer format.
	 * @throws IOException
	 *             if an input/output error occurred.
	 * @throws EOFException
	 *             if end of file was reached.
	 */
	public static int readInteger(InputStream is) throws DerFormatException, IOException {
		int lenght = expectTag(TAG_INTEGER, is);

		// At most 4 content octets, so the value fits in an int.
		if (lenght > MAX_INTEGER_BYTES) {
			throw new DerFormatException("Integer size limit reached (must be less than " + (MAX_INTEGER_BYTES + 1) + ")");
		}

		int retval = 0;

		int b = is.read();
		if (b == -1) {
			throw new EOFException();
		}

		lenght--;

		// First see if the integer is leading with redundant 0x00's
		if (b == 0x00 && lenght > 0) {
			b = is.read();
			if (b == -1) {
				throw new EOFException();
			}

			if((byte) b > 0x00) {
				throw new DerFormatException("Invalid encoding: redundant leading 0s");
			}
			lenght--;
		} else {
			// Without a leading zero, the first octet carries the sign: 0xFF alone gives -1.
			b = (byte) b;
		}

		// The value is assembled big-endian: length 2 with octets 0x01 0x2C gives 0x012C = 300.
		retval = b;
		while (lenght > 0) {
			retval <<= 8;
			b = is.read();
			if (b == -1) {
				throw new EOFException();
			}
			lenght--;
			retval |= ((0xFF) & b);
		}

		return retval;
	}

	/**
	 * Get the UTF8 encoded string in the input stream. The stream is expected to be positioned on the UTF8String
	 * tag.
	 *
	 * @param is
	 *            the input stream pointing on a UTF8 encoded string.
	 *
	 * @return the UTF8 encoded string.
	 *
	 * @throws IOException
	 *             if an input/output error occurred.
	 * @throws DerFormatException
	 *             unexpected tag or length encoding.
	 * @throws EOFException
	 *             if end of file was reached.
	 */
	public static String readUTF8String(InputStream is) throws IOException, DerFormatException {
		int length = expectTag(TAG_UTF8_STRING, is);
		byte[] retval = readBytes(is, length);
		return new String(retval, "UTF-8");
	}

	/**
	 * Gets the loaded string. Check the tag to know what kind of string format it was encoded in.
	 *
	 * @param is
	 *            the Data input stream pointing on a ASN1 encoded string.
	 *
	 * @return the loaded string.
	 *
	 * @throws IOException
	 *             if an input/output error occurred.
	 * @throws DerFormatException
	 *             unexpected length encoding.
	 * @throws EOFException
	 *             if end of file was reached.
	 */
	public static String readString(InputStream is) throws IOException, DerFormatException {
		// The tag is read here instead of through expectTag because several string tags are
		// accepted.
		int t = is.read();

		if (t == -1) {
			throw new EOFException();
		}

		String format;
		switch (t) {
		case TAG_IA5_STRING: // same dealing for all US-ASCII encoded strings.
		case TAG_PRINTABLE_STRING:
		case TAG_GENERAL_STRING:
			format = "US-ASCII";
			break;
		case TAG_T61_STRING:
			format = "ISO-8859-1";
			break;
		case TAG_UTF8_STRING:
			format = "UTF-8";
			break;
		default:
			throw new DerFormatException("Not a supported String format: " + Integer.toHexString(t));
		}

		// The length follows the tag, and the content is decoded with the charset chosen by the
		// tag.
		int length = readDERLength(is);
		byte[] bytes = readBytes(is, length);
		return new String(bytes, format);
	}

	/**
	 * Gets the boolean value encoded in the input stream. The stream is expected to be positioned on the boolean tag.
	 *
	 * @param is
	 *            the Data input stream pointing on a boolean.
	 *
	 * @return the boolean value.
	 *
	 * @throws DerFormatException
	 *             unexpected tag or boolean format.
	 * @throws IOException
	 *             if an input/output error occurred.
	 * @throws EOFException
	 *             if end of file was reached.
	 */
	public static boolean readBoolean(InputStream is) throws DerFormatException, IOException {
		int length = expectTag(TAG_BOOLEAN, is);

		// A DER BOOLEAN has exactly one content octet.
		if (length != 1) {
			throw new DerFormatException("Integer size limit reached (must be 1 for boolean but is " + length + ")");
		}

		int value = is.read();
		if (value == -1) {
			throw new EOFException();
		}
		if (value == FALSE) {
			return false;
		} else if (value == TRUE) {
			return true;
		} else {
			throw new DerFormatException("Illegal boolean value: " + Integer.toHexString(value & 0xFF));
		}
	}

	/**
	 * Gets the string representation of the {@code OBJECT IDENTIFIER} encoded in the input stream. <br>
	 * The input stream position must be on the {@code OBJECT IDENTIFIER} tag.
	 *
	 * @param is
	 *            the data input stream pointing on an OID.
	 *
	 * @return the OID string ("#.#.#. . . .").
	 *
	 * @throws IOException
	 *             if an input/output error occurred.
	 * @throws DerFormatException
	 *             unexpected tag or length encoding.
	 * @throws EOFException
	 *             if end of file was reached.
	 */
	public static String readOIDString(InputStream is) throws IOException, DerFormatException {
		int length = expectTag(TAG_OBJECT_ID, is);

		// Get first two components, encoded in the first octet
		StringBuilder sb = new StringBuilder();
		int tmp = is.read();
		if (tmp == -1) {
			throw new EOFException();
		}

		int one, two;
		// Example: 0x2A = 42 gives 1.2; 0x88 = 136 is at least 80, so it gives 2.56.
		if (tmp < OID_FIRST_OCTET_BOUNDARY) {
			one = tmp / OID_FIRST_COMPONENT_MULTIPLIER;
			two = tmp % OID_FIRST_COMPONENT_MULTIPLIER;
		} else {
			one = OID_FIRST_OCTET_BOUNDARY / OID_FIRST_COMPONENT_MULTIPLIER;
			two = tmp - OID_FIRST_OCTET_BOUNDARY;
		}

		sb.append(one).append('.').append(two);

		length--;

		long val;
		// Each remaining component is base 128, with the high bit set on every octet but its last.
		while (length > 0) {
			tmp = is.read();
			if (tmp == -1) {
				throw new EOFException();
			}
			length--;

			int bytes = 0;
			val = 0;
			while ((tmp & DER_LENGTH_LONG_FORM) == DER_LENGTH_LONG_FORM) {
				// At most four flagged octets plus the final one is 35 bits, which fits in the
				// long val.
				if (bytes++ == MAX_OID_COMPONENT_BYTES) {
					throw new DerFormatException("OIDs with big integers are not supported");
				}
				tmp &= ~DER_LENGTH_LONG_FORM;

				// Mutibyte integer
				val = val * OID_COMPONENT_BASE | tmp;
				tmp = is.read();
				if (tmp == -1) {
					throw new EOFException();
				}
				length--;
			}
			// The low 7 bits of val * 128 are zero, so | acts as +. Example: 0x86 0x48 gives 6 *
			// 128 + 72 = 840.
			val = val * OID_COMPONENT_BASE | tmp;

			sb.append('.').append(val);
		}

		return sb.toString();
	}

	/**
	 * Reads a DER Null. The input stream position must be on the Null tag.
	 *
	 * @param is
	 *            the input stream that will be read from its current position.
	 *
	 * @throws IOException
	 *             on error
	 * @throws DerFormatException
	 *             unexpected tag or length encoding.
	 * @throws EOFException
	 *             if end of file was reached.
	 */
	public static void readNull(InputStream is) throws IOException, DerFormatException {
		int length = expectTag(TAG_NULL, is);

		if (length != 0) {
			throw new DerFormatException("Unexpected length for Null: " + Integer.toHexString(length));
		}
	}

	/**
	 * Reads a DER BIT STRING. The stream is expected to be positioned on the BIT STRING tag.
	 *
	 * @param is
	 *            the input stream pointing on a BIT STRING.
	 *
	 * @return the BIT STRING.
	 *
	 * @throws IOException
	 *             on error
	 * @throws DerFormatException
	 *             unexpected tag or length encoding.
	 * @throws EOFException
	 *             if end of file was reached.
	 */
	public static byte[] readBitString(InputStream is) throws IOException, DerFormatException {
		int len = expectTag(TAG_BIT_STRING, is);

		if (len == 0) {
			throw new DerFormatException("Invalid encoding: zero length bit string");
		}
		// The first content octet counts the unused low bits of the last byte, from 0 to 7, and is
		// 0 when no byte follows.
		int unusedBits = is.read();
		if (unusedBits < 0 || unusedBits > 7 || (len == 1 && unusedBits != 0)) {
			throw new DerFormatException("Invalid number of padding bits");
		}

		len--;
		byte[] bytes = readBytes(is, len);
		if (unusedBits != 0) {
			// Clears the unused bits: with 3 unused bits the mask keeps 0xF8.
			bytes[len - 1] &= 0xFF << unusedBits;
		}

		return bytes;
	}

	/**
	 * Reads a tag, checks that it is the expected one, then reads and returns the following length.
	 *
	 * @param expectedTag
	 *            expected tag.
	 * @param is
	 *            the input stream.
	 *
	 * @return the following length value.
	 *
	 * @throws IllegalArgumentException
	 *             if {@code expectedTag < 0x00}.
	 * @throws IOException
	 *             if an I/O error occurs.
	 * @throws DerFormatException
	 *             wrong tag or length encoding.
	 * @throws EOFException
	 *             if end of file is reached.
	 */
	public static int expectTag(byte expectedTag, InputStream is) throws IOException, DerFormatException {
		// Tags with the high bit set, such as context-class tags, are negative as a byte and
		// cannot be checked here.
		if (expectedTag < 0x00) {
			throw new IllegalArgumentException();
		}

		int t = is.read();
		if (t == -1) {
			throw new EOFException();
		}

		if (expectedTag != (byte) t) {
			throw new DerFormatException("Expecting tag 0x" + Integer.toHexString(expectedTag) + " but encountered tag 0x" + Integer.toHexString(t) + ".");
		}

		return readDERLength(is);
	}

	/**
	 * Reads a length encoded using the DER encoding.
	 *
	 * @param in
	 *            the DER encoded input stream.
	 *
	 * @return The length.
	 *
	 * @throws IOException
	 *             if an I/O error occurs.
	 * @throws DerFormatException
	 *             wrong length encoding.
	 * @throws EOFException
	 *             if end of file is reached.
	 */
	public static int readDERLength(InputStream in) throws IOException, DerFormatException {
		int len = in.read();
		if (len == -1) {
			throw new EOFException();
		}

		// Short form: the octet itself is the length, 0 to 127. Long form: the low 7 bits count
		// the length octets that follow; 0x80 alone gives a count of zero and is rejected.
		if ((len & DER_LENGTH_LONG_FORM) == DER_LENGTH_LONG_FORM) {
			int nbBytes = len & ~DER_LENGTH_LONG_FORM;
			len = readLongFormLength(in, nbBytes);
		}
		return len;
	}

	private static int readLongFormLength(InputStream in, int nbBytes) throws IOException, DerFormatException {
		if (nbBytes < 1 || nbBytes > MAX_INTEGER_BYTES) {
			throw new DerFormatException("Incorrect length encoding on " + Integer.toHexString(nbBytes) + " bytes.");
		}

		int len = 0;
		// Big-endian: 0x82 0x01 0x00 gives 256.
		for (int i = 0; i < nbBytes; i++) {
			len <<= 8;
			final int read = in.read();
			if (read == -1) {
				throw new EOFException();
			} else if (i == 0 && read == 0) {
				throw new DerFormatException("Incorrect length encoding. Unexpected zero");
			}

			len |= read;
		}

		if (len < 0) { // Occurs when a 4-byte length overflows the signed int range
			throw new DerFormatException("Incorrect negative length encoding.");
		}

		// Under DER, lengths up to 127 must use the short form.
		if (len <= DER_LENGTH_SHORT_FORM_MAX_LEN) {
			throw new DerFormatException("Incorrect length encoding. Must use short form");
		}

		return len;
	}
}
