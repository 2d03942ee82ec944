/*
 * Code -2, which lies outside every range from -10000 down.
 */
package com.evvalio.pma.idl.error;

public interface SYSTEM_ERROR {
    public static final int value = -2;
}
