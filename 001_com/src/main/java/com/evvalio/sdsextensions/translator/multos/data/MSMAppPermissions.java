/*
 * Pairs MCD attributes with application attributes as one permission set.
 */
package com.evvalio.sdsextensions.translator.multos.data;

import java.io.Serializable;

public class MSMAppPermissions implements Serializable
{
    
    private MCDAttributes mcdAttributes;     
    private AppAttributes appAttributes;
    
    /**
     * Fixed at 94, not computed from MCD_ATTRIBUTES_LENGTH (76).
     */
    public static final int MSM_APP_PERMISSIONS_LENGTH = 94;
    
    /**
     * Stores both references as given, without copying or checking for null.
     */
    public MSMAppPermissions(MCDAttributes mcdAttributes, AppAttributes appAttributes) {
        this.mcdAttributes = mcdAttributes; 
        this.appAttributes = appAttributes;    
    }
    
    public MCDAttributes getMCDAttributes() {
        return this.mcdAttributes;
    }
    
    public AppAttributes getAppAttributes() {
        return this.appAttributes;
    }
}
