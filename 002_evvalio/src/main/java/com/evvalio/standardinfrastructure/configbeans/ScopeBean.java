package com.evvalio.standardinfrastructure.configbeans;

/**
 * The config bean of a Scope: its header's id is the scope's name.
 */
public class ScopeBean extends AbstractConfigBean {

	public static final String classification = "Scope";

	public String getClassification() {
		return classification;
	}
}
