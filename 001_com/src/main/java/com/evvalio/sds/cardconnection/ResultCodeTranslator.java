package com.evvalio.sds.cardconnection;

import com.evvalio.sds.destination.DestinationResult;

public interface ResultCodeTranslator
{
    /**
     * Return the result code for a destination result
     *
     * @param destinationResult
     */
    int getResult(DestinationResult destinationResult);

    /**
     * Return the result code for a terminal failure code
     *
     * @param terminalResult
     */
    int getTerminalResult(int terminalResult);

    /**
     * Provide a symbolic name for a result code, for debugging purposes
     *
     * @param resultCode the result code to symbolify
     */
    String resultCodeToString(int resultCode);
}
