/*
 * Runs the main methods of two recovery factories with standard error captured, and requires that
 * nothing was written there.
 */
package com.evvalio.sdsextensions.cardoperation.javacard;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The self-test mains of the JavaCard recovery factories run without a stack trace. */
public class JavaDefaultRecoveryOpFactoryTest {

	private static String errorOutputOf(Runnable main) {
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		// Autoflush makes each print reach the buffer at once; the old stream is put back in
		// finally even if main throws.
		System.setErr(new PrintStream(err, true));
		try {
			main.run();
		} finally {
			System.setErr(stderr);
		}
		return err.toString();
	}

	@Test
	public void java2_1MainPrintsNoStackTrace() {
		assertEquals("", errorOutputOf(() -> Java2_1DefaultRecoveryOpFactory.main(new String[0])));
	}

	@Test
	public void java2_05MainPrintsNoStackTrace() {
		assertEquals("", errorOutputOf(() -> Java2_05DefaultRecoveryOpFactory.main(new String[0])));
	}
}
