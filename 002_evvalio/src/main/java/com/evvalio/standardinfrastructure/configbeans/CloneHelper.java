package com.evvalio.standardinfrastructure.configbeans;

public class CloneHelper {

	/**
	 * Completes the shallow clone of a config bean: gives it its own copy of
	 * the original's header.
	 *
	 * @param clone the result of Object.clone() on the original
	 * @param original the bean cloned
	 * @return the clone
	 */
	public static ConfigBean cloneConfigBean(ConfigBean clone, ConfigBean original) throws CloneNotSupportedException {
		if (original.getHeader() != null)
			clone.setHeader((VersionHeaderBean) original.getHeader().clone());
		return clone;
	}

	/**
	 * @return a copy of the version bean, null for null
	 */
	public static VersionBean cloneVersionBean(VersionBean versionBean) {
		if (versionBean == null)
			return null;
		return new VersionBean(versionBean.getClassification(), versionBean.getScopeName(), versionBean.getId(),
				versionBean.getVersion());
	}
}
