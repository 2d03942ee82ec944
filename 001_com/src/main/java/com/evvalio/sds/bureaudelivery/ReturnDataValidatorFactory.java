package com.evvalio.sds.bureaudelivery;

public class ReturnDataValidatorFactory
{
	public static ReturnDataValidator createReturnDataValidator(
		int aPlatformId)
	{
		switch (aPlatformId)
		{
			case 1:
			{
				return new MultosReturnDataValidator();
			}
			case 6:
			{
				return new MifareReturnDataValidator();
			}
			case 2:
			case 3:
			case 7:
			{
				return new JavaCardReturnDataValidator();
			}
		}
		
		return null;
	}
}
