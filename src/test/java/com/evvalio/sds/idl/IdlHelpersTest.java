package com.evvalio.sds.idl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/** IDL values written through their helpers to an ORB stream read back equal. */
public class IdlHelpersTest {

	@Test
	public void cardIdAndDateReadBackEqual() {
		ORB orb = ORB.init(new String[0], null);
		OutputStream out = orb.create_output_stream();
		CardIdHelper.write(out, "CARD0001");
		DateHelper.write(out, 1765411200000L);
		// The input stream reads the same buffer, so values must be read back in the order they
		// were written.
		InputStream in = out.create_input_stream();
		assertEquals("CARD0001", CardIdHelper.read(in));
		assertEquals(1765411200000L, DateHelper.read(in));
		orb.destroy();
	}
}
