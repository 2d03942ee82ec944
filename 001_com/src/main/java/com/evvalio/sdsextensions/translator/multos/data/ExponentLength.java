/*
 * A two-byte big-endian exponent length; the constructors pass straight through to Length.
 */
package com.evvalio.sdsextensions.translator.multos.data;

import java.io.Serializable;

public class ExponentLength extends Length implements Serializable {

    public ExponentLength(byte[] dataBytes) {
        super(dataBytes);
    }

    public ExponentLength(int dataLength) {
        super(dataLength);
    }
}
