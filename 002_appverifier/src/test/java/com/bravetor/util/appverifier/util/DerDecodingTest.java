/*
 * Feeds hand-built DER byte sequences to DerInputStreamHelper and DerValueInputStream. Each test
 * pairs accepted encodings with worked values against malformed ones, which must raise
 * DerFormatException. Truncated input must raise EOFException instead.
 */
package com.bravetor.util.appverifier.util;

import static com.bravetor.util.appverifier.util.DerInputStreamHelper.TAG_BMP_STRING;
import static com.bravetor.util.appverifier.util.DerInputStreamHelper.TAG_GENERAL_STRING;
import static com.bravetor.util.appverifier.util.DerInputStreamHelper.TAG_IA5_STRING;
import static com.bravetor.util.appverifier.util.DerInputStreamHelper.TAG_OCTET_STRING;
import static com.bravetor.util.appverifier.util.DerInputStreamHelper.TAG_PRINTABLE_STRING;
import static com.bravetor.util.appverifier.util.DerInputStreamHelper.TAG_T61_STRING;
import static com.bravetor.util.appverifier.util.DerInputStreamHelper.TAG_UTF8_STRING;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

/**
 * DerInputStreamHelper and DerValueInputStream on hand-made DER values.
 */
class DerDecodingTest {

