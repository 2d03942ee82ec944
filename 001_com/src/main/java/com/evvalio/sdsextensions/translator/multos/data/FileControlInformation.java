/*
 * Holds a copy of File Control Information bytes, which are set after construction rather than in
 * the constructor. The read methods use those stored bytes.
 */
package com.evvalio.sdsextensions.translator.multos.data;

import com.evvalio.sds.translator.apdu.Exception.MalformedAPDUException;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

public class FileControlInformation implements Serializable {
    private byte[] m_Bytes;

    /**
     * This must be called before getLength or getBytes, because m_Bytes stays null until then. A
     * null argument is wrapped as MalformedAPDUException.
     */
    public void setBytes(byte[] FCIBytes) throws MalformedAPDUException {
        try {
            m_Bytes = new byte[FCIBytes.length];
            System.arraycopy(FCIBytes, 0, m_Bytes, 0, FCIBytes.length);
        }
        catch (Throwable e) {
            throw new MalformedAPDUException("Error in Multos DirectoryEntry constructor: " + e.toString());
        }
    }


    public int getLength() {
        return m_Bytes.length;
    }


    /**
     * Returns a new array on every call. If setBytes was never called, the write fails, and the
     * failure is wrapped as MalformedAPDUException.
     */
    public byte[] getBytes() throws MalformedAPDUException {
        try {
            ByteArrayOutputStream bufferWriter = new ByteArrayOutputStream();
            bufferWriter.reset();
            bufferWriter.write(m_Bytes);
            return bufferWriter.toByteArray();
        } catch (Throwable e) {
            throw new MalformedAPDUException("Error getting DirectoryEntry Data: " + e.toString());
        }
    }
}
