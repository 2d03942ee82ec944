package com.evvalio.sds.ejb.online;

/**
 *  Static constants for determining web side termination code to be used within session.
 */

public class SessionTerminationConstants
{
    /** Successful completion of card delivery operation */
    public final static int SUCCESS = 1;

    /** Client page timeout */
    public final static int WEB_TIMEOUT = 2;

    /** Client side webpage error */
    public final static int WEB_INTERNAL_ERROR = 3;

    /** Servlet timeout */
    public final static int SERVLET_TIMEOUT = 4;

    /** Internal server error */
    public final static int SERVER_ERROR = 5;

    /** Client-initiated cancellation */
    public final static int CLIENT_CANCELLED = 6;

    /** No card session available */
    public final static int NO_CARD_SESSION = 7;

    /** Delivery is in progress */
    public final static int DELIVERY_IN_PROGRESS = 8;

    /** Failure initial delivery message */
    public final static int INITIAL_DELIVERY_FAILURE = 9;

    /**
     *  Check to make sure code is from one of defined set of listed termination codes.
     *
     *  @param code The potential code being checked.
     *
     *  @return <code>true</code> if code represents predefined result.
     */
    public static boolean isValid(int code)
    {
        boolean invalidCode = code <= 0 || code > INITIAL_DELIVERY_FAILURE;

        return !invalidCode;
    }

    /**
     *  Return string string representation of code.
     *
     *  @param  code    Code which is to be represented as a string.
     *
     *  @return The member variable name of the code, as a target string.
     */
    public static String toString(int code)
    {
        switch (code)
        {
            case SUCCESS: return "SUCCESS";

            case WEB_TIMEOUT: return "WEB_TIMEOUT";

            case WEB_INTERNAL_ERROR: return "WEB_INTERNAL_ERROR";

            case SERVLET_TIMEOUT: return "SERVLET_TIMEOUT";

            case SERVER_ERROR: return "SERVER_ERROR";

            case CLIENT_CANCELLED: return "CLIENT_CANCELLED";

            case NO_CARD_SESSION: return "NO_CARD_SESSION";

            case DELIVERY_IN_PROGRESS: return "DELIVERY_IN_PROGRESS";

            case INITIAL_DELIVERY_FAILURE: return "INITIAL_DELIVERY_FAILURE";

            default: break;
        }

        return "**INVALID TERMINATION CODE (code=" + code + ")**";
    }
}
//------------------------------------------ END SessionTerminationConstants.java --------------------------------------
