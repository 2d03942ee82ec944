package com.evvalio.standardinfrastructure.configbeans;

/**
 * The config bean of a Configuration: its header names it.
 */
public class ConfigurationBean extends AbstractConfigBean {

	public static final String classification = "Configuration";

	public String getClassification() {
		return classification;
	}
}
