/*
 * Runs packages end to end through a batch bureau. Class setup sets the system properties for an
 * H2 file database, an in-VM JMS broker, LineBatchBuilder, the line data object, the JMS notifier
 * and an embedded FTP server. It also creates scope S1, area A1 and the security data set KEYS1
 * holding KEK1. Each test calls submit to create a bureau and its packages, then deliver to
 * request delivery and step the engine, then checks the outcome, mostly through assertDelivered.
 * Tests share the database, the engine, the FTP home and one consumer on SDS.BUREAU, so each test
 * uses its own bureau id to keep its packages, batch file and alert apart.
 */
package com.evvalio.sds.bureaudestination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvalio.sds.cardoperation.BuildableImageLeaf;
import com.evvalio.sds.cardoperation.FragmentSet;
import com.evvalio.sds.cardoperation.KeyFragment;
import com.evvalio.sds.cardoperation.SimpleAddOperation;
import com.evvalio.sds.configbeans.BatchBureauBean;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.DeliveryPackageHelper;
import com.evvalio.sds.deliverypackage.DeliveryPackageState;
import com.evvalio.sds.deliverypackage.FulfilmentDataStore;
import com.evvalio.sds.deliverypackage.FulfilmentDataStoreElement;
import com.evvalio.sds.destination.Destination;
import com.evvalio.sds.destination.DestinationManager;
import com.evvalio.standardinfrastructure.configbeans.SecurityDataSetBean;
import com.evvalio.standardinfrastructure.configbeans.VersionBean;
import com.evvalio.standardinfrastructure.configbeans.VersionHeaderBean;
import com.evvalio.standardinfrastructure.database.AffinaTOPLinkSessionManager;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowEngine;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowEngineBean;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowServices;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowStub;
import com.evvalio.standardinfrastructure.multiissuer.Area;
import com.evvalio.standardinfrastructure.multiissuer.Scope;
import com.evvalio.standardinfrastructure.security.EncryptedKey;
import com.evvalio.standardinfrastructure.security.SecurityDataSet;

import java.io.File;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.ftpserver.FtpServer;
import org.eclipse.persistence.expressions.ExpressionBuilder;
import org.eclipse.persistence.queries.ReadAllQuery;
import org.eclipse.persistence.sessions.DatabaseSession;
import org.eclipse.persistence.sessions.UnitOfWork;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Packages submitted to a batch bureau are delivered through the engine as one batch
 * file on the bureau's FTP server, and the bureau gets a file alert on its queue.
 */
public class BatchBureauDeliveryTest {
	/**
	 * A non-persistent in-VM broker; the naming provider gets the same URL, so the notifier and
	 * this test's consumer meet on one broker.
	 */
	private static final String BROKER = "vm://localhost?broker.persistent=false";

	private static File s_ftpHome;
	private static FtpServer s_ftp;
	private static Connection s_jms;
	private static MessageConsumer s_bureauQueue;
	private static DatabaseSession s_session;
	private static WorkflowEngine s_engine;

