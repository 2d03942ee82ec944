package com.evvalio.sdsextensions.cardoperation.multos4;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The self-test main (add verify = SELECT, encoded by the MULTOS translator) runs without a stack trace. */
public class MultosDefaultRecoveryOpFactoryTest {

	@Test
	public void mainPrintsNoStackTrace() {
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		// An empty stderr is the pass condition; any printed stack trace fails the test even if
		// main returns normally.
		System.setErr(new PrintStream(err, true));
		try {
			MultosDefaultRecoveryOpFactory.main(new String[0]);
		} finally {
			// Restored in finally so that a throwing main does not leave stderr redirected.
			System.setErr(stderr);
		}
		assertEquals("", err.toString());
	}
}