	/**
	 * Taking ints lets values such as 0xFF be written without casts; the byte cast keeps the low
	 * eight bits.
	 */
	private static InputStream in(int... bytes) {
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			data[i] = (byte) bytes[i];
		}
		return new ByteArrayInputStream(data);
	}

	@Test
	void lengthsFollowDerRules() throws Exception {
		assertEquals(0x7F, DerInputStreamHelper.readDERLength(in(0x7F)));
		// 0x82 announces two length octets: 0x01 0x00 = 256.
		assertEquals(256, DerInputStreamHelper.readDERLength(in(0x82, 0x01, 0x00)));
		// A long form for a short length, a leading zero, no length octet, more than four length octets
		for (int[] length : new int[][] { { 0x81, 0x7F }, { 0x82, 0x00, 0x80 }, { 0x80 }, { 0x85, 1, 1, 1, 1, 1 } }) {
			assertThrows(DerFormatException.class, () -> DerInputStreamHelper.readDERLength(in(length)));
		}
		// Two length octets are announced but only one follows, so the error is a truncation, not
		// a format error.
		assertThrows(EOFException.class, () -> DerInputStreamHelper.readDERLength(in(0x82, 0x01)));
	}

	@Test
	void tagMustBeTheExpectedOne() throws Exception {
		// expectTag consumes the tag and returns the length after it, here 3.
		assertEquals(3, DerInputStreamHelper.expectTag(TAG_OCTET_STRING, in(0x04, 0x03)));
		assertThrows(DerFormatException.class, () -> DerInputStreamHelper.expectTag(TAG_OCTET_STRING, in(0x05, 0x00)));
		assertThrows(EOFException.class, () -> DerInputStreamHelper.expectTag(TAG_OCTET_STRING, in()));
	}

	@Test
	void readsIntegers() throws Exception {
		// 0x01 0x2C = 256 + 44 = 300.
		assertEquals(300, DerInputStreamHelper.readInteger(in(0x02, 0x02, 0x01, 0x2C)));
		// The first octet carries the sign, unless it is the zero that keeps a high bit positive
		assertEquals(-1, DerInputStreamHelper.readInteger(in(0x02, 0x01, 0xFF)));
		// FF 80 read as two's complement is -128.
		assertEquals(-128, DerInputStreamHelper.readInteger(in(0x02, 0x02, 0xFF, 0x80)));
		// The leading 00 keeps 0x80 from reading as negative: 00 80 00 = 0x8000 = 32768.
		assertEquals(0x8000, DerInputStreamHelper.readInteger(in(0x02, 0x03, 0x00, 0x80, 0x00)));
		// A redundant leading zero, more than four octets
		assertThrows(DerFormatException.class, () -> DerInputStreamHelper.readInteger(in(0x02, 0x04, 0, 1, 2, 3)));
		assertThrows(DerFormatException.class, () -> DerInputStreamHelper.readInteger(in(0x02, 0x05, 1, 2, 3, 4, 5)));
		assertThrows(EOFException.class, () -> DerInputStreamHelper.readInteger(in(0x02, 0x02, 0x01)));
	}

	@Test
	void readsBooleansAndNull() throws Exception {
		assertTrue(DerInputStreamHelper.readBoolean(in(0x01, 0x01, 0xFF)));
		assertFalse(DerInputStreamHelper.readBoolean(in(0x01, 0x01, 0x00)));
		// Only 0x00 and 0xFF are accepted as a boolean value, and only with length 1.
		assertThrows(DerFormatException.class, () -> DerInputStreamHelper.readBoolean(in(0x01, 0x01, 0x01)));
		assertThrows(DerFormatException.class, () -> DerInputStreamHelper.readBoolean(in(0x01, 0x02, 0xFF, 0xFF)));
		DerInputStreamHelper.readNull(in(0x05, 0x00));
		// NULL must have length 0.
		assertThrows(DerFormatException.class, () -> DerInputStreamHelper.readNull(in(0x05, 0x01, 0x00)));
	}

	@Test
	void readsOIDs() throws Exception {
		// 0x2A = 42 = 40 * 1 + 2 gives "1.2". 86 48 = 6 * 128 + 72 = 840. 86 F7 0D = 6 * 16384 +
		// 119 * 128 + 13 = 113549.
		assertEquals("1.2.840.113549.1.1.11", DerInputStreamHelper
				.readOIDString(in(0x06, 0x09, 0x2A, 0x86, 0x48, 0x86, 0xF7, 0x0D, 0x01, 0x01, 0x0B)));
		// 0x55 = 85 = 40 * 2 + 5 gives "2.5".
		assertEquals("2.5.4.3", DerInputStreamHelper.readOIDString(in(0x06, 0x03, 0x55, 0x04, 0x03)));
		// A component of more than five octets
		assertThrows(DerFormatException.class, () -> DerInputStreamHelper
				.readOIDString(in(0x06, 0x07, 0x2A, 0x81, 0x81, 0x81, 0x81, 0x81, 0x01)));
		// The length says 3 but only two content octets follow.
		assertThrows(EOFException.class, () -> DerInputStreamHelper.readOIDString(in(0x06, 0x03, 0x2A, 0x86)));
	}

	@Test
	void readsBitStrings() throws Exception {
		// Three unused bits are cleared
		assertArrayEquals(new byte[] { (byte) 0xAB, (byte) 0xC8 },
				DerInputStreamHelper.readBitString(in(0x03, 0x03, 0x03, 0xAB, 0xCF)));
		// Length 0 leaves no room for the unused-bit count octet.
		assertThrows(DerFormatException.class, () -> DerInputStreamHelper.readBitString(in(0x03, 0x00)));
		// An unused-bit count of 8 is refused; the accepted counts stop at 7.
		assertThrows(DerFormatException.class, () -> DerInputStreamHelper.readBitString(in(0x03, 0x02, 0x08, 0xFF)));
		// Unused bits with no octet to hold them
		assertThrows(DerFormatException.class, () -> DerInputStreamHelper.readBitString(in(0x03, 0x01, 0x03)));
	}

	@Test
	void readsStrings() throws Exception {
		assertEquals("hi", DerInputStreamHelper.readUTF8String(in(0x0C, 0x02, 'h', 'i')));
		for (int tag : new int[] { TAG_IA5_STRING, TAG_PRINTABLE_STRING, TAG_GENERAL_STRING }) {
			assertEquals("hi", DerInputStreamHelper.readString(in(tag, 0x02, 'h', 'i')));
		}
		// A T61 octet 0xE9 maps to U+00E9, the same character that the two UTF-8 octets C3 A9
		// decode to below.
		assertEquals("\u00e9", DerInputStreamHelper.readString(in(TAG_T61_STRING, 0x01, 0xE9)));
		assertEquals("\u00e9", DerInputStreamHelper.readString(in(TAG_UTF8_STRING, 0x02, 0xC3, 0xA9)));
		// BMPString is refused by readString with a format error.
		assertThrows(DerFormatException.class,
				() -> DerInputStreamHelper.readString(in(TAG_BMP_STRING, 0x02, 0x00, 0x41)));
	}

	@Test
	void readFullyNeedsEveryByte() throws Exception {
		byte[] bytes = new byte[3];
		DerInputStreamHelper.readFully(in(1, 2, 3), bytes, 0, 3);
		assertArrayEquals(new byte[] { 1, 2, 3 }, bytes);
		// Only two of the three requested bytes exist.
		assertThrows(EOFException.class, () -> DerInputStreamHelper.readFully(in(1, 2), bytes, 0, 3));
	}

	@Test
	void valueStreamStopsAtItsEndAndReportsItOnce() throws Exception {
		InputStream raw = in(0x04, 0x03, 1, 2, 3, 0x05, 0x00);
		int[] ends = new int[1];
		// The anonymous subclass counts onStreamEnd calls.
		DerValueInputStream value = new DerValueInputStream(raw) {
			@Override
			protected void onStreamEnd() {
				ends[0]++;
			}
		};
		assertEquals(0x04, value.getTag());
		assertArrayEquals(new byte[] { 1, 2, 3 }, value.readAllBytes());
		assertEquals(-1, value.read());
		// Reaching the end and then reading again still leaves one onStreamEnd call.
		assertEquals(1, ends[0]);
		// The value stream stops exactly after its three bytes, so the next tag 0x05 is still in
		// raw.
		assertEquals(0x05, raw.read());

		// The constructor reads the header, so a long-form length below 128 (0x81 0x05) is refused
		// at construction.
		assertThrows(DerFormatException.class, () -> new DerValueInputStream(in(0x04, 0x81, 0x05)));
	}
}
