package com.evvalio.sds.cardsession;

import java.io.Serializable;

/**
 * Information about the client (terminal side) a card session is opened for.
 * The session layer passes it through unread.
 */
public class ClientInformation implements Serializable {
}
