package com.evvalio.sds.bureaudestination;

import com.evvalio.sds.bureaudestination.exception.PackageSendException;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.DestSpecificDataStoreElement;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowServices;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.sql.Timestamp;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * The PackageSender bean (home at java:comp/env/ejb/StdBatchPackageSender): sends a delivery package to its
 * direct bureau as soon as it is submitted, as a {@link BureauDeliveryBatch} does for one package in message
 * delivery mode: the bureau's builder builds the package's record, the package is delivering, the bureau's
 * notifier sends the record and the client is notified. It works in the unit of work of the submit
 * ({@link WorkflowServices#getUnitOfWork()}).
 */
public class PackageSenderBean implements PackageSenderBusiness
{
	/**
	 * Sends a delivery package to a direct bureau.
	 *
	 * @param directBureau the bureau to send to
	 * @param pkg the package to send
	 * @param deliveryAttempt the delivery attempt number (not used)
	 * @throws PackageSendException if the record cannot be built or the bureau cannot be notified
	 */
	public void send(final DirectBureau directBureau,
		final DeliveryPackage pkg,
		final int deliveryAttempt) throws PackageSendException
	{
		Message.trace("PackageSenderBean.send(): packageId=" + pkg.getPackageId() + ", bureau=" + directBureau.getDestinationId());
		UnitOfWork uow = WorkflowServices.getUnitOfWork();
		GenericBureauDeliveryRequest request = new GenericBureauDeliveryRequest(directBureau, pkg.getClientId(), pkg.getPackageId());

		BureauNotifier notifier = request.getNotifier(uow);
		if (notifier == null)
		{
			throw new PackageSendException("No bureau notifier is available, can't notify bureau " + directBureau.getDestinationId());
		}
		try
		{
			String record = request.getBuilder(pkg, true, null).buildRecordSingleDeliveryPackage(pkg, uow);
			pkg.addDestinationSpecificData(new DestSpecificDataStoreElement(
				BureauDeliveryBatch.GENERATED_BATCH_RECORD_NAME, record));
			pkg.setToDelivering();

			notifier.notifyDelivery(record);
		}
		catch (Exception e)
		{
			String msg = "Package " + pkg.getPackageId() + " not sent to bureau " + directBureau.getDestinationId() + ": " + e;
			Message.error("PackageSenderBean.send(): " + msg);
			throw new PackageSendException(msg);
		}

		request.sendClientNotification(uow, "Delivery Package Sent to Bureau:\n\tPackage Id = " + pkg.getPackageId()
			+ "\n\tDate Delivered = " + new Timestamp(System.currentTimeMillis()), 0);
	}
}
