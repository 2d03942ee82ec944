/*
 * A plain, changeable holder for one staged package: its id, scope, produced and expiry times,
 * forced and partial-delivery flags, install time and delivery URL. It has public fields and does
 * no validation.
 */
package com.evvalio.sds.deliverypackage;

import com.evvalio.standardinfrastructure.multiissuer.Scope;

/**
 * To encapsulate staged package data.
 */
public class StagedPackageData 
{
    public String m_packageId; 
    public Scope m_packageScope;
    public long m_dateProduced;
    public long m_dateExpired;
    public boolean m_forced;
    public long m_timeToInstall;
    public boolean m_partiallyDelivered;
    public String m_DeliveryUrl;
    
    /**
     * Leaves the object fields null, the numbers 0 and the flags false until the caller assigns
     * them.
     */
    public StagedPackageData()
    {
    }
    
    /**
     * Copies each argument into the field of the same meaning, with no checks.
     */
    public StagedPackageData(String packageIdentifier, Scope packageScope, 
    			long dateProduced, long dateExpired, boolean forced, 
    			long timeToInstall, boolean partiallyDelivered, String DeliveryUrl) 
    {
    	m_packageId = packageIdentifier;
    	m_packageScope = packageScope;
    	m_dateProduced = dateProduced;
    	m_dateExpired = dateExpired;
    	m_forced = forced;
    	m_timeToInstall = timeToInstall;
    	m_DeliveryUrl = DeliveryUrl;
    	m_partiallyDelivered = partiallyDelivered;
    }
}
