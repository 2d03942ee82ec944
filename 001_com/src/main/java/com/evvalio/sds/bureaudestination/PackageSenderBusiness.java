package com.evvalio.sds.bureaudestination;

import com.evvalio.sds.bureaudestination.exception.PackageSendException;
import com.evvalio.sds.deliverypackage.DeliveryPackage;

import java.rmi.RemoteException;

/**
 * Business methods for the Package Sender component.
 *
 */

public interface PackageSenderBusiness {

    /**
     * Sends the given Delivery Package to the bureau.
     */
    public void send(DeliveryPackage pkg,
                     int sendOption) throws PackageSendException, RemoteException;

}
