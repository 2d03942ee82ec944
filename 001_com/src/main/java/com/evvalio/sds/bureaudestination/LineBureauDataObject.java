package com.evvalio.sds.bureaudestination;

import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;

/**
 * The plain <code>BureauDataObject</code> (property
 * <code>sds.bureau.batch.dataobject.default</code>): the batch file name and the
 * issuing system, the fulfilment data element <code>IssuingSystem</code> of the
 * batch's first package (none if the package has no such element).
 */
public class LineBureauDataObject implements BureauDataObject
{
	private String m_fileName = null;
	private String m_issuingSystem = null;

	public void populate( String batchFileName, DeliveryPackage firstPkg )
	{
		m_fileName = batchFileName;
		DataStoreElement element = firstPkg.getFulfilmentDataElement( DeliveryPackage.ISSUING_SYSTEM );
		m_issuingSystem = ( element == null ) ? null : ( String )element.getValue();
	}

	public String getFilename()
	{
		return m_fileName;
	}

	public String getIssuingSystem()
	{
		return m_issuingSystem;
	}
}
