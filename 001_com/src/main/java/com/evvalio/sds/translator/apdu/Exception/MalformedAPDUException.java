package com.evvalio.sds.translator.apdu.Exception;

/**
 * Thrown if the data bytes of an APDU were not encoded in a format that we
 * recognize.
 */
public class MalformedAPDUException extends Exception {
    public MalformedAPDUException(String message) {
        super(message);
    }

    public MalformedAPDUException() {
        super();
    }
}
