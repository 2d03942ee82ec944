package com.evvalio.affinaconfig.standardinfrastructure.utils;

import com.evvalio.affinaconfig.generated.XMLVersion;
import com.evvalio.standardinfrastructure.configbeans.VersionBean;

public class XMLUtilities {

	/**
	 * @return the version bean of the classification that the XML version names
	 */
	public static VersionBean createVersionBean(XMLVersion version, String classification) {
		return new VersionBean(classification, version.getScopeName(), version.getId(), version.getVersion());
	}

	/**
	 * @return the XML form of the version bean, an item of the classification
	 */
	public static XMLVersion createXMLVersion(VersionBean versionBean, String classification) {
		XMLVersion version = new XMLVersion();
		version.setId(versionBean.getId());
		version.setScopeName(versionBean.getScopeName());
		version.setVersion(versionBean.getVersion());
		return version;
	}
}
