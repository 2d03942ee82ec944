/*
 * Builds the delivery package listener proxy for a client from its stored ClientInfo record. A
 * stored listener reference longer than 10 characters gives a proxy bound to that reference. A
 * missing or shorter one gives a proxy holding only the client id. An unknown client gives null.
 */
package com.evvalio.sds.deliverypackage;

import com.evvalio.sds.client.ClientInfo;
import com.evvalio.sds.exception.DuplicateDBObjectException;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import org.eclipse.persistence.sessions.UnitOfWork;

public class PackageListenerLocatorImpl implements PackageListenerLocator
{

	public DeliveryPackageListener getDefaultPackageListener(short clientId, UnitOfWork uow) throws DuplicateDBObjectException
	{
		String title = "DeliveryPackageLocatorImpl.getDefaultPackageListener(): ";
		Message.trace(title + "clientId = " + clientId);
		
		DeliveryPackageListener pkgListenerProxy = null;	
		String listenerIOR = null;
		
		//get the clientInfo from the Database and then its PackageListener IOR
		ClientInfo client = ClientInfo.locate(uow, clientId);
		if(client !=null)
		{
			listenerIOR = client.getPackageListener();
			// The length test treats short values as no listener. For example, a 10-character
			// string fails because 10 is not greater than 10, and the client gets the client-only
			// proxy.
			if (listenerIOR != null && listenerIOR.length() > 10) {
				Message.trace("   ---- listenerIOR length = " + listenerIOR.length());
				Message.trace("   ---- Valid listener found and returned");
				PackageListenerProxy proxy = new PackageListenerProxy(clientId, listenerIOR);
				pkgListenerProxy = proxy;
			} else {
				Message.trace("   ---- No listener found, so must buffer");
				PackageListenerProxy proxy = new PackageListenerProxy(clientId);
				pkgListenerProxy = proxy;
			}
		} else {
				Message.trace("   ---- No client or listener found - error");
				pkgListenerProxy = null;
	    	}
    		

		// Callers must handle null, which is returned only when no ClientInfo is found for
		// clientId.
		return pkgListenerProxy;
	}

}
