/*
 * Stores delivery outcomes for one client in the database instead of passing them on. Completion
 * and cancellation both create the supplied DeliveryPackageResult in the caller's unit of work.
 * areBufferedNotifications then reports whether any stored results exist for the client id given
 * at construction. Element completion and requests to deliver buffered notifications are ignored.
 * An empty package id or a duplicate result is logged as an error and an alarm, never thrown.
 */
package com.evvalio.sds.deliverypackage;

import com.evvalio.sds.destination.exception.InvalidPackageListenerException;
import com.evvalio.sds.exception.DuplicateDBObjectException;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.util.Iterator;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Package listener that stores delivery notifications in the Database.
 */
public class BufferedDeliveryPackageListener implements DeliveryPackageListener
{
	/**
	 * The client whose results are looked up. It stays 0 only for an instance made by the private
	 * no-argument constructor.
	 */
	short m_clientId = 0;
	
	/**
	 * Private, so code outside this class must always supply a client id.
	 */
	private BufferedDeliveryPackageListener()
	{
		super();
	}
	
	public BufferedDeliveryPackageListener(short clientId)
	{
		m_clientId = clientId;
	}
	
	public short getClientId()
	{
		return m_clientId;
	}
	
	public void deliveryComplete(UnitOfWork uow, DeliveryPackage dpkg, DeliveryPackageResult result, boolean bureauindicator) 
	{
		
		String packageId = dpkg.getPackageId();
		
		Message.trace("BufferedPackageListener.deliveryComplete(): clientId="+ m_clientId);
		// An empty id is reported but does not stop the store below. A null id would throw at this
		// length check before anything is stored.
		if (packageId.length() == 0){
			Message.error("ERROR - Package Delivered Notification Failed : No Package Identifier");
			Message.alarm("ERROR - Package Delivered Notification Failed : No Package Identifier");			
		}
		
		Message.trace("Store Delivery Complete Notification for : " + packageId );
		try
		{
			// A DuplicateDBObjectException is logged and swallowed here, so the caller carries on
			// as if the store had worked.
			DeliveryPackageResult.create(result, uow);
		}
		catch (DuplicateDBObjectException ddoe)
		{
		     Message.error("ERROR - Package Complete Notification Failed : Database Error - Duplicate Package Result Detected for : " + packageId);
		     Message.alarm("ERROR - Package Complete Notification Failed : Database Error - Duplicate Package Result Detected for : " + packageId);
		}
	}
	
	// If delivery of a Package is cancelled, the specified details are stored in the Database
	public void deliveryCancelled(UnitOfWork uow, DeliveryPackage dpkg, DeliveryPackageResult result, String explanation) 
	{
		Message.trace("BufferedPackageListener.deliveryCancelled(): clientId="+ m_clientId);

		String packageId = dpkg.getPackageId();
		
		// As in deliveryComplete, an empty id is logged but the result is still created.
		if (packageId.length() == 0){
			Message.error("ERROR - Package Cancelled Notification Failed : No Package Identifier");
			Message.alarm("ERROR - Package Cancelled Notification Failed : No Package Identifier");			
		}
		Message.trace("Store Cancel Notification for : " + packageId );
		try
		{
			DeliveryPackageResult.create(result, uow);
		}
		catch (DuplicateDBObjectException ddoe)
		{
		     Message.error("ERROR - Package Cancelled Notification Failed : Database Error - Duplicate Package Result Detected for : " + packageId);
		     Message.alarm("ERROR - Package Cancelled Notification Failed : Database Error - Duplicate Package Result Detected for : " + packageId);
		}
	}

	public void deliveryElementComplete(boolean successful) 
	{
		// Do nothing.
	}

	public void deliverBufferedNotifications(UnitOfWork uow, String listener) throws InvalidPackageListenerException
	{
    	// Do nothing. If received, ignore and continue.
	}
	
	// Are there some buffered objects?
	public boolean areBufferedNotifications(UnitOfWork uow)
	{
		Message.trace("BufferedPackageListener.areBufferedNotifications(): clientId = "+ m_clientId);
		// Only whether a first element exists matters here. No results are read, removed or
		// changed.
		Iterator itdpackage = DeliveryPackageResult.locateAll(uow, m_clientId);
		if (itdpackage.hasNext())
		{
			Message.trace("Buffered Notifications ARE present");
			return true;
		} else {
			Message.trace("NO Buffered Notifications present");
			return false;
		}
	}

}
