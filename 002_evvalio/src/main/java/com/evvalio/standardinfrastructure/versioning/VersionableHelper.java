package com.evvalio.standardinfrastructure.versioning;

import com.evvalio.standardinfrastructure.configbeans.VersionBean;
import com.evvalio.standardinfrastructure.security.SecurityDataSet;

public class VersionableHelper {

	/**
	 * @return the version bean that names the security data set, null for null
	 */
	public static VersionBean createVersionBean(SecurityDataSet securityDataSet) {
		if (securityDataSet == null)
			return null;
		return new VersionBean(SecurityDataSet.getVersionClassification(), securityDataSet.getScope().getName(),
				securityDataSet.getId(), securityDataSet.getVersion());
	}
}
