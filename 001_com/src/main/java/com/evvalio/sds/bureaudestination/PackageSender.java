package com.evvalio.sds.bureaudestination;

import javax.ejb.EJBObject;

/**
 * Remote interface for PackageSender enterprise bean.
 * 
 */
public interface PackageSender extends EJBObject, PackageSenderBusiness {

}
