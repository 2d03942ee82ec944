/*
 * Once per class, builds an H2 database from the sample config and writes the rows of a bureau
 * delivery batch and two bureau returns through one unit of work. SDSWorkflowOperations queries
 * and actions then run against those rows. Private fields for state, file name, build date and
 * record counts are set by reflection, so the queries see a built batch and a processed return.
 * queriesCountWhatRan checks counts and lookups over these rows, and the cancel test adds its own
 * packages DP4 and DP5.
 */
package com.evvalio.sds.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvalio.affinaconfig.sds.SDSImport;
import com.evvalio.sds.bureaudestination.BatchBureau;
import com.evvalio.sds.bureaudestination.BureauDeliveryBatch;
import com.evvalio.sds.bureaudestination.BureauReturnRequestDetail;
import com.evvalio.sds.bureaudestination.GenericBureauDeliveryRequest;
import com.evvalio.sds.bureaudestination.GenericBureauReturnRequest;
import com.evvalio.sds.bureaudestination.ProviderError;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.DeliveryPackageHelper;
import com.evvalio.standardinfrastructure.database.AffinaTOPLinkSessionManager;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowEngineBean;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowMonitor;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowServices;
import com.evvalio.standardinfrastructure.multiissuer.Area;
import com.evvalio.standardinfrastructure.multiissuer.Scope;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.persistence.sessions.UnitOfWork;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The operator queries and actions against the rows a batch delivery and a bureau return leave:
 * batch "batch1.txt" of the sample config's bureau BATCH1 with DP1 (delivered by return "return1.txt", which also failed
 * an unknown record) and DP2 (still at the bureau); DP3 pending; return "return2.txt" not yet processed.
 */
public class SDSWorkflowOperationsTest {

	private static SDSWorkflowOperations s_ops;
	private static BureauDeliveryBatch s_batch;
	/**
	 * Both bounds sit 86400000 ms (one day) either side of class load time, so every row written
	 * in setup falls inside the queried period.
	 */
	private static Timestamp s_start = new Timestamp(System.currentTimeMillis() - 86400000L);
	private static Timestamp s_stop = new Timestamp(System.currentTimeMillis() + 86400000L);

	@BeforeClass
	public static void runDeliveryAndReturn() throws Exception {
		File dir = Files.createTempDirectory("sds-ops").toFile();
		System.setProperty("sds.db.url", "jdbc:h2:file:" + dir.getAbsolutePath() + "/sds;AUTO_SERVER=TRUE");
		s_ops = new SDSWorkflowOperations("SDS", new AffinaTOPLinkSessionManager(), null);
		// The import has to return 0 before setup goes on. It supplies the BatchBureau read below.
		assertEquals(0, SDSImport.importConfig("config/sample"));
		UnitOfWork uow = s_ops.takeUnitOfWork();
		// WorkflowServices holds this unit of work while the workflow stubs below are created, and
		// is reset to null after the commit.
		WorkflowServices.setUnitOfWork(uow);
		BatchBureau bureau = (BatchBureau) uow.readObject(BatchBureau.class);
		GenericBureauDeliveryRequest request = GenericBureauDeliveryRequest.create(bureau, (short) 1, uow, null);
		WorkflowEngineBean.createWorkflowStub(request, 0, null);
		// The batch is taken back from its stub and gets its sequence number now, before packages
		// are populated into it.
		s_batch = (BureauDeliveryBatch) WorkflowEngineBean.createWorkflowStub(new BureauDeliveryBatch(request, 10), 0, null).getWorkflow();
		uow.assignSequenceNumber(s_batch);
		DeliveryPackage dp1 = newPackage(uow, "DP1", bureau);
		DeliveryPackage dp2 = newPackage(uow, "DP2", bureau);
		// DP3 is never populated into the batch, so it stays pending and the batch keeps two
		// packages.
		newPackage(uow, "DP3", bureau);
		s_batch.populate(dp1);
		s_batch.populate(dp2);
		// Both batch packages go to delivering. DP1 then moves to delivered while the first return
		// is built, so DP2 is left delivering.
		dp1.setToDelivering();
		dp2.setToDelivering();
		set(s_batch, "m_state", 12);
		set(s_batch, "m_batchFileName", "batch1.txt");
		set(s_batch, "m_dateBuilt", new Timestamp(System.currentTimeMillis()));

		GenericBureauReturnRequest ret = GenericBureauReturnRequest.create("BatchBureau", "return1.txt", uow);
		WorkflowEngineBean.createWorkflowStub(ret, 0, null);
		dp1.setToDelivered();
		// return1.txt gets two details: DP1 with 0, and DPX, an id with no package, with 1. The
		// ProviderError hangs off the DPX detail and carries the message read back later.
		uow.registerNewObject(new BureauReturnRequestDetail("DP1", ret, 0));
		BureauReturnRequestDetail failed = (BureauReturnRequestDetail) uow.registerNewObject(new BureauReturnRequestDetail("DPX", ret, 1));
		uow.registerNewObject(new ProviderError(ret, failed, 1, "unknown package"));
		set(ret, "m_state", 6);
		set(ret, "m_bureau", bureau);
		set(ret, "m_recordsProcessed", 2);
		set(ret, "m_recordsFailed", 1);
		// A second return with no details and no state set, which the queries see as the
		// unprocessed input file.
		WorkflowEngineBean.createWorkflowStub(GenericBureauReturnRequest.create("BatchBureau", "return2.txt", uow), 0, null);
		uow.commit();
		// Cleared so that later calls do not reach the unit of work that has already been
		// committed.
		WorkflowServices.setUnitOfWork(null);
	}

