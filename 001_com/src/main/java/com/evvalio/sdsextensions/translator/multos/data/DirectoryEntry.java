/*
 * Holds a copy of one directory entry's TLV bytes. The bytes are copied once in the constructor
 * and copied again on every read, so callers never share the stored array. Any failure is rethrown
 * as MalformedAPDUException.
 */
package com.evvalio.sdsextensions.translator.multos.data;

import com.evvalio.sds.translator.apdu.Exception.MalformedAPDUException;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

public class DirectoryEntry implements Serializable {
    
    private byte[] m_TLVBytes;
    
    
    /**
     * A null argument fails on the length read, and that failure is wrapped as
     * MalformedAPDUException.
     */
    public DirectoryEntry(byte[] TLVBytes) throws MalformedAPDUException {
        try {
            m_TLVBytes = new byte[TLVBytes.length];
            System.arraycopy(TLVBytes, 0, m_TLVBytes, 0, TLVBytes.length);
        }
        catch (Throwable e) {
            throw new MalformedAPDUException("Error in Multos DirectoryEntry constructor: " + e.toString());
        }
    }
    
    
    public int getLength() {
        return m_TLVBytes.length;
    }
    
    
    /**
     * Writes the stored bytes into a new stream, so each call returns a separate array.
     */
    public byte[] getTLVBytes() throws MalformedAPDUException {
        try {
            ByteArrayOutputStream bufferWriter = new ByteArrayOutputStream();
            bufferWriter.reset();
            bufferWriter.write(m_TLVBytes);
            return bufferWriter.toByteArray();
        } catch (Throwable e) {
            throw new MalformedAPDUException("Error getting DirectoryEntry Data: " + e.toString());
        }
    }
}
