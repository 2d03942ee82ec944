/*
 * Checks how a batch bureau's returns are processed. Class setup configures an H2 database, an
 * in-VM broker, LineBatchReturnInterpreter, a return directory whose files are removed after
 * processing, and a buffered package listener for client 1. It then imports the sample
 * configuration and puts DP1 to DP3 of bureau BATCH1 into batch B1 as delivering. Each test writes
 * a return file or builds a return message, and process turns it into a GenericBureauReturnRequest
 * with a workflow stub, commits and steps the engine. The test then checks the request state,
 * package states, stored results, provider errors and reject messages on SDS.BUREAU. Tests share
 * the database, so each works on different packages.
 */
package com.evvalio.sds.bureaudestination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvalio.affinaconfig.sds.SDSImport;
import com.evvalio.sds.cardoperation.SimpleAddOperation;
import com.evvalio.sds.deliverypackage.BufferedDeliveryPackageListener;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.DeliveryPackageHelper;
import com.evvalio.sds.deliverypackage.DeliveryPackageResult;
import com.evvalio.sds.deliverypackage.PackageListenerFactory;
import com.evvalio.sds.destination.Destination;
import com.evvalio.sds.destination.DestinationManager;
import com.evvalio.standardinfrastructure.database.AffinaTOPLinkSessionManager;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowEngine;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowEngineBean;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowServices;
import com.evvalio.standardinfrastructure.multiissuer.Area;
import com.evvalio.standardinfrastructure.multiissuer.Scope;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.eclipse.persistence.expressions.ExpressionBuilder;
import org.eclipse.persistence.sessions.DatabaseSession;
import org.eclipse.persistence.sessions.UnitOfWork;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A bureau's return file (from a directory) or return message, processed by the engine,
 * gives the packages of an earlier batch their results and sends rejects to the bureau's queue.
 */
public class BureauReturnTest {
	/**
	 * The naming provider uses the same in-VM URL, so rejects sent by the notifier reach this
	 * test's consumer.
	 */
	private static final String BROKER = "vm://localhost?broker.persistent=false";

	private static File s_returnDir;
	private static Connection s_jms;
	private static MessageConsumer s_bureauQueue;
	private static DatabaseSession s_session;
	private static WorkflowEngine s_engine;

	@BeforeClass
	public static void setUp() throws Exception {
		File dir = Files.createTempDirectory("sds-return").toFile();
		// The return directory sits inside the temporary directory, and sds.bureau.return.dir
		// points at it, so file names passed to process are resolved there.
		s_returnDir = new File(dir, "return");
		s_returnDir.mkdir();
		System.setProperty("sds.db.url", "jdbc:h2:file:" + dir + "/sds;AUTO_SERVER=TRUE");
		System.setProperty("java.naming.provider.url", BROKER);
		System.setProperty("batchbureau.generatedp.onsubmit", "false");
		System.setProperty("sds.bureau.notifier.class", "com.evvalio.stdsds.jmsimpl.bureaudelivery.JMSBureauNotifier");
		System.setProperty("sds.bureau.notifier.queue", "SDS.BUREAU");
		System.setProperty("sds.bureau.batch.returninterpreter.default", LineBatchReturnInterpreter.class.getName());
		System.setProperty("sds.bureau.batch.dispatcheradapter.default", "disk");
		System.setProperty("sds.bureau.return.dir", s_returnDir.getPath());
		// The file is deleted once processed; the first test asserts it is gone.
		System.setProperty("sds.bureaureturn.removefile", "true");
		// the results of the packages are kept in the database
		System.setProperty("notifyDelivery", "true");
		// Results are kept through a buffered listener registered for client 1, which result later
		// reads from the database.
		PackageListenerFactory.getInstance().registerListenerLocator((clientId, uow) -> new BufferedDeliveryPackageListener(clientId), (short) 1);

		s_jms = new ActiveMQConnectionFactory(BROKER).createConnection();
		s_jms.start();
		javax.jms.Session jms = s_jms.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
		s_bureauQueue = jms.createConsumer(jms.createQueue("SDS.BUREAU"));

		s_session = AffinaTOPLinkSessionManager.getSession();
		s_engine = new WorkflowEngine(s_session, WorkflowEngineBean.getServiceName());
		// importConfig must return 0; it creates the scope SDS1, the area AREA1 and the bureau
		// BATCH1 used below.
		assertEquals(0, SDSImport.importConfig("config/sample"));

		// the packages DP1..DP3 of the batch B1 of the sample's batch bureau BATCH1
		UnitOfWork uow = s_session.acquireUnitOfWork();
		Destination bureau = DestinationManager.locateDestination(uow, "SDS1", "BATCH1");
		Scope scope = Scope.locate(uow, "SDS1");
		for (int i = 1; i <= 3; i++) {
			DeliveryPackage dp = new DeliveryPackage("DP" + i, "CARD" + i, (short) 1, 2, 30, 0L, false);
			SimpleAddOperation add = new SimpleAddOperation();
			add.setId("OP1");
			add.setAID("A0000000031010");
			dp.addOperation(add);
			dp = DeliveryPackageHelper.create(dp, scope, Area.locate(uow, scope, "AREA1"), uow);
			bureau.submitPackage(dp, null, uow, 0);
			// The batch id and delivering state are set directly, so returns can match these
			// packages without running a delivery.
			dp.setBatchId("B1");
			dp.setToDelivering();
		}
		uow.commit();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		s_jms.close();
	}

