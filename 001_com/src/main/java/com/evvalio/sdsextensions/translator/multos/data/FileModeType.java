/*
 * Wraps a single file mode byte and labels it as a shell or standard application.
 */
package com.evvalio.sdsextensions.translator.multos.data;

import java.io.Serializable;

public class FileModeType implements Serializable
{
    private byte fileModeType;
    public static final byte SHELL_APPLICATION = (byte)0x5A;

    public FileModeType(byte fileModeType)
    {
        this.fileModeType = fileModeType;
    }

    public byte getFileModeType()
    {
        return this.fileModeType;
    }

    /**
     * Only 0x5A gives "Shell Application"; any other byte gives "Standard Application".
     */
    public String toString()
    {
        if (this.fileModeType == SHELL_APPLICATION)
        {
            return "Shell Application";
        }
        else
        {
            return "Standard Application";
        }
    }
}
