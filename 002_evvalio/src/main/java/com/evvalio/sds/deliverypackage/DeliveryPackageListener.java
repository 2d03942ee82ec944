package com.evvalio.sds.deliverypackage;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Provides the means by which the SDS may notify interested listeners of 
 * state/progress changes to a 'DeliveryPackage'. Applications should
 * implement this interface in order to receive notifications of these
 * changes.
 * 
 * The SDS will use this listener to ensure that interested applications are
 * informed about DeliveryPackage level progress.
 *
 * The application will use the information provided in the call-backs to determine
 * if it is interested in the particular event and to determine the current status
 * of delivery.
 */
public interface DeliveryPackageListener {
	/**
	 * Notifies the implementing application that a DeliveryPackage belonging to
	 * it has completed.  Completion does not necessarily mean the package was 
	 * successful.
	 * 
	 * @param xuow reference to the UnitOfWork associated with this event
	 * @param pkg reference to the delivery package which has completed
	 * @param result the result 
	 * @param success true if the delivery package was successful, false otherwise.
	 */
	void deliveryComplete(UnitOfWork xuow, DeliveryPackage pkg, DeliveryPackageResult result, boolean success);

	/**
	 * Notify the registered application that a DeliveryPackage belonging to it
	 * has been cancelled by the SDS.
	 * Check the 'reason' to determine what caused the cancellation.
	 *
	 * @param xuow reference to the UnitOfWork associated with this operation
	 * @param pkg the package handle for the delivery package which has been cancelled
	 * @param result reference to the DeliveryPackageResult for this package.
	 * @param reason the reason for the cancellation
	 */		
	void deliveryCancelled(UnitOfWork xuow, DeliveryPackage pkg, 
			DeliveryPackageResult result, String reason);


	/**
	 * Notifies the listener that a chunk of delivery elements associated with this package have been 
	 * delivered.
	 *
	 * @param success true if all elements in the chunk were successfully delivered.
	 */		
	void deliveryElementComplete(boolean success);
}
