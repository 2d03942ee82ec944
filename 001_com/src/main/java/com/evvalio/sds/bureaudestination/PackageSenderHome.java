package com.evvalio.sds.bureaudestination;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Remote home interface for Package Sender enterprise bean.
 * 
 */

public interface PackageSenderHome extends EJBHome
{	
    public PackageSender create()
        throws RemoteException, CreateException;
    
    public PackageSender create(DirectBureau bureau)
    throws RemoteException, CreateException;
    
}//End PackageSenderHome