	@BeforeClass
	public static void setUp() throws Exception {
		// A fresh temporary directory per run, so the H2 file database starts empty; AUTO_SERVER
		// lets several connections open the same file.
		File dir = Files.createTempDirectory("sds-batch").toFile();
		System.setProperty("sds.db.url", "jdbc:h2:file:" + dir + "/sds;AUTO_SERVER=TRUE");
		System.setProperty("java.naming.provider.url", BROKER);
		// Tests expect a failed dispatch to park the batch; the dispatch failure test switches
		// this off for its second bureau and restores it.
		System.setProperty("ParkWorkflow", "true");
		System.setProperty("batchbureau.generatedp.onsubmit", "false");
		// The default builder is LineBatchBuilder, so the batch file holds the pipe-separated
		// records that assertDelivered matches.
		System.setProperty("sds.bureau.batch.builder.default", LineBatchBuilder.class.getName());
		System.setProperty("sds.bureau.batch.dataobject.default", LineBureauDataObject.class.getName());
		System.setProperty("sds.bureau.notifier.class", "com.evvalio.stdsds.jmsimpl.bureaudelivery.JMSBureauNotifier");
		System.setProperty("sds.bureau.notifier.queue", "SDS.BUREAU");
		// LineBatchBuilder reads the key name from this property; if the bureau's security data
		// set has no such key its constructor throws BadKeyException, so this must match the key
		// put into KEYS1 below.
		System.setProperty("sds.bureau.batch.keyname", "KEK1");
		// Bureaux deliver over FTP unless their type names another adapter.
		System.setProperty("sds.bureau.batch.dispatcheradapter.default", "ftp");
		// bureau DISK is of the type LOCAL, whose batch files go to a directory
		System.setProperty("sds.bureau.types", "LOCAL");
		// Type LOCAL lists DISK1, whose bureau id is DISK, and that type's adapter is disk, so
		// only the bureau DISK writes to a directory instead of the FTP server.
		System.setProperty("sds.bureau.LOCAL", "DISK1");
		System.setProperty("sds.bureau.id.DISK1", "DISK");
		System.setProperty("sds.bureau.batch.dispatcheradapter.LOCAL", "disk");
		// FTP client settings that point at the embedded server started on a free local port.
		System.setProperty("sds.bureau.ftp.server", "127.0.0.1");
		System.setProperty("sds.bureau.ftp.user", "bureau");
		System.setProperty("sds.bureau.ftp.password", "secret");
		System.setProperty("sds.bureau.ftp.port", Integer.toString(startFtpServer()));

		s_jms = new ActiveMQConnectionFactory(BROKER).createConnection();
		s_jms.start();
		javax.jms.Session jms = s_jms.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
		// Consumer on the queue named by sds.bureau.notifier.queue; assertDelivered reads each
		// file alert from it.
		s_bureauQueue = jms.createConsumer(jms.createQueue("SDS.BUREAU"));

		s_session = AffinaTOPLinkSessionManager.getSession();
		s_engine = new WorkflowEngine(s_session, WorkflowEngineBean.getServiceName());
		// One unit of work creates the scope, the area and the security data set that each bureau
		// made by submit refers to as KEYS1 version 0.
		UnitOfWork uow = s_session.acquireUnitOfWork();
		Scope scope = (Scope) uow.registerNewObject(new Scope("S1"));
		uow.registerNewObject(new Area(scope, "A1"));
		SecurityDataSetBean keys = new SecurityDataSetBean();
		keys.getHeader().setId("KEYS1");
		keys.getKeys().put("KEK1", "404142434445464748494A4B4C4D4E4F");
		SecurityDataSet.create(uow, scope, keys);
		uow.commit();
	}

	private static int startFtpServer() throws Exception {
		s_ftpHome = Files.createTempDirectory("ftphome").toFile();
		int port;
		// Binding port 0 lets the system pick a free port; the socket is closed before the FTP
		// server binds it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		s_ftp = FTPBatchTransportTest.startServer(s_ftpHome, port);
		return port;
	}

	@AfterClass
	public static void tearDown() throws Exception {
		s_ftp.stop();
		s_jms.close();
	}

