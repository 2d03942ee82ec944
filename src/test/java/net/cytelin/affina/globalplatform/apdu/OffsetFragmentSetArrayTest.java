/*
 * Captures what OffsetFragmentSetArray.main prints to standard output and compares it, trimmed,
 * with 24.
 */
package net.cytelin.affina.globalplatform.apdu;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** OffsetFragmentSetArray.main sums six whole-key lengths: (10+7)/8+2 = 4 each. */
public class OffsetFragmentSetArrayTest {
	@Test
	public void mainPrintsTheLengthSum() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			OffsetFragmentSetArray.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// trim removes surrounding whitespace such as a line end.
		assertEquals("24", printed.toString().trim());
	}
}
