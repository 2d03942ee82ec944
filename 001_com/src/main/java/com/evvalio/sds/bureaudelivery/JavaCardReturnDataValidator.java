package com.evvalio.sds.bureaudelivery;

import com.evvalio.sds.bureaudelivery.exception.ReturnDataValidatorException;

import java.util.Map;

/**
 * Validates production data for a java card platform (GP platform). Ensures that
 * the data contains data items that are mandatory for this platform, i.e, IIN &
 * CMK key set version.
 * 
 */
public class JavaCardReturnDataValidator implements ReturnDataValidator
{

	public static final String CMK_KEY_SET_VER = "GP.CMKKeySetVersion";	
	public static final String IIN = "GP.IIN";    
 
    
	/**
	 * The IIN and CMK key set version data items is REQUIRED for this platform.
     * So we ensure they exist in the return data.
	 * 
	 */
	public static final String[] requiredKeys = 
	{
		CMK_KEY_SET_VER,
		IIN
	};
	
	public void validateProductionData(Map aProductionData)
			throws ReturnDataValidatorException 
	{
		String aValue = null;
		
		for (int i=0; i<requiredKeys.length; i++)
		{
			if (!aProductionData.containsKey(requiredKeys[i]))
				throw new ReturnDataValidatorException(
					"Production Data Item \""
					+requiredKeys[i]
					+"\" not found, it is REQUIRED for the GP platform."
					);
			
			aValue = (String) aProductionData.get(requiredKeys[i]);
			
			if ((aValue == null)||(aValue.length() <= 0))
				throw new ReturnDataValidatorException(
						"Production Data Item \""
						+requiredKeys[i]
						+"\" is EMPTY! data for this item MUST be supplied."
						);
		}
	}

}
