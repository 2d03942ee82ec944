package com.evvalio.sds.destination;

import java.io.Serializable;

public class DestinationType implements Serializable{

	//Constants for Destination Type
	public static final int FULL_BUILD = 1;
	public static final int BUILDABLE_IMAGE = 2;


	//Get Destination String from ID
	public static String getDescriptin(int id)
	{
		if (id == FULL_BUILD)
			return "FULL_BUILD";
		else
			return "BUILDABLE_IMAGE";
	}


	//This class shouldn't be instantiated
	private DestinationType()
	{
	}
}
