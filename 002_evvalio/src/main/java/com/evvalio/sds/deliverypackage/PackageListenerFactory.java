package com.evvalio.sds.deliverypackage;

import com.evvalio.sds.exception.DuplicateDBObjectException;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * This factory class serves as a central point for the 
 * SDS where it can retrieve a handle to the DeliveryPackageListener
 * on which it should notify if there are any DeliveryPackage level
 * events.
 */

public class PackageListenerFactory {
	private static PackageListenerFactory m_factory;
	private PackageListenerLocator m_locator = null;
	
	
	public static PackageListenerFactory getInstance() {
		if (m_factory == null) {
			m_factory = new PackageListenerFactory();
		}
		
		return(m_factory);
	}
	
	
	/**
	 * 
	 * Registers the listener locator with the SDS.
	 * The clientId is currently not used.
	 * 
	 * @param locator
	 * @param clientId
	 */
	public void registerListenerLocator(PackageListenerLocator locator, short clientId) {
		Message.trace("PackageListenerFactory.registerListenerLocator(): ");
		m_locator = locator;
	}
	
	
	/**
	 * This method is called by the SDS sub-system whenever it wishes to determine the default
	 * PackageListener implementation to notify.
	 * 
	 * @param clientId - the id associated with the client if it is needed to determine the listener
	 * for this client.
	 * @return an instance of the PackageListener registered for the specified client, or null if
	 * no locator has been registered
	 * @throws DuplicateDBObjectException 
	 */ 
	public DeliveryPackageListener getDefaultPackageListener(short clientId, UnitOfWork uow) 
		throws DuplicateDBObjectException {
		final String title = "PackageListenerFactory.getDefaultPackageListener(): ";
		Message.trace(title);
		
		if (m_locator != null) {
			return(m_locator.getDefaultPackageListener(clientId, uow));
		}
		else {
			Message.error(title + "No PackageListenerLocator Implementation has been");
			Message.error("registered by the SDS - all Package level notifications will FAIL");
			Message.alarm(title + "No PackageListenerLocator Implementation has been");
			Message.alarm("registered by the SDS - all Package level notifications will FAIL");
			
			return(null);
		}
	}
}
