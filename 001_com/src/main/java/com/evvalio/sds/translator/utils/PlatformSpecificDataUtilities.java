package com.evvalio.sds.translator.utils;

import com.evvalio.sds.cardoperation.CardOperation;
import com.evvalio.sds.translator.exception.TranslationFailureException;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;

/*  
 * Static helpers for reading platform-specific data from a card operation.
 * They throw TranslationFailureExceptions when the requested data is missing.
 */

public class PlatformSpecificDataUtilities {
	

		
	// Get data element value from platform-specific data of operation. Do not return Data Store Element.
	public static Object getPlatformSpecificDataValue(CardOperation operation, String key) 
			throws TranslationFailureException
	{
		DataStoreElement result = operation.getPlatformSpecificData(key);
		if (result == null)
			throw new TranslationFailureException("Data element "+key+" cannot be found in operation: id="+operation.getId());
		Object r = result.getValue();
		if (r == null)
			throw new TranslationFailureException("Data element "+key+" cannot be found in operation: id="+operation.getId());
		return r;
	}
	
	
	public static Object getPlatformSpecificData(CardOperation operation, String key) 
			throws TranslationFailureException
	{
		Object result = operation.getPlatformSpecificData(key);
		if (!key.equals("REPERSO") && result == null)// REPERSO may be blank, so no exception is thrown for it.
			throw new TranslationFailureException("Data element "+key+" cannot be found in operation: id="+operation.getId());
		return result;
	}
	
}
