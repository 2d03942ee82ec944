/*
 * Defines -10000, the start of the range ending at -19999.
 */
package com.evvalio.pma.idl.error;

public interface RANGE_INPUT_PARAM_ERROR_START {
    public static final int value = -10000;
}
