package com.evvalio.sds.bureaudestination;

import com.evvalio.sds.destination.exception.DeliverPackagesException;

/**
 * This interface defines the behaviour of a class that 
 * is responsible for sending a request to deliver
 * one or more Delivery Packages ready for delivery.
 */
public interface DeliveryRequester 
{
	/**
	 * Requests the delivery of one or more Delivery Packages.
	 *
	 * @param destScope TRN scope that the package destination's ID refers to.
	 * @param destPackageDestId The ID of the destination to use when sending the Delivery Package   
	 * @param batchSize The number of Delivery Packages to request for delivery.
	 * @param interval The interval value.
	 * 
	 * @throws DeliverPackagesException Thrown if an error occurs preventing the delivery of the Delivery Packages. 
	 */
	public void deliverPackages(String destScope, String destPackageDestId, short batchSize, int interval) throws DeliverPackagesException;	
}
