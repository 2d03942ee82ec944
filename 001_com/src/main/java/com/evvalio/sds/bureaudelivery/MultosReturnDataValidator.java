package com.evvalio.sds.bureaudelivery;

import com.evvalio.sds.bureaudelivery.exception.ReturnDataValidatorException;

import java.util.Map;

/**
 * Validates production data for a multos platform. Ensures that
 * the data contains data items that are mandatory for this platform.
 * 
 */
public class MultosReturnDataValidator implements ReturnDataValidator
{
	/**
	 * The data items that mandatory for this platform.
	 * 
	 */
	public static final String[] MULTOS_PROD_DATA_ITEMS = 
	{
		"Multos.MCDNumber",
		"Multos.MCDPublicKey",
		"Multos.MULTOS_Data",
		"Multos.ManfData"
	};

	public void validateProductionData(Map aProductionData)
			throws ReturnDataValidatorException 
	{
		for (int i=0; i<MULTOS_PROD_DATA_ITEMS.length; i++)
		{
			if (!aProductionData.containsKey(MULTOS_PROD_DATA_ITEMS[i]))
				throw new ReturnDataValidatorException(
						"Production Data Item "
						+MULTOS_PROD_DATA_ITEMS[i]
						+" not found."
						);
		}
		
	}

}
