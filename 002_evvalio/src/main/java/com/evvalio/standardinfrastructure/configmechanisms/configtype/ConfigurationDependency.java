/*
 * Reports the configuration that an item's header refers to. It returns a one-entry array when the
 * header names one and an empty array when it does not.
 */
package com.evvalio.standardinfrastructure.configmechanisms.configtype;

import com.evvalio.standardinfrastructure.configbeans.ConfigBean;
import com.evvalio.standardinfrastructure.configbeans.VersionBean;
import com.evvalio.standardinfrastructure.configmechanisms.ConfigTypeDependency;

/**
 * An item depends on the configuration its header names, if it names one.
 */
public class ConfigurationDependency implements ConfigTypeDependency {

	public VersionBean[] getDependants(ConfigBean bean) {
		// When no configuration is named, it returns an empty array rather than null or an array
		// holding a null entry.
		if (bean.getHeader().getConfiguration() == null)
			return new VersionBean[0];
		// The header's own VersionBean is returned as it is, with no new bean built as the area
		// and scope cases do.
		return new VersionBean[] { bean.getHeader().getConfiguration() };
	}

	public String getDependantClassification() {
		return "Configuration";
	}
}
