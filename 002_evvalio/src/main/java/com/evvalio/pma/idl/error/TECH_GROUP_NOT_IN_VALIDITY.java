/*
 * Error code -16003, which lies within the -10000 to -19999 range.
 */
package com.evvalio.pma.idl.error;

public interface TECH_GROUP_NOT_IN_VALIDITY {
    public static final int value = -16003;
}
