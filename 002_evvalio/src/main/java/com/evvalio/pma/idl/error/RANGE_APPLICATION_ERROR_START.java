/*
 * Defines -50000, the start of the range ending at -59999.
 */
package com.evvalio.pma.idl.error;

public interface RANGE_APPLICATION_ERROR_START {
    public static final int value = -50000;
}
