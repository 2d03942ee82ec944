package com.evvalio.sds.bureaudestination;

import com.evvalio.sds.deliverypackage.DeliveryPackage;

/**
 * The data a bureau is notified with when a batch file has been delivered.
 * Implementations are named by the property
 * <code>sds.bureau.batch.dataobject.&lt;type&gt;|.default</code> and need a
 * public no-argument constructor.
 */
public interface BureauDataObject
{
    /**
     * Fills this object for a dispatched batch.
     * @param batchFileName the name of the batch file
     * @param firstPkg the first delivery package of the batch
     * @throws IllegalArgumentException if the package lacks data this object needs
     */
    public void populate( String batchFileName, DeliveryPackage firstPkg );

    /**
     * @return the name of the batch file
     */
    public String getFilename();

    /**
     * @return the system that issued the delivery packages of the batch
     */
    public String getIssuingSystem();
}
