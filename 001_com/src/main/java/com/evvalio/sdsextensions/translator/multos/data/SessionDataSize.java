/*
 * A two-byte big-endian session data size; the constructors pass straight through to Length.
 */
package com.evvalio.sdsextensions.translator.multos.data;

import java.io.Serializable;

public class SessionDataSize extends Length implements Serializable {


    public SessionDataSize(byte[] dataBytes) {
        super(dataBytes);
    }

    public SessionDataSize(int dataLength) {
        super(dataLength);
    }
}
