package com.evvalio.sds.deliverypackage;

import com.evvalio.sds.exception.DuplicateDBObjectException;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * 
 * Provides a method for locating the PackageListener instance
 * for a given client.
 */
public interface PackageListenerLocator {
	/**
	 * This method is called by the SDS sub-system whenever it wishes to determine the default
	 * PackageListener implementation to notify.
	 * 
	 * @param clientId - the id associated with the client if it is needed to determine the listener
	 * for this client.
	 * @return an instance of the PackageListener registered for the specified client
	 * @throws DuplicateDBObjectException 
	 */ 
	public DeliveryPackageListener getDefaultPackageListener(short clientId, UnitOfWork uow)
		throws DuplicateDBObjectException;
}
