/*
 * Picks the production-data validator for a platform id: Multos, Mifare, or the Java card checks
 * for the three GP-style platforms.
 */
package com.evvalio.sds.bureaudelivery;

import com.evvalio.sds.cardoperation.PlatformType;

public class ReturnDataValidatorFactory
{
	public static ReturnDataValidator createReturnDataValidator(
		int aPlatformId)
	{
		switch (aPlatformId)
		{
			case PlatformType.MULTOS_4:
			{
				return new MultosReturnDataValidator();
			}
			case PlatformType.MIFARE:
			{
				return new MifareReturnDataValidator();
			}
			case PlatformType.GALACTIC_2_05:
			case PlatformType.GALACTIC_2_1:
			case PlatformType.STANDARD_GP:
			{
				return new JavaCardReturnDataValidator();
			}
		}
		
		// Any other id returns null, so callers must check for it.
		return null;
	}
}
