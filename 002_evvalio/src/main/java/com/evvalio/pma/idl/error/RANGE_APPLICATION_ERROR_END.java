/*
 * Defines -59999, the lower bound of the range starting at -50000.
 */
package com.evvalio.pma.idl.error;

public interface RANGE_APPLICATION_ERROR_END {
    public static final int value = -59999;
}
