/*
 * Starts a full server against an H2 database in a fresh temporary directory after importing the
 * sample configuration. It then checks two things: that start-up published the return queue and a
 * package listener, and that a bureau-return workflow committed from a separate unit of work
 * reaches COMPLETE. Every setting travels as a system property, so each one is set before the
 * import or start that reads it.
 */
package com.evvalio.sds.servers.sds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.eclipse.persistence.sessions.DatabaseSession;
import org.eclipse.persistence.sessions.UnitOfWork;
import org.junit.Test;

import com.evvalio.affinaconfig.sds.SDSImport;
import com.evvalio.cxf.ContainerExtension;
import com.evvalio.sds.bureaudestination.BureauReturnRequestState;
import com.evvalio.sds.bureaudestination.GenericBureauReturnRequest;
import com.evvalio.sds.deliverypackage.PackageListenerFactory;
import com.evvalio.sds.ejb.ext.AlarmManagerInitialisation;
import com.evvalio.sds.ejb.ext.ClientLocatorSetup;
import com.evvalio.sds.ejb.ext.ConfigSetup;
import com.evvalio.sds.ejb.ext.WorkflowEngineStartup;
import com.evvalio.standardinfrastructure.database.AffinaTOPLinkSessionManager;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowEngineBean;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowServices;

/** The server with its settings file and its four extensions runs a workflow that another unit of work committed. */
public class SDSServerTest {

	@Test
	public void loadsTheSettingsRegistersTheLocatorAndRunsACommittedWorkflow() throws Exception {
		File dir = Files.createTempDirectory("sds-server").toFile();
		// The file database sits in the new temp dir, so each run starts empty; AUTO_SERVER lets
		// more than one connection open the same file.
		System.setProperty("sds.db.url", "jdbc:h2:file:" + dir + "/sds;AUTO_SERVER=TRUE");
		// Binding port 0 makes the OS choose a free port; the socket is closed again before the
		// server starts, so the naming provider can take that port.
		try (ServerSocket free = new ServerSocket(0)) {
			System.setProperty("java.naming.provider.url", "tcp://127.0.0.1:" + free.getLocalPort());
		}
		System.setProperty("properties.file", "config/sds.properties");
		// The import must report 0 before the server starts, so that start finds the imported
		// settings in the database.
		assertEquals(0, SDSImport.importConfig("config/sample"));
		SDSServer server = new SDSServer(new ContainerExtension[] { new ConfigSetup(), new ClientLocatorSetup(),
				new AlarmManagerInitialisation(), new WorkflowEngineStartup() });
		server.start();
		try {
			// The test never sets return_queue, so this value must come from the settings loaded
			// during start.
			assertEquals("SDS.CLIENT", System.getProperty("return_queue"));
			DatabaseSession session = AffinaTOPLinkSessionManager.getSession();
			// Package type 1 must resolve to a listener once start has run.
			assertNotNull(PackageListenerFactory.getInstance().getDefaultPackageListener((short) 1, session.acquireUnitOfWork()));

			System.setProperty("sds.bureau.return.dir", dir.getPath());
			Files.writeString(new File(dir, "return-1.txt").toPath(), "BUREAU|SDS1|BATCH1\n");
			UnitOfWork uow = session.acquireUnitOfWork();
			// The request and its workflow stub are created while this unit is bound, and they
			// reach the database only through the commit below; the unit is unbound afterwards.
			WorkflowServices.setUnitOfWork(uow);
			GenericBureauReturnRequest request = GenericBureauReturnRequest.create("BATCH", "return-1.txt", uow);
			WorkflowEngineBean.createWorkflowStub(request, 100, null);
			uow.commit();
			WorkflowServices.setUnitOfWork(null);
			// Polls at most 100 times with 100 ms sleeps, about 10 seconds; refreshObject rereads
			// the request from the database, so the engine's state change becomes visible here.
			for (int i = 0; i < 100 && request.getState() != BureauReturnRequestState.COMPLETE; i++) {
				Thread.sleep(100);
				request = (GenericBureauReturnRequest) session.refreshObject(request);
			}
			assertEquals(BureauReturnRequestState.COMPLETE, request.getState());
		}
		finally {
			// Stopping in finally shuts the server down even when an assertion fails.
			server.stop();
		}
	}
}
