/*
 * Captures standard output and standard error while CardOperationFactory.main runs, then compares
 * the whole text with the expected lines, including the DestinationNotSupportedException message
 * and the final Test Done line.
 */
package com.evvalio.sds.destination;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The self-test main of the operation prototype registry runs to its end. */
public class CardOperationFactoryTest {

	@Test
	public void mainRunsToItsEnd() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		PrintStream stderr = System.err;
		// Both streams share one autoflushing buffer, so the lines keep the order in which they
		// were printed, whichever stream main writes to.
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(out, true));
		try {
			CardOperationFactory.main(new String[0]);
		} finally {
			System.setOut(stdout);
			System.setErr(stderr);
		}
		// The trailing empty element makes the last expected line end with a separator too.
		assertEquals(String.join(System.lineSeparator(),
				"Start CardOperationFactory Simple Test",
				"AID (should be null): null",
				"Add class name (should be SimpleAddOperation): com.evvalio.sds.cardoperation.SimpleAddOperation",
				"Exception: com.evvalio.sds.destination.exception.DestinationNotSupportedException: The Destination specified is not supported",
				"Test Done.", ""), out.toString());
	}
}