	private static DeliveryPackage newPackage(UnitOfWork uow, String id, BatchBureau holder) throws Exception {
		DeliveryPackage dp = new DeliveryPackage(id, "CARD1", (short) 1, 0, new java.sql.Date(System.currentTimeMillis()), 0L, false);
		dp.setArea((Area) uow.readObject(Area.class));
		dp.setHolder(holder);
		return (DeliveryPackage) uow.registerNewObject(dp);
	}

	private static void set(Object target, String field, Object value) throws Exception {
		Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	@Test
	public void queriesCountWhatRan() throws Exception {
		String[] bureaus = {"BATCH1"};
		// the files and their summaries
		SDSWorkflowOperationsAdapter delivery = SDSWorkflowOperationsAdapter.makeAdaptor(s_ops.getBureauDeliveryWorkflowWithFilename("batch1.txt"));
		assertEquals(2, delivery.getRequestCount());
		assertEquals(1, delivery.getFileStatus());
		assertEquals("BATCH1", delivery.getDestinationID());
		assertEquals(0, delivery.getParkedRequestsCount(new WorkflowMonitor(s_ops.takeSession())));
		assertEquals("batch1.txt", SDSWorkflowOperationsAdapter.makeAdaptor(s_ops.findWorkflowStubForTRF("DP2")).getFilename());
		SDSWorkflowOperationsAdapter ret = SDSWorkflowOperationsAdapter.makeAdaptor(s_ops.getBureauReturnWorkflowWithFilename("return1.txt"));
		assertEquals(1, ret.getFileStatus());
		// Looking the return up again by name together with its start time must give the same stub
		// key.
		assertEquals(ret.getWorkflowStubOID(), s_ops.getBureauReturnWorkflowWithFilename("return1.txt", ret.getStartTxnTime()).getPrimaryKey());
		Map summary = s_ops.getOutputFileSummary("batch1.txt", delivery.getStartTxnTime());
		assertEquals(2, ((BureauDeliveryBatch) summary.get("BureauDeliveryBatch")).numberOfPackagesInBatch());
		// DP1's file names come back in order: first the batch it went out in, then the return
		// that delivered it.
		assertEquals(Arrays.asList("batch1.txt", "return1.txt"), s_ops.getDeliveryPackageFileName("DP1"));
		assertEquals(2, count(s_ops.getPackages(s_batch)));
		// the period counts
		assertEquals(1, count(s_ops.getAllDeliveryWorkflowsInPeriod1(s_start, s_stop)));
		assertEquals(1, count(s_ops.getAllDuplicateBureauReturnFiles("return1.txt")));
		assertEquals(1, s_ops.getAllDeliveryWorkflowsInPeriod(s_start, s_stop, null, 10).size());
		// Both return1.txt and return2.txt fall in the period, against a single delivery workflow.
		assertEquals(2, s_ops.getAllBureauReturnInPeriod(s_start, s_stop, null, 10).size());
		// The input file counts come back as map values that are added up, giving 2 in all.
		assertEquals(2, sum(s_ops.getInputFileCountInPeriod(s_start, s_stop)));
		assertEquals(1, s_ops.getBureauRequestsCount(s_start, s_stop, "BATCH1"));
		assertEquals(1, ((BureauDeliveryBatch[]) s_ops.getAllRequests(s_start, s_stop, bureaus, null, 10).get("BureauDeliveryBatch")).length);
		assertEquals(1, ((DeliveryPackage[]) s_ops.getUnsuccessfulRequests(s_start, s_stop, bureaus, null, 10).get("DeliveryPackages")).length);
		assertEquals(1, s_ops.getFilesWithParkedSuspendedRejectedRequests(s_start, s_stop).size());
		// the incomplete and failed work
		assertEquals(1, s_ops.getSDSIncompleteInputFiles(null, 10).length);
		assertTrue(s_ops.findIncompletedRequestsByDeliveryPackageId("DP1"));
		assertFalse(s_ops.hasTerminalError("return1.txt"));
		assertTrue(s_ops.getStateOfRequest("DP2"));
		assertEquals("DP2", s_ops.getDeliveredRequests(new HashSet(Arrays.asList("DP1", "DP2")))[0]);
		assertEquals(2, s_ops.getBureauReturnDetails("return1.txt", null, null, 10).size());
		// In the list of failed details, index 3 holds the provider error's message.
		assertEquals("unknown package", s_ops.getBureauReturnFailedDetails("return1.txt", null).get(3));
		assertEquals(1, s_ops.getDeliveryPackages("BATCH1").size());
		assertEquals(1, s_ops.getAllActiveDelivery().size());
	}

	@Test
	public void cancelTakesOnlyAPendingPackageAndRejectOnlyADeliveringOne() throws Exception {
		UnitOfWork uow = s_ops.takeUnitOfWork();
		BatchBureau bureau = (BatchBureau) uow.readObject(BatchBureau.class);
		newPackage(uow, "DP4", bureau);
		// DP4 stays pending and DP5 is moved to delivering, giving one package in each state that
		// the two actions check.
		newPackage(uow, "DP5", bureau).setToDelivering();
		uow.commit();
		Scope scope = (Scope) s_ops.takeSession().readObject(Scope.class);
		// Each action is first tried on the package in the wrong state and must return false, then
		// on the right one. Both packages end in state 4.
		assertFalse(s_ops.cancelDeliveryPackage("DP5", scope, "by operator", 6));
		assertTrue(s_ops.cancelDeliveryPackage("DP4", scope, "by operator", 6));
		assertFalse(s_ops.rejectRequest("DP4", "SDS1", "by bureau", 6));
		assertTrue(s_ops.rejectRequest("DP5", "SDS1", "by bureau", 6));
		assertEquals(4, DeliveryPackageHelper.locate(s_ops.takeSession(), "DP4", scope).getState());
		assertEquals(4, DeliveryPackageHelper.locate(s_ops.takeSession(), "DP5", scope).getState());
	}

	/**
	 * Counts by moving the iterator to its end, so the iterator is used up afterwards.
	 */
	private static int count(Iterator i) {
		int n = 0;
		for (; i.hasNext(); i.next())
			n++;
		return n;
	}

	/**
	 * Casts every map value to Integer; a value of any other type throws ClassCastException.
	 */
	private static int sum(Map perDay) {
		int n = 0;
		for (Object count : perDay.values())
			n += (Integer) count;
		return n;
	}
}
