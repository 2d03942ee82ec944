package com.evvalio.standardinfrastructure.configbeans;

import java.util.Map;
import java.util.TreeMap;

/**
 * The config bean of a SecurityDataSet: its header names it; it holds its
 * named keys.
 */
public class SecurityDataSetBean extends AbstractConfigBean {

	public static final String classification = "SecurityDataSet";

	/**
	 * The key values (hex) by key name, in name order.
	 */
	private Map<String, String> keys = new TreeMap<String, String>();

	public Map<String, String> getKeys() {
		return keys;
	}

	public String getClassification() {
		return classification;
	}
}
