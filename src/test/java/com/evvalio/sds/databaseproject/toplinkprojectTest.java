package com.evvalio.sds.databaseproject;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.evvalio.sds.bureaudestination.BatchBureau;
import com.evvalio.sds.carddestination.CardDestination;
import com.evvalio.sds.carddestination.OnLineCardDestination;
import com.evvalio.sds.cardoperation.AddOperation;
import com.evvalio.sds.cardoperation.BuildableImageLeaf;
import com.evvalio.sds.cardoperation.FragmentSet;
import com.evvalio.sds.cardoperation.KeyFragment;
import com.evvalio.sds.cardoperation.SimpleAddOperation;
import com.evvalio.sds.configbeans.BatchBureauBean;
import com.evvalio.sds.configbeans.OnLineCardDestinationBean;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.DeliveryPackageHelper;
import com.evvalio.sds.deliverypackage.FulfilmentDataStore;
import com.evvalio.sds.deliverypackage.FulfilmentDataStoreElement;
import com.evvalio.sds.destination.CommonDestinationImpl;
import com.evvalio.sds.destination.Destination;
import com.evvalio.standardinfrastructure.configbeans.VersionBean;
import com.evvalio.standardinfrastructure.configbeans.VersionHeaderBean;
import com.evvalio.standardinfrastructure.database.TOPLinkDeploymentOrDevelopmentProjectCreator;
import com.evvalio.standardinfrastructure.datastorage.EncodingDataStoreElement;
import com.evvalio.standardinfrastructure.multiissuer.Area;
import com.evvalio.standardinfrastructure.multiissuer.Scope;
import com.evvalio.standardinfrastructure.security.EncryptedKey;
import com.evvalio.standardinfrastructure.security.SecurityDataSet;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.persistence.expressions.ExpressionBuilder;
import org.eclipse.persistence.indirection.ValueHolderInterface;
import org.eclipse.persistence.sessions.DatabaseSession;
import org.eclipse.persistence.sessions.UnitOfWork;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class toplinkprojectTest {

	private DatabaseSession m_session;
	private DatabaseSession m_second;

	@Before
	public void setUp() throws Exception {
		File dir = Files.createTempDirectory("sds-db").toFile();
		System.setProperty("sds.db.url", "jdbc:h2:file:" + dir.getAbsolutePath() + "/sds;AUTO_SERVER=TRUE");
		m_session = TOPLinkDeploymentOrDevelopmentProjectCreator.createSession();
	}

	@After
	public void tearDown() {
		m_session.logout();
		if (m_second != null) {
			m_second.logout();
		}
		System.clearProperty("sds.db.url");
	}

	/** A new session on the same database, so that nothing comes from the first one's cache. */
	private UnitOfWork newSession() {
		m_second = TOPLinkDeploymentOrDevelopmentProjectCreator.createSession();
		return m_second.acquireUnitOfWork();
	}

	private Area storeArea(UnitOfWork uow) {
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

	private static void set(Object target, String field, Object value) throws Exception {
		Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	private static Object get(Object target, Class type, String field) throws Exception {
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(target);
	}

	@Test
	public void deliveryPackageIsReadBackWhole() throws Exception {
		UnitOfWork uow = m_session.acquireUnitOfWork();
		Area area = storeArea(uow);
		DeliveryPackage dp = newPackage("DP1", area);
		SimpleAddOperation add = new SimpleAddOperation();
		add.setAID("A0000000031010");
		BuildableImageLeaf image = new BuildableImageLeaf(new byte[] {1, 2, 3, 4}, "applet");
		FragmentSet fragments = new FragmentSet(new EncryptedKey(new byte[] {9, 8, 7, 6, 5, 4, 3, 2}));
		fragments.addKeyFragment(new KeyFragment(2, 1));
		image.addImageFragmentSet(fragments);
		add.setAppletImage(image);
		dp.addOperation(add);
		FulfilmentDataStore fulfilment = new FulfilmentDataStore();
		fulfilment.addElement(new FulfilmentDataStoreElement("PAN", "4000123412341234"));
		dp.setFulfilmentData(fulfilment);
		uow.registerNewObject(dp);
		uow.commit();

		DeliveryPackage read = (DeliveryPackage) newSession().readObject(DeliveryPackage.class,
				new ExpressionBuilder().get("m_packageId").equal("DP1"));
		assertEquals("S1", read.getScope().getName());
		List operations = read.getOperationlist();
		assertEquals(1, operations.size());
		AddOperation readAdd = (AddOperation) operations.get(0);
		assertEquals("A0000000031010", readAdd.getAID());
		BuildableImageLeaf readImage = (BuildableImageLeaf) readAdd.getAppletImage();
		assertArrayEquals(new byte[] {1, 2, 3, 4}, readImage.getImageData());
		FragmentSet readFragments = (FragmentSet) readImage.getImageFragmentSets().next();
		assertArrayEquals(new byte[] {9, 8, 7, 6, 5, 4, 3, 2}, (byte[]) get(readFragments.getKey(), EncryptedKey.class, "m_keyValue"));
		assertEquals(2, ((KeyFragment) readFragments.getKeyFragments().next()).getImageOffset());
		assertEquals("4000123412341234", ((EncodingDataStoreElement) read.getFulfilmentDataElement("PAN")).getValue());
	}

	@Test
	public void namedQueriesFindTheirPackages() throws Exception {
		UnitOfWork uow = m_session.acquireUnitOfWork();
		storeArea(uow);
		uow.commit();
		uow = m_session.acquireUnitOfWork();
		OnLineCardDestination online = storeOnlineDestination(uow);
		Area area = (Area) uow.readObject(Area.class);
		CardDestination holder = CardDestination.create(online, area, "CARD1", uow);
		DeliveryPackage dp = newPackage("DP2", area);
		dp.setHolder(holder);
		dp.setBatchId("77");
		uow.registerNewObject(dp);
		uow.registerNewObject(newPackage("OTHER", area));
		uow.commit();

		Scope scope = area.getScope();
		assertFound(DeliveryPackageHelper.LocateByIDScopeAndHolderQueryName, "DP2", scope, holder);
		assertFound(DeliveryPackageHelper.LocateByIDAndHolderQueryName, "DP2", holder);
		assertFound(DeliveryPackageHelper.LocateByIDAndScopeQueryName, "DP2", scope);
		assertFound(DeliveryPackageHelper.LocateByIDQueryName, "DP2");
		assertFound(DeliveryPackageHelper.GetPackageByHolderQueryName, holder);
		assertFound(DeliveryPackageHelper.LocateNextDeliverablePackageQueryName, holder);
		assertFound(DeliveryPackageHelper.LocateAllForBatchByHolderAndStateQueryName, "77", Integer.valueOf(dp.getState()));
		assertFound(DeliveryPackageHelper.LocateOneForBatchByHolderQueryName, "77");
		assertFound(DeliveryPackageHelper.LocateAllForBatchByHolderQueryName, "77");
		assertFound(DeliveryPackageHelper.LocateAllForBatchToTransitionQueryName, "77");
		assertFound(DeliveryPackageHelper.LocateAllForBatchToTransitionByStateQueryName, "77", Integer.valueOf(dp.getState()));
		assertFalse(com.evvalio.sds.bureaudestination.GenericBureauDeliveryRequest.locateInProgress(m_session, "S1", "ONLINE1"));
	}

	private void assertFound(String queryName, Object... args) {
		Vector arguments = new Vector(java.util.Arrays.asList(args));
		Vector found = (Vector) m_session.executeQuery(queryName, DeliveryPackage.class, arguments);
		assertEquals(queryName, 1, found.size());
		assertEquals(queryName, "DP2", ((DeliveryPackage) found.get(0)).getPackageId());
	}

	@Test
	public void destinationsAreReadBackThroughTheInterface() throws Exception {
		UnitOfWork uow = m_session.acquireUnitOfWork();
		Area area = storeArea(uow);
		SecurityDataSet keys = new SecurityDataSet();
		set(keys, "m_scope", area.getScope());
		set(keys, "m_id", "KEYS1");
		uow.registerNewObject(keys);
		uow.commit();

		uow = m_session.acquireUnitOfWork();
		BatchBureauBean bureau = new BatchBureauBean();
		bureau.setHeader(header("BUREAU1"));
		bureau.setSecurityDataSet(new VersionBean("SecurityDataSet", "S1", "KEYS1", "0"));
		BatchBureau.create(uow, bureau);
		OnLineCardDestination online = storeOnlineDestination(uow);
		CardDestination.create(online, (Area) uow.registerObject(area), "CARD9", uow);
		uow.commit();

		UnitOfWork reader = newSession();
		Vector all = reader.readAllObjects(Destination.class, new ExpressionBuilder().get("m_area").get("scope").get("name").equal("S1"));
		assertEquals(3, all.size());
		for (Iterator i = all.iterator(); i.hasNext();) {
			Destination destination = (Destination) i.next();
			if (destination instanceof BatchBureau) {
				assertEquals("BUREAU1", destination.getDestinationId());
				assertEquals("KEYS1", ((SecurityDataSet) get(destination, BatchBureau.class, "m_securityData")).getId());
			} else if (destination instanceof CardDestination) {
				assertEquals("ONLINE1", ((Destination) ((ValueHolderInterface) get(destination, CommonDestinationImpl.class, "m_parent")).getValue()).getDestinationId());
			} else {
				assertEquals("ONLINE1", destination.getDestinationId());
			}
		}
		assertNull(reader.readObject(Destination.class, new ExpressionBuilder().get("m_destinationId").equal("NONE")));
	}
}
