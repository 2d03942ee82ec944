package com.evvalio.sds.ejb.online;

import java.io.Serializable;

/**
 *  Script to be executed by card.  Encapsulates script itself (as a byte array), as well
 *  as optional prompt message to be displayed prior to script execution.  This is a passive data object.
 */

public class CardScript implements Serializable
{
    /** Script to be executed */
    private byte[] script;

    /** (Optional) prompt message to be presented by client application */
    private String message;

    /**
     *  Create card script object with no script or message.
     */
    public CardScript()
    {
    }

    /**
     *  Create card script object with specified script (and no prompt message).
     *
     *  @param  script  The script which card should execute.
     */
    public CardScript(byte[] script)
    {
        this(script, null);
    }

    /**
     *  Create card script object with specified script and prompt message.
     *
     *  @param  script  The script which card should execute.
     *  @param  message Optional message which client application should display to user
     *          before card executes the script.
     */
    public CardScript(byte[] script, String message)
    {
        this.script = script;
        this.message = message;
    }

    /**
     *  Get the script which card should execute.
     *
     *  @return The script as a byte array.
     */
    public byte[] getScript()
    {
        return script;
    }

    /**
     *  Get prompt message to be presented by client application before card executes script.
     *
     *  @return message or <code>null</code> if no message was assigned to script.
     */
    public String getMessage()
    {
        return message;
    }

    public String toString()
    {
        return "[script=" + (script == null ? null : new String(script)) + ", message=" + message + "]";
    }
}
//---------------------------------------------- END CardScript.java -----------------------------------------------
