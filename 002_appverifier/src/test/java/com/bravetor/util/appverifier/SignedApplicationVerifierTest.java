/*
 * Checks SignedApplicationVerifier on a 100-byte zero application signed with rsa-signer. The
 * tests flip single bytes at offsets derived from the layout below and check when and how each
 * change surfaces. verify reads the header and certificate chain at once, but the signature result
 * is available only after the payload is fully read.
 */
package com.bravetor.util.appverifier;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

import com.bravetor.util.appverifier.util.DerFormatException;
import com.bravetor.util.appverifier.util.DerInputStreamHelper;

class SignedApplicationVerifierTest {

	/**
	 * An application of 100 bytes signed with rsa-signer begins A1 82 LL LL, 30 82 LL LL, the version 02 01 01, then
	 * the algorithm 30 0D 06 09 and the OID 2A 86 48 86 F7 0D 01 01 0B, and ends with its payload then the signature
	 * 03 82 01 01 00 and 256 bytes.
	 */
	private static final int VERSION_INDEX = 10;
	/**
	 * Header bytes run A1 82 LL LL (0-3), 30 82 LL LL (4-7), 02 01 01 (8-10), 30 0D 06 09 (11-14),
	 * then the 9-byte OID at 15-23, so its last byte 0B sits at index 23.
	 */
	private static final int OID_LAST_INDEX = 23;
	/**
	 * 5 signature header bytes plus 256 signature bytes is 261, so the byte 262 from the end is
	 * the last payload byte.
	 */
	private static final int FROM_END_TO_PAYLOAD_END = 262;

	private static byte[] signed() throws Exception {
		return TestKeys.sign("rsa-signer", new byte[100]);
	}

	private static SignedApplicationBinaryInputStream verify(byte[] signed) throws Exception {
		return TestKeys.verifierTrusting("ca").verify(new ByteArrayInputStream(signed));
	}

	@Test
	void signatureIsCheckedOnceThePayloadIsRead() throws Exception {
		byte[] signed = signed();
		SignedApplicationBinaryInputStream payload = verify(signed);
		payload.read();
		// One byte read is not the whole payload, so no signature result exists yet.
		assertThrows(IllegalStateException.class, payload::isVerified);

		signed[signed.length - FROM_END_TO_PAYLOAD_END] ^= 1;
		SignedApplicationBinaryInputStream changed = verify(signed);
		changed.readAllBytes();
		// The changed payload still yields a readable stream; the failure shows only in isVerified
		// after everything is read.
		assertThrows(InvalidSignatureException.class, changed::isVerified);
	}

	@Test
	void unsupportedVersionOrAlgorithmIsAFormatError() throws Exception {
		byte[] signed = signed();
		signed[VERSION_INDEX] = 2;
		assertThrows(InvalidApplicationFormatException.class, () -> verify(signed));

		byte[] otherAlgorithm = signed();
		otherAlgorithm[OID_LAST_INDEX] = 0x0C; // SHA384withRSA
		assertThrows(InvalidApplicationFormatException.class, () -> verify(otherAlgorithm));
	}

	@Test
	void untrustedChainIsAnIOException() throws Exception {
		byte[] signed = signed();
		// An untrusted chain fails inside verify itself, before any payload is returned.
		assertThrows(IOException.class,
				() -> TestKeys.verifierTrusting("other-ca").verify(new ByteArrayInputStream(signed)));
		SignedApplicationVerifier refusing = new SignedApplicationVerifier(
				(previousCert, cert, isLast, isAlreadyAuthorized) -> false);
		assertThrows(IOException.class, () -> refusing.verify(new ByteArrayInputStream(signed)));
	}

	@Test
	void innerSequenceWithShorterHeaderThanOuterLengthVerifies() throws Exception {
		// An RSA signature has a fixed length, so the inner length follows the application size.
		int size = 64000;
		// The first signing measures the inner length L for 64000 bytes, then the size grows by
		// 65533 - L. Inner content of 65533 plus its header 30 82 FF FD is 65537, too much for two
		// length octets. The outer A1 length therefore needs three length octets while the inner
		// one keeps two.
		size += 65533 - innerSequenceLength(TestKeys.sign("rsa-signer", new byte[size]));
		byte[] application = new byte[size];
		byte[] signed = TestKeys.sign("rsa-signer", application);
		assertEquals(65533, innerSequenceLength(signed));

		SignedApplicationBinaryInputStream payload = verify(signed);
		assertArrayEquals(application, payload.readAllBytes());
		assertTrue(payload.isVerified());
	}

	private static int innerSequenceLength(byte[] signed) throws IOException, DerFormatException {
		InputStream in = new ByteArrayInputStream(signed);
		// Skips the A1 tag and its length so that expectTag lands on the inner SEQUENCE and
		// returns its length.
		in.read();
		DerInputStreamHelper.readDERLength(in);
		return DerInputStreamHelper.expectTag(DerInputStreamHelper.TAG_SEQUENCE, in);
	}
}
