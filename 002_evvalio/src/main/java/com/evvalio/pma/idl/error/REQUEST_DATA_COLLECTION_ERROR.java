/*
 * Error code -14090, which lies within the -10000 to -19999 range.
 */
package com.evvalio.pma.idl.error;

public interface REQUEST_DATA_COLLECTION_ERROR {
    public static final int value = -14090;
}
