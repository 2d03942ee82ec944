/*
 * Reports the one Area that a config item depends on. The scope comes from the item itself and the
 * area name from its header, so each item yields exactly one dependant.
 */
package com.evvalio.standardinfrastructure.configmechanisms.configtype;

import com.evvalio.standardinfrastructure.configbeans.ConfigBean;
import com.evvalio.standardinfrastructure.configbeans.VersionBean;
import com.evvalio.standardinfrastructure.configmechanisms.ConfigTypeDependency;

/**
 * An item depends on the area of its scope its header names.
 */
public class AreaDependency implements ConfigTypeDependency {

	public VersionBean[] getDependants(ConfigBean bean) {
		// The classification is taken from getDependantClassification so that both methods report
		// "Area", and the fourth argument is passed as null.
		return new VersionBean[] { new VersionBean(getDependantClassification(), bean.getScopeName(),
				bean.getHeader().getAreaName(), null) };
	}

	public String getDependantClassification() {
		return "Area";
	}
}
