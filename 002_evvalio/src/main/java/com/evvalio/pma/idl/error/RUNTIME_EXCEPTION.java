/*
 * Error code -51000, which lies within the -50000 to -59999 range.
 */
package com.evvalio.pma.idl.error;

public interface RUNTIME_EXCEPTION {
    public static final int value = -51000;
}
