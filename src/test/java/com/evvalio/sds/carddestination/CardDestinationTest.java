/*
 * Checks that submitPackage on a CardDestination for card CARD1 rejects a package for CARD2 with
 * InvalidDeliveryPackageException, and stages one for "card1" by making the destination both its
 * holder and its listener.
 */
package com.evvalio.sds.carddestination;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.exception.InvalidDeliveryPackageException;

/** CommonDestinationImpl.submitPackage with CardDestination's rule: only packages for its own card are staged. */
public class CardDestinationTest {

	@Test
	public void stagesOnlyThePackagesOfItsCard() throws Exception {
		CardDestination dest = new CardDestination(() -> "online", null, "CARD1");

		DeliveryPackage other = new DeliveryPackage("DP1", "CARD2", (short) 1, 2, 30, 0L, false);
		try {
			dest.submitPackage(other, null, null, 0);
			fail("a package for another card was accepted");
		} catch (InvalidDeliveryPackageException expected) {
		}

		// The card id is given in lower case and still matches CARD1, so the card check ignores
		// case.
		DeliveryPackage own = new DeliveryPackage("DP2", "card1", (short) 1, 2, 30, 0L, false);
		assertNull(own.getHolder());
		dest.submitPackage(own, null, null, 0);
		assertSame(dest, own.getHolder());
		assertSame(dest, own.getListener());
	}
}
