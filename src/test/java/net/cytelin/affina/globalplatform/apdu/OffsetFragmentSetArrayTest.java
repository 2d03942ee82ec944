/*
 * Checks two lengths from OffsetFragmentSetArray: the sum that main prints, and the image length a
 * single data fragment gives.
 */
package net.cytelin.affina.globalplatform.apdu;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.evvalio.securecrypto.generickeyvalue.SCIFragOffsetData;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSet;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSetArray;
import com.evvalio.standardinfrastructure.security.EncryptedKey;

/** OffsetFragmentSetArray: main sums six whole-key lengths, (10+7)/8+2 = 4 each; a data fragment covers its data. */
public class OffsetFragmentSetArrayTest {
	@Test
	public void mainPrintsTheLengthSum() {
		// System.out is swapped to capture what main prints. It is restored in finally, so a
		// failing main cannot leave later tests writing into the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			OffsetFragmentSetArray.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("24", printed.toString().trim());
	}

	@Test
	public void aDataFragmentCoversItsDataPaddedToWholeBlocks() {
		SCIFragmentSetArray fragments = new SCIFragmentSetArray(new SCIFragmentSet(new EncryptedKey(new byte[16]),
				new SCIFragOffsetData(2, new byte[13], null, 0, 13)));
		// 13 data bytes at offset 2 are expected to give an image length of 16, the data rounded
		// up to whole blocks.
		assertEquals(16, new OffsetFragmentSetArray(0, 0, fragments).getImageLength());
	}
}
