/*
 * Holds a key as a byte array together with algorithm and encoding strings, and is serializable so
 * it can travel with card-operation data. The three-argument constructor rejects a null key with
 * InvalidArgumentException, and getKey hands out a fresh copy on each call.
 */
package com.evvalio.sds.cardoperation;

import com.evvalio.sds.exception.InvalidArgumentException;

import java.io.Serializable;

public class ImageKey implements Serializable {
    static final long serialVersionUID = 3767363018415912211L;

    private byte[] m_key = null;
    private String m_algorithm;
    private String m_encoding;

    /**
     * No-args ctor.
     */
    public ImageKey() {}

    public ImageKey(byte[] key, String algorithm, String encoding) throws InvalidArgumentException {
        if (key != null) {
            m_key = key;
            m_algorithm = algorithm;
            m_encoding = encoding;
        } else {
            throw new InvalidArgumentException("Key is NULL.");
        }
    }

    /**
     * @return A copy of the key from this ImageKey.
     */
    public synchronized byte[] getKey() {
        // A new array is returned, so a caller that changes it leaves the stored key unchanged.
        byte[] keyCopy = new byte[m_key.length];
        System.arraycopy(m_key, 0, keyCopy, 0, m_key.length);
        return keyCopy;
    }

    public String getAlgorithm() {
        return m_algorithm;
    }

    public String getEncoding() {
        return m_encoding;
    }
}
