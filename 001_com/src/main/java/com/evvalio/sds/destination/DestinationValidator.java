package com.evvalio.sds.destination;

import com.evvalio.standardinfrastructure.multiissuer.Scope;

import java.util.Vector;

public interface DestinationValidator {

	
	/**
	 * Determine if the destination id and scope are valid.
	 * 
	 * @param scope
	 * @param dest
	 */
	public boolean validate(Scope scope, String dest);
	
	
	/**
	 * Determine if the destination id and scope are valid.
	 * 
	 * @param scope
	 * @param dest
	 */
	public boolean validate(String scope, String dest);
	
	
	/**
	 * Determine is the passed in Destination object
	 * contains a valid destination id for its scope.
	 * 
	 * @param dest
	 * @return null if not valid
	 */
	public Destination validate (Destination dest);
	
	
	/**
	 * Find and return all of the valid Destinations 
	 * contained in the passed in list of Destinations.
	 * 
	 * @param destinations
	 */
	public Vector validate (Vector destinations);
	
}
