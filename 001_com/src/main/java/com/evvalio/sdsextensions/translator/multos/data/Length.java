/*
 * Stores a length both as an int and as its two-byte big-endian form. Subclasses only name the
 * field that the length describes.
 */
package com.evvalio.sdsextensions.translator.multos.data;

import java.io.Serializable;

public class Length implements Serializable
{
    private int dataLength;

    private byte[] dataBytes;

    public static final int DATA_SIZE_LENGTH = 2;

    /**
     * For example, {0x01, 0x2C} gives (1 << 8) | 44 = 300. A null argument leaves dataBytes null
     * and dataLength 0.
     */
    public Length(byte[] dataBytes)
    {
        if (dataBytes != null)
        {
            if (dataBytes.length != 2)
            {
                throw new IllegalArgumentException("Length of data size is invalid ");
            }
            else
            {
                this.dataBytes = new byte[2];
                System.arraycopy(dataBytes, 0, this.dataBytes, 0, 2);
                this.dataLength = ((dataBytes[0] & 0xFF) << 8) | (dataBytes[1] & 0xFF);
            }
        }
    }

    /**
     * For example, 300 gives {0x01, 0x2C}. Bits above 0xFFFF are dropped from the bytes, but
     * dataLength keeps the full int.
     */
    public Length(int dataLength)
    {
        this.dataLength = dataLength;
        this.dataBytes = new byte[2];
        dataBytes[0] = (byte) ((dataLength & 0xFF00) >> 8);
        dataBytes[1] = (byte) (dataLength & 0xFF);
    }

    /**
     * Returns the internal array itself, so any change the caller makes alters this object.
     */
    public byte[] getDataBytes()
    {
        return this.dataBytes;
    }

    public int getDataLength()
    {
        return this.dataLength;
    }
    
    
    public boolean isZero() {
        if (this.dataLength == 0) {
            return true;
        }
        else {
            return false;
        }
    }

}
