package net.acointe.affina.esp;

import com.evvalio.sds.jms.MessageSender;

/**
 * Sends the ESP alerts as JMS messages (bean "cardSetup").
 */
public class AffinaEspAlertMsgServiceImpl implements AffinaEspAlertMsgService
{
	/** The queue of the card setup alerts */
	public static final String CARD_SETUP_ALERT_QUEUE = "ESP.CARDSETUP.ALERT";

	/**
	 * Sends the tracking id to the card setup alert queue.
	 */
	public void sendCardSetupAlertMessage(String trackingId)
	{
		new MessageSender().send(trackingId, CARD_SETUP_ALERT_QUEUE);
	}
}
