/*
 * Defines -19999, the lower bound of the range starting at -10000.
 */
package com.evvalio.pma.idl.error;

public interface RANGE_INPUT_PARAM_ERROR_END {
    public static final int value = -19999;
}