	/** Creates the batch bureau (keys in the records) and submits packages ID-1..ID-count to it. */
	private static void submit(String id, int count) throws Exception {
		// All of one bureau's objects are registered in a single unit of work and committed
		// together at the end.
		UnitOfWork uow = s_session.acquireUnitOfWork();
		VersionHeaderBean header = new VersionHeaderBean();
		header.setId(id);
		header.setScopeName("S1");
		header.setAreaName("A1");
		BatchBureauBean bean = new BatchBureauBean();
		bean.setHeader(header);
		// Keys are required in the DP, so LineBatchBuilder looks up KEK1 and writes a keys field
		// into each record.
		bean.setKeysRequiredInDP(true);
		// Each test expects its packages to arrive as a single file, so this limit must not split
		// them.
		bean.setMaxDeliveryPackagesPerFile(50);
		bean.setSecurityDataSet(new VersionBean("SecurityDataSet", "S1", "KEYS1", "0"));
		Destination bureau = BatchBureau.create(uow, bean);
		Scope scope = Scope.locate(uow, "S1");
		for (int i = 1; i <= count; i++) {
			// Package ids are the bureau id, '-' and a number from 1, e.g. B3-1 to B3-3, which the
			// LIKE pattern in packages finds.
			DeliveryPackage dp = new DeliveryPackage(id + "-" + i, "CARD" + i, (short) 1, 2, 30, 0L, false);
			SimpleAddOperation add = new SimpleAddOperation();
			add.setId("OP1");
			add.setAID("A0000000031010");
			// Each image has one fragment set holding a 16-byte key as a whole fragment, so
			// LineBatchBuilder writes one key entry, OP1.1, per record.
			BuildableImageLeaf image = new BuildableImageLeaf(new byte[16], "ALU");
			FragmentSet fragments = new FragmentSet(new EncryptedKey(new byte[] {
					0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, (byte) 0x99, (byte) 0xAA, (byte) 0xBB,
					(byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF }));
			fragments.addKeyFragment(new KeyFragment(0, KeyFragment.WHOLE));
			image.addImageFragmentSet(fragments);
			add.setAppletImage(image);
			dp.addOperation(add);
			FulfilmentDataStore fulfilment = new FulfilmentDataStore();
			// The value is "4000" plus i; only for i = 3 is ";x|y" appended, giving 40003;x|y,
			// which the escape test expects written as 40003\;x\|y.
			fulfilment.addElement(new FulfilmentDataStoreElement("TextualPlasticNumber", "4000" + i + (i == 3 ? ";x|y" : "")));
			dp.setFulfilmentData(fulfilment);
			dp.setMessageStatus(DeliveryPackage.REQUEST_CATEGORY_TEST);
			dp.setRequestType(DeliveryPackage.REQUEST_TYPE_CREATE);
			// create returns the package to use from here on, and that is what is submitted.
			dp = DeliveryPackageHelper.create(dp, scope, Area.locate(uow, scope, "A1"), uow);
			bureau.submitPackage(dp, null, uow, 0);
		}
		uow.commit();
	}

	/** Requests the delivery as the requester does; runs the engine until nothing is ready. */
	private static WorkflowStub deliver(String id, int steps) throws Exception {
		UnitOfWork uow = s_session.acquireUnitOfWork();
		WorkflowServices.setUnitOfWork(uow);
		WorkflowStub request = DestinationManager.locateDestination(uow, "S1", id).deliverPackages(
				DestinationManager.getInstance().getDefaultDestinationListener((short) 1, uow), (short) 1, uow, 5);
		// Committed before the engine runs, so its steps see the request; the workflow unit of
		// work is then cleared.
		uow.commit();
		WorkflowServices.setUnitOfWork(null);
		// Runs ready steps until none are left or the step cap is reached; the cap keeps a
		// workflow that never settles from looping forever.
		for (int i = 0; i < steps && s_engine.runReadySteps() > 0; i++) {
		}
		return request;
	}

	private static List<DeliveryPackage> packages(String id) {
		ReadAllQuery query = new ReadAllQuery(DeliveryPackage.class, new ExpressionBuilder().get("m_packageId").like(id + "-%"));
		// Refreshing makes the query return the states and batch ids committed by the engine
		// rather than cached copies.
		query.refreshIdentityMapResult();
		return (List<DeliveryPackage>) s_session.executeQuery(query);
	}

	private static Object read(Class type, Object key) {
		return s_session.refreshObject(s_session.readObject(type, new ExpressionBuilder().get("m_primaryKey").equal(key)));
	}

	/** The workflow stub of the batch of the bureau's packages. */
	private static WorkflowStub batchStub(String id) {
		// The batch id is taken from the first package; every package of one bureau is expected to
		// share it.
		String batchId = packages(id).get(0).getBatchId();
		ReadAllQuery query = new ReadAllQuery(WorkflowStub.class);
		query.refreshIdentityMapResult();
		// Scans every workflow stub for the BureauDeliveryBatch whose batch id matches; null when
		// none matches.
		for (Object stub : (List) s_session.executeQuery(query)) {
			if (((WorkflowStub) stub).getWorkflow() instanceof BureauDeliveryBatch
					&& ((BureauDeliveryBatch) ((WorkflowStub) stub).getWorkflow()).getBatchId().equals(batchId)) {
				return (WorkflowStub) stub;
			}
		}
		return null;
	}

	/** The files in the directory (the FTP server's, by default) whose name starts with the batch id. */
	private static File[] batchFiles(File directory, String batchId) {
		return directory.listFiles((d, name) -> name.startsWith(batchId + "-"));
	}

	private void assertDelivered(String id, int count, WorkflowStub request) throws Exception {
		assertDelivered(id, count, request, s_ftpHome);
	}

	private void assertDelivered(String id, int count, WorkflowStub request, File directory) throws Exception {
		// The delivery request must have completed.
		assertEquals(WorkflowStub.COMPLETED, ((WorkflowStub) read(WorkflowStub.class, request.getPrimaryKey())).getState());
		List<DeliveryPackage> packages = packages(id);
		assertEquals(count, packages.size());
		String batchId = packages.get(0).getBatchId();
		// Every package must be in state 1 and carry the same batch id, proving one batch took
		// them all.
		for (DeliveryPackage dp : packages) {
			assertEquals(1, dp.getState());
			assertEquals(batchId, dp.getBatchId());
		}
		// The batch id is numeric, since it doubles as the batch's primary key; the batch must end
		// in state 12.
		assertEquals(12, ((BureauDeliveryBatch) read(BureauDeliveryBatch.class, new BigDecimal(batchId))).getState());

		// Exactly one file, one line per package, and package 1's record must carry its key
		// enciphered under KEK1 as hex.
		File[] files = batchFiles(directory, batchId);
		assertEquals(1, files.length);
		List<String> records = Files.readAllLines(files[0].toPath());
		assertEquals(count, records.size());
		assertTrue(records.contains("S1|" + id + "-1|CARD1|2|ADD:OP1:A0000000031010|TextualPlasticNumber=40001|OP1.1=6260E7C6A3E3376E21B427EF79471763"));

		// One alert naming the file; the empty queue check makes sure no second alert is left
		// behind to be read by a later test.
		String alert = (String) ((ObjectMessage) s_bureauQueue.receive(5000)).getObject();
		assertTrue(alert, alert.contains("<FileName>" + files[0].getName() + "</FileName>"));
		assertNull(s_bureauQueue.receiveNoWait());
	}

	@Test
	public void threePackagesGoAsOneBatchFileWithAFileAlert() throws Exception {
		submit("B3", 3);
		assertDelivered("B3", 3, deliver("B3", 50));
		// the separators in a fulfilment value are escaped
		File file = batchFiles(s_ftpHome, packages("B3").get(0).getBatchId())[0];
		// The lines are joined with \n before the search; the escaped value must sit between the
		// fulfilment and keys separators.
		assertTrue(String.join("\n", Files.readAllLines(file.toPath())).contains("|TextualPlasticNumber=40003\\;x\\|y|"));
	}

	@Test
	public void aBureauOfADiskTypeGetsItsBatchFileInTheDeliveryDirectory() throws Exception {
		File delivery = Files.createTempDirectory("delivery").toFile();
		// The delivery directory is set only for this test and cleared in finally, so later tests
		// keep the default.
		System.setProperty("sds.bureau.delivery.dir", delivery.getPath());
		try {
			submit("DISK", 2);
			assertDelivered("DISK", 2, deliver("DISK", 50), delivery);
		} finally {
			System.clearProperty("sds.bureau.delivery.dir");
		}
	}

	@Test
	public void packagesBuiltBySubContractorsOverSeveralStepsGoAsOneBatchFile() throws Exception {
		// Two packages more than one subcontracting step handles, so the records are built over
		// several steps yet must land in one file.
		int count = BureauDeliveryBatch.SUB_CONTRACTING_PROCESS_SIZE + 2;
		submit("B27", count);
		assertDelivered("B27", count, deliver("B27", 100));
	}

	@Test
	public void aDispatchFailureParksTheBatchOrFailsItAsParkWorkflowSays() throws Exception {
		// The delivery directory becomes the relative path missing, under which this test expects
		// dispatch to fail.
		System.setProperty("sds.bureau.delivery.dir", "missing");
		try {
			submit("PARK", 2);
			deliver("PARK", 50);
			// With ParkWorkflow true the batch's stub is parked and the batch is left in state 3.
			assertTrue(batchStub("PARK").isParked());
			assertEquals(3, ((BureauDeliveryBatch) batchStub("PARK").getWorkflow()).getState());

			// With ParkWorkflow false the same failure fails the batch's stub and cancels each of
			// its packages.
			System.setProperty("ParkWorkflow", "false");
			submit("FAIL", 2);
			deliver("FAIL", 50);
			assertEquals(WorkflowStub.FAILED, batchStub("FAIL").getState());
			for (DeliveryPackage dp : packages("FAIL")) {
				assertEquals(DeliveryPackageState.CANCELLED, dp.getState());
			}
		} finally {
			System.clearProperty("sds.bureau.delivery.dir");
			// Restores the settings shared with the other tests even if an assertion fails.
			System.setProperty("ParkWorkflow", "true");
		}
	}

	@Test
	public void cancellingTheRequestReturnsItsPackagesToPending() throws Exception {
		submit("CANCEL", 2);
		// Four steps are expected to spawn the batch and allocate the packages but not to finish
		// the delivery.
		WorkflowStub request = deliver("CANCEL", 4); // the batch is spawned, its packages allocated
		assertTrue(packages("CANCEL").get(0).getBatchId() != null);
		UnitOfWork uow = s_session.acquireUnitOfWork();
		((GenericBureauDeliveryRequest) uow.registerObject(((WorkflowStub) read(WorkflowStub.class, request.getPrimaryKey())).getWorkflow())).cancel();
		uow.commit();
		for (int i = 0; i < 50 && s_engine.runReadySteps() > 0; i++) {
		}
		// Each package must be back to PENDING with its batch id cleared, and the request stub
		// must have failed.
		for (DeliveryPackage dp : packages("CANCEL")) {
			assertEquals(DeliveryPackageState.PENDING, dp.getState());
			assertNull(dp.getBatchId());
		}
		assertEquals(WorkflowStub.FAILED, ((WorkflowStub) read(WorkflowStub.class, request.getPrimaryKey())).getState());
	}
}
