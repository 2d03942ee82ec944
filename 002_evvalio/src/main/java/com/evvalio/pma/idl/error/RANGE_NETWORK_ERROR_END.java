/*
 * Defines -39999, the lower bound of the range starting at -30000.
 */
package com.evvalio.pma.idl.error;

public interface RANGE_NETWORK_ERROR_END {
    public static final int value = -39999;
}
