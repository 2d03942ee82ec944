/*
 * Reports what a batch bureau config bean depends on: its one security data set version, under the
 * classification "SecurityDataSet". Any other kind of bean has no dependants.
 */
package com.evvalio.sds.configmechanisms.configtype;

import com.evvalio.sds.configbeans.BatchBureauBean;
import com.evvalio.standardinfrastructure.configbeans.ConfigBean;
import com.evvalio.standardinfrastructure.configbeans.VersionBean;
import com.evvalio.standardinfrastructure.configmechanisms.ConfigTypeDependency;

public class BatchBureauEncryptedKeyDependency implements ConfigTypeDependency 
{
    public VersionBean[] getDependants(ConfigBean bean)
    {
    	// A bean of any other type gets an empty array rather than null, so callers can loop over
    	// the result without a null check.
    	if ((bean instanceof BatchBureauBean)==false)
    	{
    		return new VersionBean[0];
    	}
        BatchBureauBean batchBean = (BatchBureauBean) bean;
        return new VersionBean[] {batchBean.getSecurityDataSet()};
    }

    public String getDependantClassification()
    {
        return "SecurityDataSet";
    }
}
