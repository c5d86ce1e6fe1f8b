/*
 * Command-line example that signs an application file from a key store and checks it with
 * AppSigner.verify. It then streams the signed file through a SignedApplicationVerifier and prints
 * the payload size and the verification result. Any exception ends the run with exit code 1; wrong
 * argument counts end it with exit code 2.
 */
package com.bravetor.util.example;

import com.bravetor.util.appsigner.AppSigner;
import com.bravetor.util.appverifier.DefaultCertificateChainValidator;
import com.bravetor.util.appverifier.SignedApplicationBinaryInputStream;
import com.bravetor.util.appverifier.SignedApplicationVerifier;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Signs an application with {@link AppSigner}, checks the signed file on the signing side, then reads it back through
 * a {@link SignedApplicationVerifier} that trusts the CAs of the resource named by
 * <code>appverifier.trustedCAs.path</code>.
 */
public class SignAndVerify {

	private SignAndVerify() {
	}

	/**
	 * Runs the example. An error ends the run with its message.
	 *
	 * @param args
	 *            the key store type, key store path, key store password, signing key alias, application path,
	 *            application identifier, application version, signed application path and, optionally, the signing
	 *            key password.
	 */
	public static void main(String[] args) {
		// Eight arguments are required; a ninth, the key password, is optional.
		if (args.length != 8 && args.length != 9) {
			System.err.println("Usage: SignAndVerify <keyStoreType> <keyStorePath> <keyStorePassword> <alias>"
					+ " <application> <appId> <appVersion> <signedApplication> [<keyPassword>]");
			System.exit(2);
		}
		try {
			AppSigner signer = AppSigner.fromKeyStoreFile(args[0], Path.of(args[1]), args[2], args[3],
					args.length > 8 ? args[8] : null);
			Path signedApplication = Path.of(args[7]);
			signer.sign(Path.of(args[4]), args[5], args[6], signedApplication);
			System.out.println("Signed " + signedApplication + ": " + Files.size(signedApplication) + " bytes");
			AppSigner.verify(signedApplication);
			System.out.println("Checked by AppSigner.verify");

			SignedApplicationVerifier verifier = new SignedApplicationVerifier(
					DefaultCertificateChainValidator.fromResource());
			try (InputStream in = new BufferedInputStream(Files.newInputStream(signedApplication));
					SignedApplicationBinaryInputStream payload = verifier.verify(in)) {
				// The payload must be read to its end before isVerified can report, so transferTo
				// drains it into a stream that discards the bytes.
				long size = payload.transferTo(OutputStream.nullOutputStream());
				System.out.println("Payload read back: " + size + " bytes");
				// isVerified can throw for a bad signature; the catch below turns that into an
				// error exit.
				System.out.println("Verified: " + payload.isVerified());
			}
		} catch (Exception e) {
			// An exception with no message prints "Error: null".
			System.err.println("Error: " + e.getMessage());
			System.exit(1);
		}
	}
}
