/*
 * Holds the inputs for opening a secure channel: the applet identifier, the key set version, the
 * key diversification data, and either a card object or a card identifier string. Values are set
 * only through the constructors and read back through getters.
 */
package net.cytelin.affina.globalplatform.apdu;

import java.io.Serializable;

import net.cytelin.affina.globalplatform.card.GPCard;

public class SecureChannelData implements Serializable {

    private static final long serialVersionUID = -2340593882880955898L; 
    
    private byte[] aid;
    private byte keySetVersion;
    private GPCard card;
    private byte[] diversificationData;
    private String cardId;
    
    /**
     * Secure channel security levels.
     */
    public static final byte SECURITY_LEVEL_ENCCMAC = 3;
    public static final byte SECURITY_LEVEL_CMAC    = 1;
    public static final byte SECURITY_LEVEL_NONE    = 0;
    

    /**
     * This form stores the card object and leaves cardId null.
     */
    public SecureChannelData(byte keySetVersionData, byte[] appletId, GPCard gpCard, byte[] keyDiversificationData) {
        aid = appletId;
        card = gpCard;
        diversificationData = keyDiversificationData;
        keySetVersion = keySetVersionData;
    }
    
    
    /**
     * This form stores only the identifier string, so getCard and getMasterKey return null for
     * objects built here.
     */
    public SecureChannelData(byte keySetVersionData, byte[] appletId, String card, byte[] keyDiversificationData) {
        aid = appletId;
        cardId = card;
        diversificationData = keyDiversificationData;
        keySetVersion = keySetVersionData;
    }

    public GPCard getCard() {
        return card;
    }

    public byte[] getDiversificationData() {
        // Returns the stored array itself, so changes a caller makes to it also change this
        // object's data.
        return diversificationData;
    }

    public byte[] getAid() {
        return aid;
    }


    public byte getKeySetVersion() {
        return keySetVersion;
    }


	/**
	 * Returns the same card reference as getCard.
	 */
	public GPCard getMasterKey() {
		return card;
	}


	/**
	 * Reports encryption plus C-MAC for every instance, whatever data it was built with.
	 */
	public byte getSecurityLevel() {
        return SECURITY_LEVEL_ENCCMAC;
	}
}
