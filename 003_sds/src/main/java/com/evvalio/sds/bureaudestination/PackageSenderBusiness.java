package com.evvalio.sds.bureaudestination;

import com.evvalio.sds.bureaudestination.exception.PackageSendException;
import com.evvalio.sds.deliverypackage.DeliveryPackage;

import java.rmi.RemoteException;

/**
 * This is the SLSB interface to the concurrent sender
 */
public interface PackageSenderBusiness
{

	/**
	 * Sends a delivery package to a direct bureau.
	 *
	 * @param directBureau the bureau to send to
	 * @param pkg the package to send
	 * @param deliveryAttempt the delivery attempt number
	 * @throws PackageSendException
	 * @throws RemoteException
	 */
	public void send(final DirectBureau directBureau,
		final DeliveryPackage pkg,
		final int deliveryAttempt) throws PackageSendException,
		RemoteException;
}