	/** Creates the request as the return listener would and runs the engine until nothing is ready. */
	private static GenericBureauReturnRequest process(String fileName, String message) throws Exception {
		UnitOfWork uow = s_session.acquireUnitOfWork();
		WorkflowServices.setUnitOfWork(uow);
		// A null message means a file from the return directory; otherwise the message's UTF-8
		// bytes are processed under the given name.
		GenericBureauReturnRequest request = message == null
				? GenericBureauReturnRequest.create("BATCH", fileName, uow)
				: GenericBureauReturnRequest.create(null, fileName, message.getBytes("UTF-8"), uow);
		WorkflowEngineBean.createWorkflowStub(request, 100, null);
		uow.commit();
		WorkflowServices.setUnitOfWork(null);
		// At most 20 engine steps, stopping early once no step is ready.
		for (int i = 0; i < 20 && s_engine.runReadySteps() > 0; i++) {
		}
		// Refreshed so the state and counters set by the engine's commits are read back.
		return (GenericBureauReturnRequest) s_session.refreshObject(request);
	}

	private static String returnFile(String name, String... lines) throws Exception {
		// Lines are joined with \n, with no line break after the last one.
		Files.write(new File(s_returnDir, name).toPath(), String.join("\n", lines).getBytes("UTF-8"));
		return name;
	}

	private static DeliveryPackage pkg(String id) {
		return (DeliveryPackage) s_session.refreshObject(
				s_session.readObject(DeliveryPackage.class, new ExpressionBuilder().get("m_packageId").equal(id)));
	}

	private static DeliveryPackageResult result(String id) throws Exception {
		// Looks up the stored result of the package id in scope SDS1 for client 1.
		return DeliveryPackageResult.locate(s_session.acquireUnitOfWork(), id, "SDS1", (short) 1);
	}

	private static List<ProviderError> providerErrors(String attribute, Object owner) {
		return s_session.readAllObjects(ProviderError.class, new ExpressionBuilder().get(attribute).equal(owner));
	}

	private static String bureauMessage() throws Exception {
		return (String) ((ObjectMessage) s_bureauQueue.receive(5000)).getObject();
	}

	@Test
	public void passAndFailOfAnEarlierBatchGiveTheirResults() throws Exception {
		// A header line names the scope and bureau. A PASS record carries the chip id, name=value
		// production data joined by ';' and the operation ids; a FAIL record carries a code and a
		// message.
		String file = returnFile("return-1.txt", "BUREAU|SDS1|BATCH1",
				"SDS1|DP1|PASS|CHIP1|GP.CMKKeySetVersion=01;GP.IIN=4711|OP1",
				"SDS1|DP2|FAIL|-200|card damaged");

		GenericBureauReturnRequest request = process(file, null);

		// Both records count, and only the FAIL record counts as failed, yet the request as a
		// whole completes.
		assertEquals(BureauReturnRequestState.COMPLETE, request.getState());
		assertEquals(2, request.getCount());
		assertEquals(1, request.getRecordsFailed());
		assertFalse(new File(s_returnDir, file).exists());
		assertEquals(3, pkg("DP1").getState());
		DeliveryPackageResult pass = result("DP1");
		assertEquals(0, pass.getResultCode());
		// The chip field is stored as result data ChipId, and each production data pair is stored
		// under its own name.
		assertEquals("CHIP1", pass.getResultData("ChipId").getValue());
		assertEquals("4711", pass.getResultData("GP.IIN").getValue());
		assertTrue(pass.getOperationResult("OP1").isSuccessful());
		DeliveryPackageResult fail = result("DP2");
		// The failed package gets result code 1, not the bureau's -200; the record's text becomes
		// the message.
		assertEquals(1, fail.getResultCode());
		assertEquals("card damaged", fail.getMessage());
		// A package failure is a result, not an error of the request, so no provider error is
		// recorded.
		assertTrue(providerErrors("m_genericBureauReturnRequest", request).isEmpty());
	}

