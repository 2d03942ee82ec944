package com.evvalio.sds.bureaudelivery;

import com.evvalio.sds.bureaudelivery.exception.ReturnDataValidatorException;

import java.util.Map;

/**
 * Validates production data for a mifare platform. Ensures that
 * the data contains data items that are mandatory for this platform.
 * 
 */
public class MifareReturnDataValidator implements ReturnDataValidator
{
	/**
	 * The data items that mandatory for this platform.
	 * 
	 */
	public static final String[] MIFARE_PROD_DATA_ITEMS = 
	{
		"SystemNumber",
		"SoftwareVersion",
		"IssuanceOperator",
		"SignedCCHSData",
		"EngravedID",
		"ReceiptDateTime",
		"RemakeCount",
		"CardStockUsed"
	};

	public void validateProductionData(Map aProductionData)
			throws ReturnDataValidatorException 
	{
		for (int i=0; i<MIFARE_PROD_DATA_ITEMS.length; i++)
		{
			if (!aProductionData.containsKey(MIFARE_PROD_DATA_ITEMS[i]))
				throw new ReturnDataValidatorException(
						"Production Data Item "
						+MIFARE_PROD_DATA_ITEMS[i]
						+" not found."
						);
		}
	}

}
