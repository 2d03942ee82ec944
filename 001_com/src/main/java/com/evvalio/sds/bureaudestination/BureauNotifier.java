package com.evvalio.sds.bureaudestination;

import com.evvalio.sds.bureaudestination.exception.BureauNotificationFailedException;
import com.evvalio.sds.bureaudestination.exception.NoExternalBureauException;

/**
 * This interface defines the delivery notification behaviour between SDS 
 * and a bureau.
 * <p>
 * A Bureau Notifier is responsible for notifying the bureau when card 
 * delivery information is available, or a card delivery error occurs.
 */
public interface BureauNotifier
{
	/**
	 * Send card delivery information to a bureau.
	 * 
	 * @param deliveryData The card delivery information to be sent to the bureau
	 * as a BureauDataObject.
	 * 
	 * @throws NoExternalBureauException Thrown if the Bureau requiring notification
	 * is local and no external (remote) processing is required.
	 * @throws BureauNotificationFailedException Thrown if the notification was 
	 * unsuccessful.
	 */
	public void notifyDelivery(BureauDataObject deliveryData)
		throws NoExternalBureauException, BureauNotificationFailedException;
	
	/**
	 * Send card delivery information to a bureau.
	 * 
	 * @param filename The filename of the delivery batch notification file.
	 * 
	 * @throws NoExternalBureauException Thrown if the Bureau requiring notification
	 * is local and no external (remote) processing is required.
	 * @throws BureauNotificationFailedException Thrown if the notification was 
	 * unsuccessful.
	 */
	public void notifyDelivery(String filename)
		throws NoExternalBureauException, BureauNotificationFailedException;

	/**
	 * Send card tracking or delivery error information to a bureau.
	 * 
	 * @param deliveryError The tracking error to send to the bureau.
	 * 
	 * @throws NoExternalBureauException Thrown if the Bureau requiring notification
	 * is local and no external (remote) processing is required.
	 * @throws BureauNotificationFailedException Thrown if the notification was 
	 * unsuccessful.
	 */
	public void notifyError(BureauError deliveryError)
		throws NoExternalBureauException, BureauNotificationFailedException;

	/**
	 * Set the TRN scope and TRN id for use by the notifier when forwarding 
	 * messages to the appropriate end point.
	 * 
	 * @param scope The TRN scope for use by the notification service.
	 * @param id The ID belonging to the provided TRN scope.
	 */
	public void setBureauID(String scope, String id);

	/**
	 * Inform the notifier of the delivery protocol the bureau uses for use by 
	 * the notifier when choosing the appropriate method for sending messages
	 * to the end point.
	 * 
	 * @param bureauType The bureau type or delivery protocol of the bureau 
	 * for use by the notification service.
	 */
	public void setBureauType(String bureauType);

}
