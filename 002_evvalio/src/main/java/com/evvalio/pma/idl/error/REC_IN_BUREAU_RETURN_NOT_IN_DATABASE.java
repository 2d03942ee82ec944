/*
 * Error code -19170, which lies within the -10000 to -19999 range.
 */
package com.evvalio.pma.idl.error;

public interface REC_IN_BUREAU_RETURN_NOT_IN_DATABASE {
    public static final int value = -19170;
}
