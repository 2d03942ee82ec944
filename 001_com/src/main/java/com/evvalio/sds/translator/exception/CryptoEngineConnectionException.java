package com.evvalio.sds.translator.exception;

/**
 * Indicates that an exception occurred while talking with the crypto engine,
 * as to do a key diversification.
 */
public class CryptoEngineConnectionException extends Exception {
    public CryptoEngineConnectionException(String message) {
        super(message);
    }

    public CryptoEngineConnectionException() {
        super();
    }
}
