/*
 * A two-byte big-endian FCI record size; the constructors pass straight through to Length.
 */
package com.evvalio.sdsextensions.translator.multos.data;

import java.io.Serializable;

public class FciRecSize extends Length implements Serializable {

    public FciRecSize(byte[] dataBytes) {
        super(dataBytes);
    }

    public FciRecSize(int dataLength) {
        super(dataLength);
    }
}
