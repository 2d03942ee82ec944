/*
 * Tests direct-bureau delivery against an H2 file database and an in-VM queue SDS.BUREAU.
 * createBureaux opens the shared consumer, seeds SDS1/AREA1 with a security data set SDSET1
 * holding no keys, and creates DIRECT1 and DIRECT2. Both bureaus take one package per file in
 * message mode. Tests submit through SDSExample command lines, or create pending packages held by
 * a bureau and then run "deliver" with an engine looping until no step is ready. Results are read
 * back with locate, and bureauMessages drains the queue, so each test sees only the messages it
 * caused.
 */
package com.evvalio.sds.bureaudestination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.evvalio.sds.configbeans.DirectBureauBean;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.DeliveryPackageHelper;
import com.evvalio.sds.deliverypackage.exception.InvalidDeliveryPackageException;
import com.evvalio.sds.example.SDSExample;
import com.evvalio.standardinfrastructure.configbeans.VersionBean;
import com.evvalio.standardinfrastructure.configbeans.VersionHeaderBean;
import com.evvalio.standardinfrastructure.database.AffinaTOPLinkSessionManager;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowEngine;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowEngineBean;
import com.evvalio.standardinfrastructure.multiissuer.Area;
import com.evvalio.standardinfrastructure.multiissuer.Scope;
import com.evvalio.standardinfrastructure.security.SecurityDataSet;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.QueueConnection;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.eclipse.persistence.sessions.UnitOfWork;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Direct-bureau delivery: DIRECT1 in message delivery mode, DIRECT2 requires keys in the DP but its
 * security data set has none. The bureau messages are read from the in-VM broker.
 */
public class DirectBureauTest {

	private static MessageConsumer s_bureau;

	@BeforeClass
	public static void createBureaux() throws Exception {
		// H2 file database in a new temporary directory, opened in AUTO_SERVER mode.
		System.setProperty("sds.db.url", "jdbc:h2:file:" + Files.createTempDirectory("sds-db") + "/sds;AUTO_SERVER=TRUE");
		System.setProperty("java.naming.provider.url", "vm://localhost?broker.persistent=false");
		System.setProperty("ParkWorkflow", "true");
		System.setProperty("batchbureau.generatedp.onsubmit", "false");
		System.setProperty("sds.bureau.batch.builder.default", LineBatchBuilder.class.getName());
		System.setProperty("sds.bureau.notifier.class", "com.evvalio.stdsds.jmsimpl.bureaudelivery.JMSBureauNotifier");
		System.setProperty("sds.bureau.notifier.queue", "SDS.BUREAU");
		System.setProperty("sds.bureau.batch.keyname", "KEK1");
		System.setProperty("sds.bureau.batch.dispatcheradapter.default", "disk");
		QueueConnection connection = new ActiveMQConnectionFactory("vm://localhost?broker.persistent=false").createQueueConnection();
		connection.start();
		Session session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		s_bureau = session.createConsumer(session.createQueue("SDS.BUREAU"));

		UnitOfWork uow = AffinaTOPLinkSessionManager.getSession().acquireUnitOfWork();
		Scope scope = (Scope) uow.registerNewObject(new Scope("SDS1"));
		uow.registerNewObject(new Area(scope, "AREA1"));
		SecurityDataSet keys = new SecurityDataSet();
		set(keys, "m_scope", scope);
		set(keys, "m_id", "SDSET1");
		uow.registerNewObject(keys);
		uow.commit();
		// The bureaux are created in a second unit of work, after the scope, area and data set
		// that their beans refer to have been committed.
		uow = AffinaTOPLinkSessionManager.getSession().acquireUnitOfWork();
		DirectBureau.create(uow, bean("DIRECT1", false));
		DirectBureau.create(uow, bean("DIRECT2", true));
		uow.commit();
	}

	private static DirectBureauBean bean(String id, boolean keysRequired) {
		VersionHeaderBean header = new VersionHeaderBean();
		header.setId(id);
		header.setScopeName("SDS1");
		header.setAreaName("AREA1");
		DirectBureauBean bean = new DirectBureauBean();
		bean.setHeader(header);
		// One package per file, in message delivery mode; DIRECT3 overrides both values.
		bean.setMaxDeliveryPackagesPerFile(1);
		bean.setMessageDeliveryMode(true);
		bean.setKeysRequiredInDP(keysRequired);
		bean.setSecurityDataSet(new VersionBean("SecurityDataSet", "SDS1", "SDSET1", "0"));
		return bean;
	}

