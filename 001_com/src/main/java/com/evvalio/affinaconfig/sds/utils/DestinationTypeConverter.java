/*
 * Translates destination type ids to and from their XML names.
 */
package com.evvalio.affinaconfig.sds.utils;

public class DestinationTypeConverter
{
	public static final String FULL_BUILD = "fullBuild";
	public static final String BUILDABLE_IMAGE = "buildableImage";
	
	// destination type ids: 0 = unset, 1 = full build, 2 = buildable image
	public static String print(int aVal)
	{
		// Ids other than 1 and 2, such as 0 or 5, print as an empty string.
		String result = "";
		if (aVal == 2) 
			result = BUILDABLE_IMAGE;
		else
			if (aVal == 1) result = FULL_BUILD;
		return result;
	}
	
	/**
	 * Unknown names give 0, so parse("other") returns 0. A null name throws NullPointerException
	 * because equals is called on it.
	 */
	public static int parse(String aVal)
	{
		int result = 0;
		if (aVal.equals(BUILDABLE_IMAGE)) 
			result = 2;
		else
			if (aVal.equals(FULL_BUILD)) result = 1;
		return result;
	}
}
