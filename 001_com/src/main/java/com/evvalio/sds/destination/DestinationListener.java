package com.evvalio.sds.destination;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Implementers of the interface will use this object for returning the result of the delivery.
 */
public interface DestinationListener {
    public void deliveryPosted(UnitOfWork uow, String destinationId, DestinationResult deliveryResult);
    public void deliveryComplete(UnitOfWork uow, String destinationId, DestinationResult deliveryResult);
    public void deliveryProgress(int totalElements, int completedElements, int failedElements, long meanDeliveryTimePerPackage);
}
