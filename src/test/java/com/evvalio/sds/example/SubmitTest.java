/*
 * Runs SDSExample's submit and cancel commands against an online card destination in a new H2
 * database, then reads packages back by id within scope SDS1. The submit helper always sends a
 * package for platform 3 with an add and a delete operation. The tests check the stored state, the
 * operation count and the holding card destination. They also check the exceptions for a duplicate
 * id and for cancelling a package that is not the newest.
 */
package com.evvalio.sds.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.evvalio.sds.carddestination.OnLineCardDestination;
import com.evvalio.sds.configbeans.OnLineCardDestinationBean;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.DeliveryPackageHelper;
import com.evvalio.sds.deliverypackage.exception.CancelPackageException;
import com.evvalio.sds.deliverypackage.exception.DuplicateDeliveryPackageException;
import com.evvalio.standardinfrastructure.configbeans.VersionHeaderBean;
import com.evvalio.standardinfrastructure.database.AffinaTOPLinkSessionManager;
import com.evvalio.standardinfrastructure.multiissuer.Area;
import com.evvalio.standardinfrastructure.multiissuer.Scope;

import java.nio.file.Files;

import org.eclipse.persistence.sessions.UnitOfWork;
import org.junit.BeforeClass;
import org.junit.Test;

/** The example's submit and cancel commands against an online card destination. */
public class SubmitTest {

	/** A fresh database with scope SDS1, area AREA1 and the online card destination ONLINE1. */
	@BeforeClass
	public static void createOnlineDestination() throws Exception {
		// Files.createTempDirectory returns a Path, and its string form goes into the JDBC URL.
		System.setProperty("sds.db.url", "jdbc:h2:file:" + Files.createTempDirectory("sds-db") + "/sds;AUTO_SERVER=TRUE");
		UnitOfWork uow = AffinaTOPLinkSessionManager.getSession().acquireUnitOfWork();
		uow.registerNewObject(new Area((Scope) uow.registerNewObject(new Scope("SDS1")), "AREA1"));
		uow.commit();
		VersionHeaderBean header = new VersionHeaderBean();
		header.setId("ONLINE1");
		header.setScopeName("SDS1");
		header.setAreaName("AREA1");
		OnLineCardDestinationBean bean = new OnLineCardDestinationBean();
		bean.setHeader(header);
		uow = AffinaTOPLinkSessionManager.getSession().acquireUnitOfWork();
		OnLineCardDestination.create(uow, bean);
		uow.commit();
	}

	static void submit(String packageId, String cardId) throws Exception {
		// After the command come scope, area, destination, package id and card id, then platform
		// 3, then add and delete, each with its own AID.
		SDSExample.main(new String[] {"submit", "SDS1", "AREA1", "ONLINE1", packageId, cardId, "3", "add", "A0000000031010", "delete", "A0000000041010"});
	}

	public static DeliveryPackage locate(String packageId) throws Exception {
		UnitOfWork uow = AffinaTOPLinkSessionManager.getSession().acquireUnitOfWork();
		return DeliveryPackageHelper.locate(uow, packageId, Scope.locate(uow, "SDS1"));
	}

	@Test
	public void packageIsStagedAtItsCardDestinationOnce() throws Exception {
		submit("DP1", "CARD1");
		DeliveryPackage dp = locate("DP1");
		assertEquals(0, dp.getState());
		assertEquals(2, dp.getNumberOfOperations());
		UnitOfWork uow = AffinaTOPLinkSessionManager.getSession().acquireUnitOfWork();
		OnLineCardDestination online = OnLineCardDestination.locate(uow, null, "ONLINE1");
		// The holder is registered in the same unit of work so that it can be compared by identity
		// with the card destination that ONLINE1 returns for CARD1.
		assertSame(online.getCardDestination(uow, "CARD1"), uow.registerObject(dp.getHolder()));

		try {
			// Reusing DP1 for a different card still fails, so package ids must be unique within
			// the scope, whatever the card.
			submit("DP1", "CARD9");
			fail("a package id that exists in the scope was accepted");
		} catch (DuplicateDeliveryPackageException expected) {
		}
	}

	@Test
	public void holderCancelsOnlyTheNewestPackage() throws Exception {
		submit("OLD", "CARD2");
		submit("NEW", "CARD2");
		try {
			// OLD and NEW are both held for CARD2. Only the newer one, NEW, may be cancelled, and
			// the refused call leaves OLD in state 0.
			SDSExample.main(new String[] {"cancel", "SDS1", "ONLINE1", "OLD"});
			fail("a package that is not the newest was cancelled");
		} catch (CancelPackageException expected) {
		}
		SDSExample.main(new String[] {"cancel", "SDS1", "ONLINE1", "NEW"});
		assertEquals(0, locate("OLD").getState());
		assertEquals(4, locate("NEW").getState());
	}
}