	@Test
	public void recordOfAnUnknownPackageIsARecordReject() throws Exception {
		GenericBureauReturnRequest request = process(returnFile("return-2.txt", "BUREAU|SDS1|BATCH1",
				"SDS1|NO-SUCH-DP|PASS|CHIP9||"), null);

		// A record for an unknown package does not stop the request: it completes, counts the
		// record as failed and sends a record reject.
		assertEquals(BureauReturnRequestState.COMPLETE, request.getState());
		assertEquals(1, request.getRecordsFailed());
		String reject = bureauMessage();
		assertTrue(reject, reject.contains("BureauReturnRejectRecord") && reject.contains("NO-SUCH-DP"));
		// the interface code that MessageBuilder maps the unknown package's error 200 to
		assertTrue(reject, reject.contains("<ErrorCode>-19170</ErrorCode>"));
		BureauReturnRequestDetail detail = (BureauReturnRequestDetail) s_session.readObject(BureauReturnRequestDetail.class,
				new ExpressionBuilder().get("m_bureauReturnConsignment").equal(request));
		// The record's detail is REJECTED_RECORD and owns a provider error of type 200.
		assertEquals(BureauReturnRequestDetailState.REJECTED_RECORD, detail.getState());
		assertEquals(200, providerErrors("m_bureauReturnRequestDetail", detail).get(0).getType());
	}

	@Test
	public void malformedFileEndsInErrorWithAConsignmentReject() throws Exception {
		GenericBureauReturnRequest request = process(returnFile("return-3.txt", "BUREAU|SDS1|BATCH1",
				"this is no record"), null);

		// A line that is no record cancels the whole request, records error 102 against it and
		// sends a file reject carrying -19060.
		assertEquals(BureauReturnRequestState.CANCELLED, request.getState());
		assertEquals(102, providerErrors("m_genericBureauReturnRequest", request).get(0).getType());
		String reject = bureauMessage();
		assertTrue(reject, reject.contains("BureauReturnRejectFile") && reject.contains("<ErrorCode>-19060</ErrorCode>"));
	}

	@Test
	public void returnMessageWithAPassUpdatesItsPackage() throws Exception {
		// The XML form names the bureau, the package through its tracking reference, and a Pass
		// with chip id, production data and operation results.
		GenericBureauReturnRequest request = process("message-1.xml", "<BureauReturnMessage>"
				+ "<Bureau><Scope>SDS1</Scope><Id>BATCH1</Id></Bureau>"
				+ "<TrackingReference><Scope>SDS1</Scope><Id>DP3</Id></TrackingReference>"
				+ "<CardPersonalisationDate>1700000000000</CardPersonalisationDate>"
				+ "<Pass><CardIdentifier>CHIP3</CardIdentifier>"
				+ "<ProductionData><Name>GP.CMKKeySetVersion</Name><Value>01</Value></ProductionData>"
				+ "<ProductionData><Name>GP.IIN</Name><Value>4711</Value></ProductionData>"
				+ "<OperationResults><OperationId>OP1</OperationId><AID>A0000000031010</AID></OperationResults>"
				+ "</Pass></BureauReturnMessage>");

		assertEquals(BureauReturnRequestState.COMPLETE, request.getState());
		assertEquals(3, pkg("DP3").getState());
		assertEquals("CHIP3", result("DP3").getResultData("ChipId").getValue());
		assertTrue(result("DP3").getOperationResult("OP1").isSuccessful());
	}

	@Test
	public void returnMessageForAPackageStoredTwiceIsKeptToBeProcessedAgain() throws Exception {
		// Two packages with the same id DP9 are created, submitted and set delivering, so the
		// message's tracking reference matches both.
		UnitOfWork uow = s_session.acquireUnitOfWork();
		Destination bureau = DestinationManager.locateDestination(uow, "SDS1", "BATCH1");
		Scope scope = Scope.locate(uow, "SDS1");
		for (int i = 0; i < 2; i++) {
			DeliveryPackage dp = (DeliveryPackage) uow.registerNewObject(new DeliveryPackage("DP9", "CARD9", (short) 1, 2, 30, 0L, false));
			dp.setArea(Area.locate(uow, scope, "AREA1"));
			bureau.submitPackage(dp, null, uow, 0);
			dp.setToDelivering();
		}
		uow.commit();

		GenericBureauReturnRequest request = process("message-9.xml", "<BureauReturnMessage>"
				+ "<Bureau><Scope>SDS1</Scope><Id>BATCH1</Id></Bureau>"
				+ "<TrackingReference><Scope>SDS1</Scope><Id>DP9</Id></TrackingReference>"
				+ "<CardPersonalisationDate>1700000000000</CardPersonalisationDate>"
				+ "<Fail><ErrorCode>-200</ErrorCode><Description>card damaged</Description></Fail></BureauReturnMessage>");

		// With two matches the request stays PROCESSING and keeps the message, so it can be
		// processed again.
		assertEquals(BureauReturnRequestState.PROCESSING, request.getState());
		assertTrue(request.getBureauReturnMessage().contains("DP9"));
	}
}
