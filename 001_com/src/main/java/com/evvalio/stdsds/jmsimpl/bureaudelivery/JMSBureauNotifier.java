package com.evvalio.stdsds.jmsimpl.bureaudelivery;

import com.evvalio.sds.bureaudestination.BureauDataObject;
import com.evvalio.sds.bureaudestination.BureauError;
import com.evvalio.sds.bureaudestination.BureauNotifier;
import com.evvalio.sds.bureaudestination.exception.BureauNotificationFailedException;
import com.evvalio.sds.jms.MessageSender;
import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.stdsds.jmsimpl.bureaudelivery.exception.MessageBuilderException;

/**
 * The <code>BureauNotifier</code> of the bureaux (property
 * <code>sds.bureau.notifier.class</code>): it posts the XML messages that
 * {@link MessageBuilder} builds on the bureau queue named by the property
 * <code>sds.bureau.notifier.queue</code>: a DeliveryPackageFileAlert for a
 * delivered batch file, a BureauReturnReject for a bureau error, and in message
 * delivery mode the delivery records themselves.
 */
public class JMSBureauNotifier implements BureauNotifier
{
	/**
	 * Property naming the queue of the bureau messages.
	 */
	public static final String QUEUE_PROPERTY = "sds.bureau.notifier.queue";

	private String m_scope = null;
	private String m_id = null;

	/**
	 * Notifier for a type of bureau.
	 */
	public JMSBureauNotifier( String bureauType )
	{
	}

	/**
	 * Notifier for one bureau.
	 */
	public JMSBureauNotifier( String scope, String id )
	{
		setBureauID( scope, id );
	}

	public void notifyDelivery( BureauDataObject deliveryData ) throws BureauNotificationFailedException
	{
		try
		{
			send( MessageBuilder.buildDeliveryPackageFileAlertMessage( deliveryData ) );
		}
		catch ( MessageBuilderException e )
		{
			throw new BureauNotificationFailedException( e.getMessage() );
		}
	}

	public void notifyDelivery( String record )
	{
		send( record );
	}

	public void notifyError( BureauError deliveryError ) throws BureauNotificationFailedException
	{
		try
		{
			send( MessageBuilder.buildBureauReturnRejectMessage( deliveryError ) );
		}
		catch ( MessageBuilderException e )
		{
			throw new BureauNotificationFailedException( e.getMessage() );
		}
	}

	public void setBureauID( String scope, String id )
	{
		m_scope = scope;
		m_id = id;
	}

	public void setBureauType( String bureauType )
	{
	}

	private void send( String message )
	{
		String queue = System.getProperty( QUEUE_PROPERTY );
		Message.trace( "JMSBureauNotifier: message for bureau " + m_scope + "|" + m_id + " to queue " + queue );
		new MessageSender().send( message, queue );
	}
}
