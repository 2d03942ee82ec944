/*
 * Error code -14000, which lies within the -10000 to -19999 range.
 */
package com.evvalio.pma.idl.error;

public interface REQUEST_TRACKINGID_ALREADYEXISTS {
    public static final int value = -14000;
}
