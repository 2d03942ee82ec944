/*
 * Defines -40000, the start of the range ending at -49999.
 */
package com.evvalio.pma.idl.error;

public interface RANGE_OS_ERROR_START {
    public static final int value = -40000;
}
