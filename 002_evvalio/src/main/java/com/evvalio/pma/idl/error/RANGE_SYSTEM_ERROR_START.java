/*
 * Defines -20000, the start of the range ending at -29999.
 */
package com.evvalio.pma.idl.error;

public interface RANGE_SYSTEM_ERROR_START {
    public static final int value = -20000;
}
