/*
 * Declares the remote EJB home through which clients obtain a PackageSender bean instance.
 */
package com.evvalio.sds.bureaudestination;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface PackageSenderHome extends EJBHome
{
public PackageSender create() throws RemoteException,  CreateException;
}
