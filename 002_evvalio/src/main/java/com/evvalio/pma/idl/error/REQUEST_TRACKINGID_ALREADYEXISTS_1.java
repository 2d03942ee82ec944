/*
 * Error code -14001, one above the -14000 code beside it.
 */
package com.evvalio.pma.idl.error;

public interface REQUEST_TRACKINGID_ALREADYEXISTS_1 {
    public static final int value = -14001;
}
