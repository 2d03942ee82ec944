/*
 * Before each test, creates a TOPLink session on a new H2 file database, and logs it out
 * afterwards. The test stores package DP2 with a card destination holder and batch id 77, plus a
 * package OTHER with neither. Each DeliveryPackageHelper named query runs through assertFound,
 * which must get back exactly DP2, so OTHER checks that each query narrows its result rather than
 * returning every package.
 */
package com.evvalio.sds.databaseproject;

import static org.junit.Assert.assertEquals;

import com.evvalio.sds.carddestination.CardDestination;
import com.evvalio.sds.carddestination.OnLineCardDestination;
import com.evvalio.sds.configbeans.OnLineCardDestinationBean;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.DeliveryPackageHelper;
import com.evvalio.standardinfrastructure.configbeans.VersionHeaderBean;
import com.evvalio.standardinfrastructure.database.TOPLinkDeploymentOrDevelopmentProjectCreator;
import com.evvalio.standardinfrastructure.multiissuer.Area;
import com.evvalio.standardinfrastructure.multiissuer.Scope;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.eclipse.persistence.sessions.DatabaseSession;
import org.eclipse.persistence.sessions.UnitOfWork;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class toplinkprojectTest {

	private DatabaseSession m_session;

	@Before
	public void setUp() throws Exception {
		File dir = Files.createTempDirectory("sds-db").toFile();
		System.setProperty("sds.db.url", "jdbc:h2:file:" + dir.getAbsolutePath() + "/sds;AUTO_SERVER=TRUE");
		// The URL property is set before the session is created so that each test gets its own
		// database.
		m_session = TOPLinkDeploymentOrDevelopmentProjectCreator.createSession();
	}

	@After
	public void tearDown() {
		m_session.logout();
		// Cleared so that a later test class does not pick up this temporary database URL.
		System.clearProperty("sds.db.url");
	}

	private Area storeArea(UnitOfWork uow) {
		// S1 and A1 must match the scope and area names that header puts on the destination.
		Scope scope = (Scope) uow.registerNewObject(new Scope("S1"));
		return (Area) uow.registerNewObject(new Area(scope, "A1"));
	}

	private DeliveryPackage newPackage(String id, Area area) throws Exception {
		DeliveryPackage dp = new DeliveryPackage(id, "CARD1", (short) 1, 0, new java.sql.Date(System.currentTimeMillis()), 0L, false);
		dp.setArea(area);
		return dp;
	}

	private OnLineCardDestination storeOnlineDestination(UnitOfWork uow) throws Exception {
		OnLineCardDestinationBean bean = new OnLineCardDestinationBean();
		bean.setHeader(header("ONLINE1"));
		return (OnLineCardDestination) OnLineCardDestination.create(uow, bean);
	}

	private VersionHeaderBean header(String id) {
		VersionHeaderBean header = new VersionHeaderBean();
		header.setId(id);
		header.setScopeName("S1");
		header.setAreaName("A1");
		return header;
	}

	@Test
	public void namedQueriesFindTheirPackages() throws Exception {
		UnitOfWork uow = m_session.acquireUnitOfWork();
		storeArea(uow);
		// The area is committed before the destination is created in a second unit of work, which
		// reads the area back.
		uow.commit();
		uow = m_session.acquireUnitOfWork();
		OnLineCardDestination online = storeOnlineDestination(uow);
		Area area = (Area) uow.readObject(Area.class);
		// The holder is the CARD1 destination under the online destination, the same card id that
		// newPackage puts on every package.
		CardDestination holder = CardDestination.create(online, area, "CARD1", uow);
		DeliveryPackage dp = newPackage("DP2", area);
		dp.setHolder(holder);
		// The batch queries below are given batch id 77.
		dp.setBatchId("77");
		uow.registerNewObject(dp);
		// OTHER has no holder and no batch id. Since every query must return exactly one row, it
		// shows each query filters by its arguments.
		uow.registerNewObject(newPackage("OTHER", area));
		uow.commit();

		Scope scope = area.getScope();
		assertFound(DeliveryPackageHelper.LocateByIDScopeAndHolderQueryName, "DP2", scope, holder);
		assertFound(DeliveryPackageHelper.LocateByIDAndHolderQueryName, "DP2", holder);
		assertFound(DeliveryPackageHelper.LocateByIDAndScopeQueryName, "DP2", scope);
		assertFound(DeliveryPackageHelper.LocateByIDQueryName, "DP2");
		assertFound(DeliveryPackageHelper.GetPackageByHolderQueryName, holder);
		assertFound(DeliveryPackageHelper.LocateNextDeliverablePackageQueryName, holder);
		// The state is read from dp after the commit, so the argument matches the stored state.
		assertFound(DeliveryPackageHelper.LocateAllForBatchByHolderAndStateQueryName, "77", Integer.valueOf(dp.getState()));
		assertFound(DeliveryPackageHelper.LocateOneForBatchByHolderQueryName, "77");
		assertFound(DeliveryPackageHelper.LocateAllForBatchByHolderQueryName, "77");
		assertFound(DeliveryPackageHelper.LocateAllForBatchToTransitionQueryName, "77");
		assertFound(DeliveryPackageHelper.LocateAllForBatchToTransitionByStateQueryName, "77", Integer.valueOf(dp.getState()));
	}

	private void assertFound(String queryName, Object... args) {
		// The query receives the arguments in the order given, so each call to assertFound must
		// list them in the order the named query expects.
		Vector arguments = new Vector(java.util.Arrays.asList(args));
		Vector found = (Vector) m_session.executeQuery(queryName, DeliveryPackage.class, arguments);
		// The query name is the assertion message, so a failure names the query that returned the
		// wrong count.
		assertEquals(queryName, 1, found.size());
		assertEquals(queryName, "DP2", ((DeliveryPackage) found.get(0)).getPackageId());
	}
}
