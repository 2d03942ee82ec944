/*
 * A two-byte big-endian public key length; the constructors pass straight through to Length.
 */
package com.evvalio.sdsextensions.translator.multos.data;

import java.io.Serializable;

public class PublicKeyLength extends Length implements Serializable  {

    public PublicKeyLength(byte[] dataBytes) {
        super(dataBytes);
    }

    public PublicKeyLength(int dataLength) {
        super(dataLength);
    }
}
