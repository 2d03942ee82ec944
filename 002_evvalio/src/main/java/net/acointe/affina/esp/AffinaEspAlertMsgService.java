package net.acointe.affina.esp;

/**
 * Alerts to the ESP (the card issuer's portal).
 */
public interface AffinaEspAlertMsgService
{
	/**
	 * Tells the ESP that the card of a delivery package has been set up.
	 * @param trackingId the tracking id of the delivery package
	 */
	public void sendCardSetupAlertMessage(String trackingId);
}
