/*
 * Error code -14026, which lies within the -10000 to -19999 range.
 */
package com.evvalio.pma.idl.error;

public interface REQUEST_HAS_NO_PLASTIC_NO {
    public static final int value = -14026;
}
