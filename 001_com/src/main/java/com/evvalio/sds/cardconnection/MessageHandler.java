package com.evvalio.sds.cardconnection;

import com.evvalio.sds.cardconnection.exception.InvalidResponseException;
import com.evvalio.sds.ejb.online.CardScriptResult;

import java.io.Serializable;

/**
 * Allow simple callbacks for responses to any command from a card
 *
 */
public interface MessageHandler extends Serializable {

    public void handleResponseMessage(CardScriptResult msg) throws InvalidResponseException;


}
