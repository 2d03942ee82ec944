package com.evvalio.sds.ejb.online;

import java.io.Serializable;

/**
 *  Final result information provided by client to describe result of delivery operation as a whole.
 *  Passive data class.
 *
 *  @see SessionTerminationConstants
 */


public class DeliveryResultsInfo implements Serializable
{
    /**
     *  Client-determined result code.  Web application implementation should match
     *  the result code against its constants (if defined) to determine ture status and thus
     *  expected behavior.  The web application or client implementation may opt to
     *  not require defined constants in which case the code's definition is entirely
     *  agreed-upon, implementation-dependent (and thus outside of the framework documented here).
     */
    private int resultCode;

    /** Supplementary information associated with this result (e.g., details about why last command failed, etc.) */
    private String message;

    /** Create empty result. */
    public DeliveryResultsInfo()
    {
    }

    /**
     *  Create a result with specified result code.
     *
     *  @param  code    The client-defined result code.
     */
    public DeliveryResultsInfo(int code)
    {
        // Passing null keeps getMessage returning null when no message was given.
        this(code, null);
    }

    /**
     *  Create a result with specified result code and optional message.
     *
     *  @param  code    The client-defined result code.
     *
     *  @param  message The optional data used to supplement the result code.
     */
    public DeliveryResultsInfo(int code, String message)
    {
        this.resultCode = code;

        // Null is accepted and stored as is; nothing checks the message.
        this.message = message;
    }

    /**
     *  Get the result code to determine ultimate status of operation.
     *
     *  @return The final result code.
     */
    public int getResultCode()
    {
        return resultCode;
    }

    /**
     *  Determine whether operation has completed and resulted in a success.
     *
     *  @return <code>true</code> if the result code is SUCCESS.
     */
    public boolean isSuccessful()
    {
        // Success is exact equality with SUCCESS, so every other code counts as not successful. A
        // result from the no-argument constructor has code 0 and is successful only if SUCCESS is
        // 0.
        return resultCode == SessionTerminationConstants.SUCCESS;
    }

    /**
     *  Get the supplementary information provided by client to descirbe result
     *  definitively.
     *
     *  @return The information, or <code>null</code> if none was assigned.
     */
    public String getMessage()
    {
        return message;
    }

    public String toString()
    {
        // String concatenation prints a null message as "null", e.g. code 3 without a message
        // gives "[resultCode=3, message=null]".
        return "[resultCode=" + resultCode + ", message=" + message + "]";
    }
}
//---------------------------------------------- END DeliveryResultsInfo.java -----------------------------------------------
