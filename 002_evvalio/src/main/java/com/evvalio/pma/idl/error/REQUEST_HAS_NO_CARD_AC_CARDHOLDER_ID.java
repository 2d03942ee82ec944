/*
 * Error code -14023, which lies within the -10000 to -19999 range.
 */
package com.evvalio.pma.idl.error;

public interface REQUEST_HAS_NO_CARD_AC_CARDHOLDER_ID {
    public static final int value = -14023;
}
