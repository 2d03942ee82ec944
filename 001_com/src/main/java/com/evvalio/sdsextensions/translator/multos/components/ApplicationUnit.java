package com.evvalio.sdsextensions.translator.multos.components;

import com.evvalio.sds.translator.utils.ByteArrayUtilities;
import com.evvalio.sdsextensions.translator.multos.interfaces.AppUnit;

import java.io.Serializable;

public class ApplicationUnit implements AppUnit, Serializable
{
    private byte[] m_code;
    private byte[] m_data;

    /**
     * Constructor for Application Unit.
     * 
     * @param code byte[]
     * @param data byte[]
     */
    public ApplicationUnit(byte[] code, byte[] data)
    {
        setCodeBlock(code);
        setDataBlock(data);
    }

    public byte[] getCodeBlock()
    {
        return m_code;
    }

    public byte[] getCodeBlockBytes()
    {
        return getCodeBlock();
    }

    public byte[] getDataBlock()
    {
        return m_data;
    }

    public byte[] getDataBlockBytes()
    {
        return getDataBlock();
    }

    protected ApplicationUnit()
    {
        m_code = null;
        m_data = null;
    }

    protected void setCodeBlock(byte[] codeBytes)
    {
        if (codeBytes != null)
        {
            m_code = new byte[codeBytes.length];
            System.arraycopy(codeBytes, 0, m_code, 0, codeBytes.length);
        }
        else
        {
            m_code = codeBytes;
        }
    }

    protected void setDataBlock(byte[] dataBytes)
    {
        if (dataBytes != null)
        {
            m_data = new byte[dataBytes.length];
            System.arraycopy(dataBytes, 0, m_data, 0, dataBytes.length);
        }
        else
        {
            m_data = dataBytes;
        }
    }

    /**
	 * Gets the application code and data length.
	 * 
	 * @return	length
	 */
	public int getLength()
	{
		return m_code.length + m_data.length;
	}
	
    /**
	 * Gets the application code length.
	 * 
	 * @return	length
	 */
	public int getCodeLength()
	{
		return m_code.length;
	}
	
	/**
	 * Gets the length of the application code block as a byte array.
	 * 
	 * @return byte[]
	 */
	public byte[] getCodeLengthInBytes()
	{
		return ByteArrayUtilities.renderToBytes( getCodeLength() );
	}
	
	/**
	 * Gets the length of the application data block.
	 * 
	 * @return length
	 */
	public int getDataLength()
	{
		return m_data.length;
	}
	
	/**
	 * Gets the length of the application data block as a byte array.
	 * 
	 * @return byte[]
	 */
	public byte[] getDataLengthInBytes()
	{
		return ByteArrayUtilities.renderToBytes( getDataLength() );
	}
}
