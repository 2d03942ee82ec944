package com.evvalio.standardinfrastructure.configbeans;

/**
 * The config bean of an Area: its header's id is the area's name, within the
 * header's scope.
 */
public class AreaBean extends AbstractConfigBean {

	public static final String classification = "Area";

	public String getClassification() {
		return classification;
	}
}
