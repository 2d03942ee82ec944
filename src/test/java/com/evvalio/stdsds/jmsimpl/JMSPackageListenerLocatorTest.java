package com.evvalio.stdsds.jmsimpl;

import static org.junit.Assert.assertTrue;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Test;

import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.DeliveryPackageHolder;
import com.evvalio.sds.ejb.ext.ClientLocatorSetup;
import com.evvalio.standardinfrastructure.multiissuer.Area;
import com.evvalio.standardinfrastructure.multiissuer.Scope;

/** With notification on, a cancelled package reaches the client's queue. */
public class JMSPackageListenerLocatorTest {
	private static final String BROKER = "vm://localhost?broker.persistent=false";

	@Test
	public void aCancelledPackageIsSentToTheClientQueue() throws Exception {
		System.setProperty("java.naming.provider.url", BROKER);
		System.setProperty("notifyDelivery", "true");
		System.setProperty("return_queue", "SDS.CLIENT");
		Connection connection = new ActiveMQConnectionFactory(BROKER).createConnection();
		connection.start();
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageConsumer client = session.createConsumer(session.createQueue("SDS.CLIENT"));
		new ClientLocatorSetup().containerStarted();

		DeliveryPackage pkg = new DeliveryPackage("DP-CANCEL-1", "CARD1", (short) 1, 3, 30, 0, false);
		pkg.setArea(new Area(new Scope("S1"), "A1"));
		pkg.setHolder(new DeliveryPackageHolder() {
			public String getHolderId() {
				return "ONLINE1:CARD1";
			}
		});
		pkg.cancel(null, false, 6, "user cancel");

		ObjectMessage message = (ObjectMessage) client.receive(5000);
		assertTrue(((String) message.getObject()).contains("DP-CANCEL-1"));
		connection.close();
	}
}
