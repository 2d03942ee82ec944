package com.evvalio.sds.destination;

import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.exception.CancelPackageException;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.deliverypackage.exception.InvalidDeliveryPackageException;
import com.evvalio.sds.destination.exception.CardNotAvailableException;
import com.evvalio.sds.destination.exception.DeliverPackagesException;
import com.evvalio.sds.destination.exception.DeliveryInProgressException;
import com.evvalio.sds.destination.exception.InvalidCardIdException;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowStub;
import com.evvalio.standardinfrastructure.multiissuer.Area;
import com.evvalio.standardinfrastructure.multiissuer.Scope;

import java.math.BigDecimal;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * A place delivery packages are submitted to and delivered from: an online card
 * destination (and its card destinations) or a bureau.
 */
public interface Destination
{
    /**
     * @return the identifier of the destination, unique within its scope.
     */
    String getDestinationId();

    /**
     * @return the area of the destination.
     */
    Area getArea();

    /**
     * Submits (stages) a delivery package at the destination.
     *
     * @param pkg the package.
     * @param batchOID OID of the batch the package belongs to, if any.
     * @param uow UnitOfWork to work in.
     * @param priority priority of the package.
     */
    void submitPackage(DeliveryPackage pkg, BigDecimal batchOID, UnitOfWork uow, int priority)
    throws InvalidCardIdException, InvalidDeliveryPackageException, ExternalProblemException;

    /**
     * Delivers all staged packages of the destination.
     *
     * @param observer listener told of the delivery.
     * @param client identifier of the requesting client.
     * @param uow UnitOfWork to work in.
     * @param priority priority of the delivery.
     * @return the stub of the delivery workflow, or null if none was started.
     */
    WorkflowStub deliverPackages(DestinationListener observer, short client, UnitOfWork uow, int priority)
    throws CardNotAvailableException, DeliveryInProgressException, DeliverPackagesException;

    /**
     * Cancels a staged package.
     *
     * @param packageId identifier of the package.
     * @param scope scope of the package.
     * @param forced true to force the cancellation.
     * @param uow UnitOfWork to work in.
     */
    void cancelPackage(String packageId, Scope scope, boolean forced, UnitOfWork uow)
    throws CancelPackageException;
}
