package com.bravetor.util.appverifier;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

import com.bravetor.util.appverifier.util.DerFormatException;
import com.bravetor.util.appverifier.util.DerInputStreamHelper;

class SignedApplicationVerifierTest {

	@Test
	void innerSequenceWithShorterHeaderThanOuterLengthVerifies() throws Exception {
		// An RSA signature has a fixed length, so the inner length follows the application size.
		int size = 64000;
		size += 65533 - innerSequenceLength(TestKeys.sign("rsa-signer", new byte[size]));
		byte[] application = new byte[size];
		byte[] signed = TestKeys.sign("rsa-signer", application);
		assertEquals(65533, innerSequenceLength(signed));

		SignedApplicationBinaryInputStream payload = TestKeys.verifierTrusting("ca")
				.verify(new ByteArrayInputStream(signed));
		assertArrayEquals(application, payload.readAllBytes());
		assertTrue(payload.isVerified());
	}

	private static int innerSequenceLength(byte[] signed) throws IOException, DerFormatException {
		InputStream in = new ByteArrayInputStream(signed);
		in.read();
		DerInputStreamHelper.readDERLength(in);
		return DerInputStreamHelper.expectTag(DerInputStreamHelper.TAG_SEQUENCE, in);
	}
}
