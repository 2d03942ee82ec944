/*
 * Defines -30000, the start of the range ending at -39999.
 */
package com.evvalio.pma.idl.error;

public interface RANGE_NETWORK_ERROR_START {
    public static final int value = -30000;
}
