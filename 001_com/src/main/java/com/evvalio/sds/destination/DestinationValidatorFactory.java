/*
 * Lazily builds one shared RegExDestinationValidator and returns that same instance on every call.
 */
package com.evvalio.sds.destination;

public class DestinationValidatorFactory {
	
	private static DestinationValidator m_instance = null;
	
	public static DestinationValidator instance()
	{
		// Locking on the class stops concurrent first calls from creating two validators.
		synchronized (DestinationValidatorFactory.class) 
		{
			if(m_instance == null)
			{
				m_instance = new RegExDestinationValidator();
			}
		}
		
		return m_instance;
	}
}
