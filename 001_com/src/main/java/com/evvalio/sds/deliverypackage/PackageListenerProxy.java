package com.evvalio.sds.deliverypackage;

import com.evvalio.sds.client.ClientInfo;
import com.evvalio.sds.exception.DuplicateDBObjectException;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import org.eclipse.persistence.sessions.UnitOfWork;

/** 
 * Proxy class for Package Listeners. Holds either a listener IOR string or a
 * buffered listener for the client.
 */
public class PackageListenerProxy implements DeliveryPackageListener
{
	private BufferedDeliveryPackageListener m_bufferedListener = null;
	private String m_pkgListenerIOR = null;
	private short m_clientId = 0;
	
	/**
	 * Construct the proxy using the IOR as a CORBA listener 
	 */
	public PackageListenerProxy(short clientId, String listener)
	{
		m_clientId = clientId;
		m_pkgListenerIOR = listener;
		m_bufferedListener = null;
	}
	
	/**
	 * Construct the proxy using the buffering mechanism 
	 */
	public PackageListenerProxy(short clientId)
	{
		m_clientId = clientId;
		m_pkgListenerIOR = null;
		m_bufferedListener = new BufferedDeliveryPackageListener(clientId);
	}
	
	public void deliveryComplete(UnitOfWork uow, DeliveryPackage pkg, DeliveryPackageResult result, boolean bureauindicator) 
	{
	}
	
	public void deliveryCancelled(UnitOfWork uow, DeliveryPackage dp, DeliveryPackageResult result, String explanation) 
	{
	}

	/*
	 * delivery of any element is complete, do nothing
	 */
	public void deliveryElementComplete(boolean successful)
	{

	}

	/**
	 * Clears the package listener IOR held by this proxy and in the client's Client Info.
	 */
	private void clearClientReference(UnitOfWork uow) {
		m_pkgListenerIOR = null;
		
		ClientInfo client = null;
		try 
		{
			client = ClientInfo.locate(uow, m_clientId);
		} catch (DuplicateDBObjectException ddoe) {
			Message.alarm("   --- Duplicate Client objects found: Client Id = " + m_clientId);
		}
		Message.trace("Clear Package Listener IOR in Client Info");
		client.setPackageListener(null);
	}

}
