/*
 * Thrown by Area.locate when no area has the name; getAreaName returns that name.
 */
package com.evvalio.standardinfrastructure.multiissuer;

public class AreaNotFoundException extends Exception {
	private String m_areaName;

	public AreaNotFoundException(String areaName) {
		super("Area not found: " + areaName);
		m_areaName = areaName;
	}

	public String getAreaName() {
		return m_areaName;
	}
}
