/*
 * Feeds a password on standard input to PasswordGenerator.main and checks the printed text: an
 * ENC( form that does not begin with the plain password, the decrypted value again, and the line
 * Same = true.
 */
package com.evvalio.sds.common;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

public class PasswordGeneratorTest {

	@Test
	public void passwordComesBackFromItsEncryptedForm() {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream("s3cret\n".getBytes()));
			System.setOut(new PrintStream(printed));
			PasswordGenerator.main(new String[0]);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		String text = printed.toString();
		assertTrue(text, text.contains("Encrypted = ENC("));
		assertTrue(text, !text.contains("Encrypted = ENC(s3cret"));
		assertTrue(text, text.contains("Back again = s3cret"));
		assertTrue(text, text.contains("Same = true"));
	}
}
