package com.evvalio.sds.deliverypackage;

import com.evvalio.sds.deliverypackage.exception.DuplicateDeliveryPackageException;
import com.evvalio.standardinfrastructure.multiissuer.Scope;

import org.eclipse.persistence.sessions.UnitOfWork;

public interface DeliveryPackageLocator 
{
    /**
     * Obtains a package using the delivery package locator.
     * 
     * @param uow
     * @param pid
     * @param scope
     * @return DeliveryPackage object
     * @throws DuplicateDeliveryPackageException
     */
    public DeliveryPackage getPackage(UnitOfWork uow, String pid, Scope scope) 
    throws DuplicateDeliveryPackageException;
}
