/*
 * Builds the DeliveryVisitor for one card. createVisitor gets a PlatformAdapter for the platform
 * code, creates an APDU card session for the card and client, attaches the connection, opens the
 * session on the adapter and returns the adapter itself. Session failures are rewrapped as
 * DPVisitorFactoryException.
 */
package com.evvalio.sds.carddestination;

import com.evvalio.sds.cardconnection.CardConnection;
import com.evvalio.sds.carddestination.exception.DPVisitorFactoryException;
import com.evvalio.sds.cardsession.CardSession;
import com.evvalio.sds.cardsession.CardSessionFactory;
import com.evvalio.sds.cardsession.ClientInformation;
import com.evvalio.sds.cardsession.exception.CardSessionFactoryException;
import com.evvalio.sds.deliverypackage.DeliveryVisitor;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.ejb.online.exception.InvalidTerminalException;
import com.evvalio.standardinfrastructure.systemlogging.Message;

public class DeliveryVisitorFactory
{
    /**
     * Eagerly created shared instance, reachable only through getInstance.
     */
    private static DeliveryVisitorFactory instance = new DeliveryVisitorFactory();

    private DeliveryVisitorFactory()
    {
    }

    public static DeliveryVisitorFactory getInstance()
    {
        return instance;
    }

    public DeliveryVisitor createVisitor(
        String cardID, int platform, ClientInformation clientInfo, CardConnection connection)
        throws DPVisitorFactoryException, InvalidTerminalException
    {
        Message.trace("DeliveryVisitorFactory.createVisitor():  Creating DeliveryVisitor.");

        // This runs outside the try block, so anything it throws reaches the caller unwrapped.
        PlatformAdapter platformAdapter =
            PlatformAdapterFactory.getInstance().createPlatformAdapter(platform);

        try
        {
            CardSession cardSession =
                CardSessionFactory.createApduCardSession(cardID, clientInfo);

            // The connection is attached before the adapter opens the session, so the adapter
            // receives a session already tied to it.
            cardSession.setCardConnection(connection);

            platformAdapter.openSession(cardSession);

        }
        catch(CardSessionFactoryException e)
        {
            // Only the exception's text is kept; the original cause and stack trace are not
            // chained.
            throw new DPVisitorFactoryException(e.toString());
        }
        catch(ExternalProblemException e)
        {
            throw new DPVisitorFactoryException(e.toString());
        }
        return platformAdapter;
    }
}
