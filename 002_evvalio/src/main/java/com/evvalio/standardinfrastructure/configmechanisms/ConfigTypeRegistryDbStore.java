package com.evvalio.standardinfrastructure.configmechanisms;

import com.evvalio.standardinfrastructure.configbeans.ConfigBean;
import com.evvalio.standardinfrastructure.configbeans.IllegalConstructionException;
import com.evvalio.standardinfrastructure.configbeans.VersionBean;
import com.evvalio.standardinfrastructure.multiissuer.AreaNotFoundException;
import com.evvalio.standardinfrastructure.multiissuer.ScopeNotFoundException;

/**
 * Locates an item of any registered type: asks the store of the type the
 * version bean's classification names.
 */
public class ConfigTypeRegistryDbStore {

	public ConfigTypeRegistryDbStore() {
	}

	/**
	 * @return the bean of the item, or null
	 * @throws IllegalConstructionException no type is registered for the classification
	 */
	public ConfigBean locateOne(VersionBean versionBean)
			throws ScopeNotFoundException, AreaNotFoundException, IllegalConstructionException {
		ConfigType type = ConfigTypeRegistry.getInstance().getConfigType(versionBean.getClassification());
		if (type == null)
			throw new IllegalConstructionException("no config type registered for " + versionBean);
		return type.getDbStore().locateOne(versionBean);
	}
}
