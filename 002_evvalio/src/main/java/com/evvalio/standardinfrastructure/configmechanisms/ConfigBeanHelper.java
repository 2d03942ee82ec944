package com.evvalio.standardinfrastructure.configmechanisms;

import com.evvalio.standardinfrastructure.configbeans.ConfigBean;

import java.util.ArrayList;

public class ConfigBeanHelper {

	/**
	 * @return the config beans of the list as an array
	 */
	public static ConfigBean[] createConfigBeanArray(ArrayList beans) {
		return (ConfigBean[]) beans.toArray(new ConfigBean[beans.size()]);
	}
}
