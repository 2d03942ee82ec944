/*
 * Error code -14040, which lies within the -10000 to -19999 range.
 */
package com.evvalio.pma.idl.error;

public interface REQUEST_UNABLE_TO_COMPLETE {
    public static final int value = -14040;
}
