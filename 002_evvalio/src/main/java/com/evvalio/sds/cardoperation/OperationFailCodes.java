/*
 * Defines integer result codes for card operations, with a static range check and a mapping from
 * each code to a readable name. The class cannot be instantiated, so isValid and toString are
 * called directly on the class.
 */
package com.evvalio.sds.cardoperation;

public class OperationFailCodes {
    public static final int SUCCESS = 0;
    public static final int INCOMPLETE = 1;
    public static final int ISO_CARD_FAIL = 2;

    public static final int PLATFORM_SPECIFIC_CARD_FAIL = 3;
    public static final int UNRECOGNISED_CARD_FAIL = 4;
    public static final int TERMINAL_FAIL = 5;
    public static final int OPERATION_INVALID_FAIL = 6;
    public static final int ABORTED = 7;
    public static final int NO_APPLICATION = 8;
    public static final int APPLICATION_EXISTS = 9;

    /**
     * Unknown return
     */
    public static final int UNKNOWN = 9999;

    // ensure internal consistency
    private static final int s_startMarker = SUCCESS;
    /**
     * These markers bound the range that isValid accepts, from SUCCESS (0) up to UNKNOWN (9999).
     */
    private static final int s_endMarker = UNKNOWN;

    private OperationFailCodes() { /** block construction. */}

    /**
     * Helper to check validity of the fail code.
     *
     * @param code A fail code to verify.
     *
     * @return <code>boolean</code> to indicate validity.
     */
    public static boolean isValid(int code) {
        // Only the two bounds are checked, so 5 and also 500 return true, while -1 and 10000
        // return false.
        if (code < s_startMarker || code > s_endMarker) {
            return false;
        }

        return true;
    }

    public static String toString(int code) {
        switch (code) {
            case SUCCESS:
                return "SUCCESS";
            case INCOMPLETE:
                return "INCOMPLETE";
            case ISO_CARD_FAIL:
                return "ISO_CARD_FAIL";
            case PLATFORM_SPECIFIC_CARD_FAIL:
                return "PLATFORM_SPECIFIC_CARD_FAIL";
            case UNRECOGNISED_CARD_FAIL:
                return "UNRECOGNISED_CARD_FAIL";
            case TERMINAL_FAIL:
                return "TERMINAL_FAIL";
            case OPERATION_INVALID_FAIL:
                return "OPERATION_INVALID_FAIL";
            case ABORTED:
                // ABORTED maps to OPERATION_ABORTED, the one name here that differs from its
                // constant.
                return "OPERATION_ABORTED";
            case NO_APPLICATION:
                return "NO_APPLICATION";
            case APPLICATION_EXISTS:
                return "APPLICATION_EXISTS";

            case UNKNOWN:
                return "UNKNOWN";
            default:
                // Any other value, such as 42, yields a marker text that includes the number, so
                // toString never returns null.
                return "**INVALID OPERATION FAIL CODE (code= "+code+")**";
        }
    }

}
