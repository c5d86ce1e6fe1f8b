/*
 * Round trip between the two modules: seeded random bytes are signed as ec-signer and accepted by
 * AppSigner.verify. They are then streamed through a verifier trusting "ca", which must return the
 * same bytes and report them verified.
 */
package com.bravetor.util.appverifier;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Random;

import org.junit.jupiter.api.Test;

import com.bravetor.util.appsigner.AppSigner;

/**
 * Signs an application with the signer and reads it back through the verifier.
 */
class SignAndVerifyTest {

	@Test
	void signedApplicationIsReadBackAndVerified() throws Exception {
		byte[] application = new byte[5000];
		// The fixed seed gives the same 5000 bytes on every run.
		new Random(1).nextBytes(application);
		byte[] signed = TestKeys.sign("ec-signer", application);
		AppSigner.verify(new ByteArrayInputStream(signed));

		SignedApplicationBinaryInputStream payload = TestKeys.verifierTrusting("ca")
				.verify(new ByteArrayInputStream(signed));
		assertArrayEquals(application, payload.readAllBytes());
		assertTrue(payload.isVerified());
	}
}
