/*
 * Drives DPTool's console by replacing standard input with a scripted sequence of answers that
 * ends in quit, after SDSExample has submitted a package with one add operation. All tests share
 * one in-memory, non-persistent ActiveMQ broker and the properties set once in setUp. Each test
 * submits its own package id, DP1 to DP4, so no test depends on another's order. Results are read
 * from the log, from the client queue or from the stored package state.
 */
package com.evvalio.sds.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.example.SDSExample;
import com.evvalio.sds.example.SubmitTest;
import com.evvalio.standardinfrastructure.database.AffinaTOPLinkSessionManager;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.eclipse.persistence.sessions.UnitOfWork;
import org.junit.BeforeClass;
import org.junit.Test;

/** DPTool driven through its console: view, cancel and delete of submitted packages. */
public class DPToolTest {

	private static final String BROKER = "vm://localhost?broker.persistent=false";

	@BeforeClass
	public static void setUp() throws Exception {
		// Set before any submit, so the example and the tool reach the same vm broker.
		System.setProperty("java.naming.provider.url", BROKER);
		System.setProperty("notifyDelivery", "true");
		System.setProperty("return_queue", "SDS.CLIENT");
		// The online destination must exist before the first submit.
		SubmitTest.createOnlineDestination();
	}

	private static void run(String input) throws Exception {
		// DPTool reads its prompts from System.in, so each line answers one prompt in order; the
		// trailing quit ends main.
		System.setIn(new ByteArrayInputStream(input.getBytes()));
		DPTool.main(new String[0]);
	}

	private static void submit(String packageId) throws Exception {
		// Scope SDS1, AREA1, destination ONLINE1, the package id, a card id made by prefixing
		// CARD, then 3, add and A0000000031010, which the view test looks for in the output.
		SDSExample.main(new String[] {"submit", "SDS1", "AREA1", "ONLINE1", packageId, "CARD" + packageId, "3", "add", "A0000000031010"});
	}

	@Test
	public void viewPrintsThePackageAndItsOperations() throws Exception {
		submit("DP4");
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		// Tool output goes to the sds log4j logger, so an appender captures it; removing the
		// appender in finally keeps other tests from writing into this buffer.
		Logger.getLogger("sds").addAppender(appender);
		try {
			// Two views in one run: DP4 exists, while DP5 was never submitted and must produce the
			// not-found line.
			run("viewdp\nSDS1\nDP4\nviewdp\nSDS1\nDP5\nquit\n");
		} finally {
			Logger.getLogger("sds").removeAppender(appender);
		}
		String view = log.toString();
		assertTrue(view, view.contains("DeliveryPackage Details") && view.contains("DP4") && view.contains("A0000000031010"));
		assertTrue(view, view.contains("Could not find DP: Scope=SDS1, Id=DP5"));
	}

	@Test
	public void cancelOfAPendingPackageTellsTheClient() throws Exception {
		Connection connection = new ActiveMQConnectionFactory(BROKER).createConnection();
		connection.start();
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// The consumer on SDS.CLIENT is opened before the cancel, so the notice sent to the client
		// can be received below.
		MessageConsumer client = session.createConsumer(session.createQueue("SDS.CLIENT"));
		submit("DP1");

		// Two empty lines answer the prompts that come between the id and the reason.
		run("canceldp\nSDS1\nDP1\n\n\nno longer wanted\nquit\n");

		assertEquals(4, SubmitTest.locate("DP1").getState());
		// Waits up to 5 seconds; the message body is a string that must name DP1.
		ObjectMessage result = (ObjectMessage) client.receive(5000);
		assertTrue((String) result.getObject(), ((String) result.getObject()).contains("DP1"));
		connection.close();
	}

	@Test
	public void cancelOfADeliveringPackageIsRefused() throws Exception {
		submit("DP2");
		// Moving the package to delivering in its own committed unit means the cancel below meets
		// a delivering package.
		UnitOfWork uow = AffinaTOPLinkSessionManager.getSession().acquireUnitOfWork();
		((DeliveryPackage) uow.registerObject(SubmitTest.locate("DP2"))).setToDelivering();
		uow.commit();

		// Here the answers before the reason are N and 6; afterwards the state must still read 1.
		run("canceldp\nSDS1\nDP2\nN\n6\nno longer wanted\nquit\n");

		assertEquals(1, SubmitTest.locate("DP2").getState());
	}

	@Test
	public void deleteRemovesThePackage() throws Exception {
		submit("DP3");

		run("deletedp\nSDS1\nDP3\n\n\nno longer wanted\nquit\n");

		// locate returns null once the package has been removed.
		assertNull(SubmitTest.locate("DP3"));
	}
}
