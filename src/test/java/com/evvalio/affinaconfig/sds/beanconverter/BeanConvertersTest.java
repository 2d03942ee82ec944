/*
 * Reads the sample bureau BATCH1 from its XML file into a bean with BatchBureauConverter, clears
 * the header id, and expects the converter to throw IllegalConstructionException instead of
 * writing the bean out to a byte stream.
 */
package com.evvalio.affinaconfig.sds.beanconverter;

import static org.junit.Assert.fail;

import com.evvalio.sds.configbeans.BatchBureauBean;
import com.evvalio.standardinfrastructure.configbeans.IllegalConstructionException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Test;

public class BeanConvertersTest {

	@Test
	public void beanBreakingTheXsdIsNotWritten() throws Exception {
		BatchBureauBean bean;
		try (InputStream in = new FileInputStream("config/sample/BatchBureau/SDS1/BATCH1.xml")) {
			bean = (BatchBureauBean) new BatchBureauConverter().constructBean(in, "BatchBureau");
		}
		bean.getHeader().setId(null);
		try {
			new BatchBureauConverter().constructObject(bean, new ByteArrayOutputStream());
			fail("a bureau without id was written");
		}
		catch (IllegalConstructionException expected) {
		}
	}
}