	private static void set(Object target, String field, Object value) throws Exception {
		// getDeclaredField searches only the runtime class itself, so a field declared in a
		// superclass gives NoSuchFieldException.
		Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	private static DeliveryPackage locate(String packageId) throws Exception {
		UnitOfWork uow = AffinaTOPLinkSessionManager.getSession().acquireUnitOfWork();
		// Returns null for an unknown package id, which the refusal test relies on.
		return DeliveryPackageHelper.locate(uow, packageId, Scope.locate(uow, "SDS1"));
	}

	/** @return the messages waiting for the bureau */
	private static List<Object> bureauMessages() throws Exception {
		List<Object> messages = new ArrayList<Object>();
		// Receives with a 1 s timeout until none arrives, so each call waits at least 1 s and
		// returns messages in arrival order.
		for (ObjectMessage m; (m = (ObjectMessage) s_bureau.receive(1000)) != null;)
			messages.add(m.getObject());
		return messages;
	}

	@Test
	public void submittedPackageIsSentAtOnce() throws Exception {
		SDSExample.main(new String[] {"submit", "SDS1", "AREA1", "DIRECT1", "DP1", "CARD1", "2", "add", "A0000000031010"});
		DeliveryPackage dp = locate("DP1");
		assertEquals(1, dp.getState());
		// The generated record is stored on the package as destination-specific data under
		// GENERATED_BATCH_RECORD_NAME.
		String record = (String) dp.getDestinationSpecificData(BureauDeliveryBatch.GENERATED_BATCH_RECORD_NAME).getValue();
		// Fields: scope, package, card, 2, the add operation, the fulfilment data, and an empty
		// last field, where the batch test's keyed bureau carries OP1.1.
		assertEquals("SDS1|DP1|CARD1|2|ADD:OP1:A0000000031010|TextualPlasticNumber=CARD1|", record);
		// The bureau receives exactly this record as its only message.
		assertEquals(List.of(record), bureauMessages());
	}

	@Test
	public void packageTheBuilderCannotBuildIsRefused() throws Exception {
		try {
			// DIRECT2 requires keys in the package, but SDSET1 holds none, so the submit throws.
			SDSExample.main(new String[] {"submit", "SDS1", "AREA1", "DIRECT2", "DP2", "CARD2", "2", "add", "A0000000031010"});
			fail("a package without the bureau's key was sent");
		} catch (InvalidDeliveryPackageException expected) {
		}
		// The refused package is not stored and nothing is sent to the bureau.
		assertNull(locate("DP2"));
		assertEquals(List.of(), bureauMessages());
	}

	@Test
	public void pendingPackagesAreDeliveredThroughTheWorkflowOneMessageEach() throws Exception {
		UnitOfWork uow = AffinaTOPLinkSessionManager.getSession().acquireUnitOfWork();
		Scope scope = Scope.locate(uow, "SDS1");
		DirectBureau bureau = (DirectBureau) BureauDestination.locate(uow, "SDS1", "DIRECT1");
		for (String id : new String[] {"DP3", "DP4"}) {
			DeliveryPackage dp = new DeliveryPackage(id, "CARD3", (short) 1, 2, 30, 0L, false);
			// The packages are created already held by DIRECT1, so the deliver command finds them
			// pending without a submit.
			dp.setHolder(bureau);
			DeliveryPackageHelper.create(dp, scope, Area.locate(uow, scope, "AREA1"), uow);
		}
		uow.commit();

		SDSExample.main(new String[] {"deliver", "SDS1", "DIRECT1"});
		WorkflowEngine engine = new WorkflowEngine(AffinaTOPLinkSessionManager.getSession(), WorkflowEngineBean.getServiceName());
		// Runs the engine until a round runs no step; this loop has no cap on rounds.
		while (engine.runReadySteps() > 0) {
		}
		assertEquals(1, locate("DP3").getState());
		assertEquals(1, locate("DP4").getState());
		// With one package per file in message mode, the two packages produce two messages.
		assertEquals(2, bureauMessages().size());
	}

	/**
	 * The timeout bounds the uncapped engine loop in this test.
	 */
	@Test(timeout = 60000)
	public void aBureauTakingTwoPackagesAFileGetsThemThroughTheWorkflow() throws Exception {
		UnitOfWork uow = AffinaTOPLinkSessionManager.getSession().acquireUnitOfWork();
		DirectBureauBean twoAFile = bean("DIRECT3", false);
		twoAFile.setMaxDeliveryPackagesPerFile(2);
		// Two packages per file and no message mode, so delivery writes a file into
		// sds.bureau.delivery.dir.
		twoAFile.setMessageDeliveryMode(false);
		DirectBureau.create(uow, twoAFile);
		uow.commit();
		uow = AffinaTOPLinkSessionManager.getSession().acquireUnitOfWork();
		Scope scope = Scope.locate(uow, "SDS1");
		DirectBureau bureau = (DirectBureau) BureauDestination.locate(uow, "SDS1", "DIRECT3");
		for (String id : new String[] {"DP5", "DP6"}) {
			DeliveryPackage dp = new DeliveryPackage(id, "CARD5", (short) 1, 2, 30, 0L, false);
			dp.setMessageStatus(DeliveryPackage.REQUEST_CATEGORY_TEST);
			dp.setRequestType(DeliveryPackage.REQUEST_TYPE_CREATE);
			dp.setHolder(bureau);
			DeliveryPackageHelper.create(dp, scope, Area.locate(uow, scope, "AREA1"), uow);
		}
		uow.commit();

		File delivery = Files.createTempDirectory("delivery").toFile();
		System.setProperty("sds.bureau.delivery.dir", delivery.getPath());
		SDSExample.main(new String[] {"deliver", "SDS1", "DIRECT3"});
		WorkflowEngine engine = new WorkflowEngine(AffinaTOPLinkSessionManager.getSession(), WorkflowEngineBean.getServiceName());
		while (engine.runReadySteps() > 0) {
		}
		File[] files = delivery.listFiles();
		assertEquals(1, files.length);
		List<String> records = Files.readAllLines(files[0].toPath());
		// Sorted before comparing, so the assertion does not depend on the order in which the two
		// records were written.
		Collections.sort(records);
		// These packages have no operations or fulfilment data, so their last three fields are
		// empty.
		assertEquals(List.of("SDS1|DP5|CARD5|2|||", "SDS1|DP6|CARD5|2|||"), records);
	}
}
