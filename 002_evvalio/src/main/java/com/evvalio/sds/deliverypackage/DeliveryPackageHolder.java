package com.evvalio.sds.deliverypackage;

/**
 * Implemented by any resource that wishes to act as a holder of a
 * DeliveryPackage.
 * 
 * @see DeliveryPackage
 */
public interface DeliveryPackageHolder {
	/**
	 * Retrieve a String, which uniquely identifies the holder.
	 */
	String getHolderId();
}
