package com.evvalio.affinaconfig.sds.beanconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvalio.sds.configbeans.BatchBureauBean;
import com.evvalio.sds.configbeans.DirectBureauBean;
import com.evvalio.sds.configbeans.OnLineCardDestinationBean;
import com.evvalio.standardinfrastructure.configbeans.ConfigBean;
import com.evvalio.standardinfrastructure.configbeans.IllegalConstructionException;
import com.evvalio.standardinfrastructure.configmechanisms.BeanConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class BeanConvertersTest {

	/** Reads the sample file into its bean, writes the bean back and expects the same file. */
	private static ConfigBean roundTrip(BeanConverter converter, String file, String classification) throws Exception {
		byte[] xml;
		try (InputStream in = BeanConvertersTest.class.getResourceAsStream(file)) {
			xml = in.readAllBytes();
		}
		ConfigBean bean = converter.constructBean(new ByteArrayInputStream(xml), classification);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		converter.constructObject(bean, out);
		assertEquals(new String(xml, StandardCharsets.UTF_8), out.toString("UTF-8"));
		return bean;
	}

	@Test
	public void batchBureauFileReadsIntoItsBeanAndBack() throws Exception {
		BatchBureauBean bean = (BatchBureauBean) roundTrip(new BatchBureauConverter(), "BatchBureau.xml", "BatchBureau");
		assertEquals("area1", bean.getHeader().getAreaName());
		assertEquals(50, bean.getMaxDeliveryPackagesPerFile());
		assertEquals(2, bean.getDestinationType());
		assertEquals("SecurityDataSet", bean.getSecurityDataSet().getClassification());
		assertEquals("bureauKeys", bean.getSecurityDataSet().getId());
	}

	@Test
	public void directBureauFileReadsIntoItsBeanAndBack() throws Exception {
		DirectBureauBean bean = (DirectBureauBean) roundTrip(new DirectBureauConverter(), "DirectBureau.xml", "DirectBureau");
		assertEquals(2, bean.getCommand());
		assertTrue(bean.getMessageDeliveryMode());
		assertEquals("issuer1", bean.getSecurityDataSet().getScopeName());
	}

	@Test
	public void onlineDestinationFileReadsIntoItsBeanAndBack() throws Exception {
		OnLineCardDestinationBean bean = (OnLineCardDestinationBean) roundTrip(new OnlineDestinationConverter(),
				"OnlineDestination.xml", "OnLineCardDestination");
		assertEquals("online1", bean.getId());
		assertEquals(1, bean.getDestinationType());
		assertEquals("config1", bean.getHeader().getConfiguration().getId());
	}

	@Test
	public void fileBreakingItsXsdIsRefused() throws Exception {
		try (InputStream in = getClass().getResourceAsStream("OnlineDestinationWithoutHeader.xml")) {
			new OnlineDestinationConverter().constructBean(in, "OnLineCardDestination");
			fail("a destination without header was read");
		}
		catch (IllegalConstructionException expected) {
		}
	}

	@Test
	public void beanBreakingTheXsdIsNotWritten() throws Exception {
		BatchBureauBean bean = (BatchBureauBean) roundTrip(new BatchBureauConverter(), "BatchBureau.xml", "BatchBureau");
		bean.getHeader().setId(null);
		try {
			new BatchBureauConverter().constructObject(bean, new ByteArrayOutputStream());
			fail("a bureau without id was written");
		}
		catch (IllegalConstructionException expected) {
		}
	}
}
