/*
 * Declares a single accessor through which implementers report a holder id.
 */
package com.evvalio.sds.destination;

public interface DestinationHolder
{   
    public String getHolderId();
}
