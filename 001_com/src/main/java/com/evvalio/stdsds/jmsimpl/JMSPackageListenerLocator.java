package com.evvalio.stdsds.jmsimpl;

import org.eclipse.persistence.sessions.UnitOfWork;

import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.DeliveryPackageListener;
import com.evvalio.sds.deliverypackage.DeliveryPackageResult;
import com.evvalio.sds.deliverypackage.PackageListenerLocator;
import com.evvalio.sds.jms.MessageSender;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.stdsds.jmsimpl.bureaudelivery.MessageBuilder;

/**
 * Provides access to the JMS package listeners: the default package listener
 * of a client posts a DeliveryPackageReady message on the client's queue when
 * a package is delivered or cancelled. The queue is the package's
 * BureauReturnQueue (set when several requesting systems share SDS), else
 * the return_queue setting.
 */
public class JMSPackageListenerLocator implements PackageListenerLocator
{
	public DeliveryPackageListener getDefaultPackageListener(short clientId, UnitOfWork uow)
	{
		return new JMSPackageListener();
	}

	/**
	 * Posts the results of a client's packages on its queue.
	 */
	static class JMSPackageListener implements DeliveryPackageListener
	{
		public void deliveryComplete(UnitOfWork uow, DeliveryPackage pkg, DeliveryPackageResult result, boolean success)
		{
			if (!success)
				return;
			try
			{
				send(pkg, MessageBuilder.buildDeliveryPackageFileReadyMessage(pkg,
						fulfilmentValue(pkg, "TextualPlasticNumber"), fulfilmentValue(pkg, "Email")));
			}
			catch (Exception e)
			{
				Message.error("Unable to notify the delivery of package " + pkg.getPackageId(), e);
			}
		}

		public void deliveryCancelled(UnitOfWork uow, DeliveryPackage pkg, DeliveryPackageResult result, String reason)
		{
			try
			{
				send(pkg, MessageBuilder.buildDeliveryPackageCancelledMessage(pkg));
			}
			catch (Exception e)
			{
				Message.error("Unable to notify the cancellation of package " + pkg.getPackageId(), e);
			}
		}

		public void deliveryElementComplete(boolean success)
		{
		}

		private static void send(DeliveryPackage pkg, String message)
		{
			DataStoreElement queue = pkg.getDestinationSpecificData("BureauReturnQueue");
			new MessageSender().send(message, queue == null ? System.getProperty("return_queue") : (String) queue.getValue());
		}

		private static String fulfilmentValue(DeliveryPackage pkg, String name)
		{
			DataStoreElement element = pkg.getFulfilmentDataElement(name);
			return element == null ? null : (String) element.getValue();
		}
	}
}
