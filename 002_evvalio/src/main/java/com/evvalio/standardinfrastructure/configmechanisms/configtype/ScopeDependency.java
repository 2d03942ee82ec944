/*
 * Reports the one Scope that a config item depends on, which is the scope that holds the item.
 */
package com.evvalio.standardinfrastructure.configmechanisms.configtype;

import com.evvalio.standardinfrastructure.configbeans.ConfigBean;
import com.evvalio.standardinfrastructure.configbeans.VersionBean;
import com.evvalio.standardinfrastructure.configmechanisms.ConfigTypeDependency;

/**
 * An item depends on the scope it is in.
 */
public class ScopeDependency implements ConfigTypeDependency {

	public VersionBean[] getDependants(ConfigBean bean) {
		// The scope name is passed twice, once as the scope and once as the dependant's own name,
		// and the fourth argument is null.
		return new VersionBean[] { new VersionBean(getDependantClassification(), bean.getScopeName(),
				bean.getScopeName(), null) };
	}

	public String getDependantClassification() {
		return "Scope";
	}
}
