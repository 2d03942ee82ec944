/*
 * Error code -52000, which lies within the -50000 to -59999 range.
 */
package com.evvalio.pma.idl.error;

public interface RUNTIME_ERROR {
    public static final int value = -52000;
}
