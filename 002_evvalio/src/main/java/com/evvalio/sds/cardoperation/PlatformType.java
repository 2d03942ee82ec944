/*
 * Defines card platform types as paired constants, a string name and an int code, with validStatus
 * range-checking a code and getDescription mapping a code to its string name. The private
 * constructor blocks instantiation, so callers use only the static members.
 */
package com.evvalio.sds.cardoperation;

import java.io.Serializable;

/**
 * This class provides a set of constants that describe the platform type.
 */
public class PlatformType implements Serializable {

    /**
     * These names are what getDescription returns, and some differ from their int constant's name,
     * as GP_TYPE does for STANDARD_GP.
     */
    public static final String UNDEFINED_TYPE = "UNDEFINED";
    public static final String MULTOS_4_TYPE = "MULTOS_4";
    public static final String GALACTIC_2_05_TYPE = "GALACTIC_2_05";
    public static final String GALACTIC_2_1_TYPE = "GALACTIC_2_1";
    public static final String GENERIC_TLV_TYPE = "GENERIC_TLV";
    public static final String MAGSTRIPE_ONLY_TYPE = "MAGSTRIPE_ONLY";
    public static final String MIFARE_TYPE = "MIFARE";
    public static final String GP_TYPE = "STANDARD_GP";
    public static final String PROPRIETARY_TYPE = "PROPRIETARY";
    public static final String XML_VISA_CPS_TYPE = "XML_VISA_CPS_11";

    /**
     * The int codes run from 0 to 10 without gaps, and validStatus relies on that as its range.
     */
    public static final int UNDEFINED = 0;
    public static final int MULTOS_4 = 1;
    public static final int GALACTIC_2_05 = 2;
    public static final int GALACTIC_2_1 = 3;
    public static final int GENERIC_TLV = 4;
    
    /** Magstripe only information in the image. */
    public static final int MAGSTRIPE_ONLY = 5;
    
    /** Mifare platform. */
    public static final int MIFARE = 6;

    public static final int STANDARD_GP = 7;
    
    public static final int PROPRIETARY = 8;
    
    public static final int STANDARD_GP_NG = 9;

    public static final int XML_VISA_CPS_11 = 10;

    /** block construction. */
    private PlatformType() {
        super();
    }

    public static boolean validStatus(int status) {
        // The bounds are the first and last int constants, so 9 passes while -1 or 11 fail.
        if (status < UNDEFINED || status > XML_VISA_CPS_11) {
            return false;
        } else {
            return true;
        }
    }

    // ensure internal consistency
    private static final int s_startMarker = UNDEFINED;
    private static final int s_endMarker = PROPRIETARY;

    /**
     * Each code with a case returns its string constant, for example 7 gives "STANDARD_GP" and 10
     * gives "XML_VISA_CPS_11".
     */
    public static String getDescription(int msgCode) {
        switch (msgCode) {
            case UNDEFINED:
                return UNDEFINED_TYPE;
            case MULTOS_4:
                return MULTOS_4_TYPE;
            case GALACTIC_2_05:
                return GALACTIC_2_05_TYPE;
            case GALACTIC_2_1:
                return GALACTIC_2_1_TYPE;
            case GENERIC_TLV:
                return GENERIC_TLV_TYPE;
            case MAGSTRIPE_ONLY:
                return MAGSTRIPE_ONLY_TYPE;
            case MIFARE:
                return MIFARE_TYPE;
            case STANDARD_GP:
                return GP_TYPE;
            case PROPRIETARY:
                return PROPRIETARY_TYPE;
            case XML_VISA_CPS_11:
                return XML_VISA_CPS_TYPE;
            // Any code without a case, such as 9 or 11, returns this fallback text instead of
            // throwing.
            default:
                return "UNKNOWN PLATFORM TYPE (internal error!)";
        }
    }
}
