package com.evvalio.standardinfrastructure.configbeans;

public class VersionBeanHelper {

	/**
	 * @return the version bean that names the given config bean
	 */
	public static VersionBean createVersionBean(ConfigBean bean) {
		return new VersionBean(bean.getClassification(), bean.getScopeName(), bean.getId(), bean.getVersion());
	}
}
