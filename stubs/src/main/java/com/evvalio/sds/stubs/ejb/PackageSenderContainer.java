/*
 * Stand-in for the EJB container of the application server (a host, not rebuilt here).
 * It plays the home and the remote object the container gives the PackageSender bean: the naming stand-in
 * binds it at java:comp/env/ejb/StdBatchPackageSender, create() returns it, and send() runs the bean
 * (com.evvalio.sds.bureaudestination.PackageSenderBean) in the caller's thread. The other EJBHome and
 * EJBObject methods do nothing.
 */
package com.evvalio.sds.stubs.ejb;

import com.evvalio.sds.bureaudestination.DirectBureau;
import com.evvalio.sds.bureaudestination.PackageSender;
import com.evvalio.sds.bureaudestination.PackageSenderBean;
import com.evvalio.sds.bureaudestination.PackageSenderHome;
import com.evvalio.sds.bureaudestination.exception.PackageSendException;
import com.evvalio.sds.deliverypackage.DeliveryPackage;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;

public class PackageSenderContainer implements PackageSenderHome, PackageSender
{
	private final PackageSenderBean m_bean = new PackageSenderBean();

	public PackageSender create()
	{
		return this;
	}

	public void send(DirectBureau directBureau, DeliveryPackage pkg, int deliveryAttempt) throws PackageSendException
	{
		m_bean.send(directBureau, pkg, deliveryAttempt);
	}

	public void remove(Handle handle)
	{
	}

	public void remove(Object primaryKey)
	{
	}

	public EJBMetaData getEJBMetaData()
	{
		return null;
	}

	public HomeHandle getHomeHandle()
	{
		return null;
	}

	public EJBHome getEJBHome()
	{
		return this;
	}

	public Object getPrimaryKey()
	{
		return null;
	}

	public void remove()
	{
	}

	public Handle getHandle()
	{
		return null;
	}

	public boolean isIdentical(EJBObject obj)
	{
		return obj == this;
	}
}
