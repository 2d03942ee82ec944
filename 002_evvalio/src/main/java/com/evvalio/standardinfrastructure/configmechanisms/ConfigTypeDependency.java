package com.evvalio.standardinfrastructure.configmechanisms;

import com.evvalio.standardinfrastructure.configbeans.ConfigBean;
import com.evvalio.standardinfrastructure.configbeans.VersionBean;

/**
 * A dependency of a config type on another: the items of the other type a
 * bean refers to, which must exist (imported with it or in the database).
 */
public interface ConfigTypeDependency {

	/**
	 * @return the items the bean refers to, of the dependant classification
	 */
	public VersionBean[] getDependants(ConfigBean bean);

	/**
	 * @return the classification of the items referred to
	 */
	public String getDependantClassification();
}
