/*
 * Error code -14030, which lies within the -10000 to -19999 range.
 */
package com.evvalio.pma.idl.error;

public interface REQUEST_HAS_NO_STOCK_REF {
    public static final int value = -14030;
}
