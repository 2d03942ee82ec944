package com.evvalio.sds.cardconnection;

import com.evvalio.sds.ejb.online.DeliveryMessage;

/**
 * Interface for abstracting communications with a contacted card.
 */
public interface CardConnection {

    public void registerResponseHandler(MessageHandler msgHandler);

    public void sendMessage(DeliveryMessage msg);

    public void closeConnection();
}
