/*
 * Error code -14015, five below the -14010 code beside it.
 */
package com.evvalio.pma.idl.error;

public interface REQUEST_TRACKINGID_INVALID_1 {
    public static final int value = -14015;
}
