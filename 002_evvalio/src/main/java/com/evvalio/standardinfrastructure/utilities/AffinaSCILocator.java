/*
 * Gives every caller the same AffinaSCI instance, created once when the class is initialised.
 */
package com.evvalio.standardinfrastructure.utilities;

import com.evvalio.standardinfrastructure.security.AffinaSCI;

/**
 * Finds the crypto engine.
 */
public class AffinaSCILocator {

	private static final AffinaSCI sci = new AffinaSCI();

	private AffinaSCILocator() {}

	public static AffinaSCI locate() {
		return sci;
	}
}
