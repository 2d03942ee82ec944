/*
 * Reports which versioned items a config bean depends on: a DirectBureauBean yields its security
 * data set as its single dependant, and any other bean yields none, while the dependant
 * classification labels that kind of item.
 */
package com.evvalio.sds.configmechanisms.configtype;

import com.evvalio.sds.configbeans.DirectBureauBean;
import com.evvalio.standardinfrastructure.configbeans.ConfigBean;
import com.evvalio.standardinfrastructure.configbeans.VersionBean;
import com.evvalio.standardinfrastructure.configmechanisms.ConfigTypeDependency;

public class DirectBureauEncryptedKeyDependency implements ConfigTypeDependency
{
    public VersionBean[] getDependants(ConfigBean bean)
    {
    	if ((bean instanceof DirectBureauBean)==false)
    	{
    		// An empty array rather than null, so callers can iterate the result without a null
    		// check.
    		return new VersionBean[0];
    	}
        DirectBureauBean directBean = (DirectBureauBean) bean;
        return new VersionBean[] {directBean.getSecurityDataSet()};
    }

    public String getDependantClassification()
    {
        return "SecurityDataSet";
    }
}
