/*
 * Error code -19150, which lies within the -10000 to -19999 range.
 */
package com.evvalio.pma.idl.error;

public interface TRACK2_MISSING_OR_INVALID {
    public static final int value = -19150;
}
