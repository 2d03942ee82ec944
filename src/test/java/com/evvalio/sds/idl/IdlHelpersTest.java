package com.evvalio.sds.idl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/** The IDL structs written through their helpers to an ORB stream read back equal. */
public class IdlHelpersTest {

	@Test
	public void packageIdAndScopedIdReadBackEqual() {
		ORB orb = ORB.init(new String[0], null);
		OutputStream out = orb.create_output_stream();
		PackageIdHelper.write(out, new PackageId("S1", "DP1"));
		ScopedIdHelper.write(out, new ScopedId("S2", "CARD1"));
		InputStream in = out.create_input_stream();
		assertEquals(new PackageId("S1", "DP1"), PackageIdHelper.read(in));
		assertEquals(new ScopedId("S2", "CARD1"), ScopedIdHelper.read(in));
		orb.destroy();
	}
}
