/*
 * Defines -29999, the lower bound of the range starting at -20000.
 */
package com.evvalio.pma.idl.error;

public interface RANGE_SYSTEM_ERROR_END {
    public static final int value = -29999;
}
