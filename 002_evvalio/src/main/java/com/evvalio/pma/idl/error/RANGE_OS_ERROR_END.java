/*
 * Defines -49999, the lower bound of the range starting at -40000.
 */
package com.evvalio.pma.idl.error;

public interface RANGE_OS_ERROR_END {
    public static final int value = -49999;
}
