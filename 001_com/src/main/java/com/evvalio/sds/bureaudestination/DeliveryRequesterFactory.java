package com.evvalio.sds.bureaudestination;

/**
 * This interface defines the behaviour of a factory, that provides concrete instances of DeliveryRequester implementations.
 */
public interface DeliveryRequesterFactory 
{	
	/**
	 * Create an instance of a concrete DeliveryRequester implementation.
	 * 
	 * @return an instance of a concrete DeliveryRequester implementation
	 */
	public DeliveryRequester createDeliveryRequester();
}
