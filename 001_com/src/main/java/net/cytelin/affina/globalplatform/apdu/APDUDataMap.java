package net.cytelin.affina.globalplatform.apdu;

import com.evvalio.sds.translator.apdu.CommandAPDU;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSet;

import java.io.Serializable;

/**
 * Class to store data required to translate APDU's into secure APDU's.
 */
public class APDUDataMap implements Serializable
{

    /* ============================================================================================
     * CLASS FIELDS / CONSTANTS
     * ============================================================================================
     */

    private static final long serialVersionUID = 466784052051581038L;
    /** The simple APDU */
    private CommandAPDU apdu;
    /** The name of a Command APDU TAG which contains data to be fragmented */
    private String tag;
    /** The data if any found in the TAG */
    private byte[] tagData;
    /** The fragments */
    private SCIFragmentSet fragmentSet;
    private CommandData commandData;
    
    
    /* ============================================================================================
     * CONSTRUCTOR
     * ============================================================================================
     */
    
    public APDUDataMap(CommandAPDU apdu, String tag, byte[] tagData, SCIFragmentSet fragmentSet)
    {
        this.apdu = apdu;
        this.tag = tag;
        this.tagData = tagData;
        this.fragmentSet = fragmentSet;
    }
    
    /**
     * Constructor to be used where the CommandAPDU has already been encapsulated in a CommandData class
     */
    public APDUDataMap(CommandData commandData, String tag, SCIFragmentSet fragmentSet)
    {
        this.commandData = commandData;
        this.tag = tag;
        this.fragmentSet = fragmentSet;
    }
    
    /* ============================================================================================
     * PUBLIC METHODS
     * ============================================================================================
     */

    /**
     * @return the apdu
     */
    public CommandAPDU getApdu()
    {
        return apdu;
    }

    /**
     * @return the commandData
     */
    public CommandData getCommandData()
    {
        return commandData;
    }
    
    /**
     * @return the tag
     */
    public String getTag()
    {
        return tag;
    }
    
    /**
     * @return the tagData
     */
    public byte[] getTagData()
    {
        return tagData;
    }
    
    /**
     * @return the fragmentSet
     */
    public SCIFragmentSet getFragmentSet()
    {
        return fragmentSet;
    }
}
