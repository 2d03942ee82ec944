/*
 * Result code 1, the only positive value among these constants.
 */
package com.evvalio.pma.idl.error;

public interface SUCCESS {
    public static final int value = 1;
}
