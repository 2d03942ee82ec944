package com.evvalio.sds.bureaudestination;

import com.evvalio.sds.bureaudestination.exception.BatchHelperFactoryException;
import com.evvalio.sds.bureaudestination.exception.DataObjectBuildException;
import com.evvalio.sds.deliverypackage.DeliveryPackage;

import java.util.Iterator;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Utility class to build a delivery confirmation data object
 * suitable to be sent to an external bureau.
 */
public class DeliveryDataObjectBuilder {

	/**
	 * Returns a {@link BureauDataObject} for the bureau of the batch's delivery
	 * request, populated from the batch filename and its first package.
	 * 
	 * @param bureauDeliveryBatch the delivery batch to notify for
	 * @param uow unit of work
	 * @return BureauDataObject
	 * @throws DataObjectBuildException if the batch has no packages or the data object cannot be built
	 */
	public BureauDataObject getNotifyData(BureauDeliveryBatch bureauDeliveryBatch, UnitOfWork uow)
			throws DataObjectBuildException {
		String filename = bureauDeliveryBatch.getFilename();
		Iterator iter = bureauDeliveryBatch.getPackages(uow);

		if (!iter.hasNext())
			throw new DataObjectBuildException("getNotifyData() failed - No packages in batch nothing to notify for!!");

		DeliveryPackage pkg = (DeliveryPackage) iter.next();

		// Instantiate the correct data object based on bureau type.
		BureauDataObject dataObject = null;
		try {

			dataObject = BatchHelperFactory.getInstance().createDataObject(bureauDeliveryBatch.getDeliveryRequest().getBureau());

			dataObject.populate(filename, pkg);

		}
		catch (IllegalArgumentException e) {
			throw new DataObjectBuildException(e.toString());
		} catch (BatchHelperFactoryException e) {
			throw new DataObjectBuildException(e.toString());
		} finally {
			// IMPORTANT: REVERT object back to state before we started this
			// operation.
			uow.revertObject(bureauDeliveryBatch.getDeliveryRequest());
		}

		return dataObject;

	}
}
