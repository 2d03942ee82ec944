/*
 * Keeps an application identifier as a fixed 16-byte array together with a separate length byte.
 * Input of up to 16 bytes is padded with 0xFF and keeps its real length, while a 17-byte input is
 * read as a length byte followed by 16 identifier bytes. getBytes writes that same 17-byte layout,
 * so its output can be fed back into the constructor.
 */
package com.evvalio.sdsextensions.translator.multos.data;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

public class AppId implements Serializable {
	public static final int APPLICATION_ID_LENGTH = 16;
	public static final int AID_LENGTH = 17;
	private byte[] appId;
	private byte appIdLength;
	
	/**
     * Constructor
     * 
     * @param appId - byte[] either at most 16 bytes, or 17 bytes with a leading length byte
     */
    public AppId( byte[] appId)
    {
    	this.appIdLength = (byte) appId.length;
    	if (appIdLength <= APPLICATION_ID_LENGTH)
    	{
    		this.appId = new byte[APPLICATION_ID_LENGTH];
        	//Default should be 255
        	for(int i=0;i<APPLICATION_ID_LENGTH;i++){
        		this.appId[i] = (byte) 0xff;
        	}
    		// For example, a 5-byte id gives those 5 bytes followed by 11 bytes of 0xFF, with
    		// appIdLength 5. An empty input gives all 0xFF and length 0.
    		System.arraycopy( appId,0,this.appId,0,this.appIdLength );
    	}
    	else if (appId.length == AID_LENGTH)
    	{
    		// The length comes from the first byte and is not checked against the 16 bytes that
    		// follow.
    		this.appIdLength = appId[0];
    		this.appId = new byte[APPLICATION_ID_LENGTH];
    		System.arraycopy(appId, 1, this.appId, 0, APPLICATION_ID_LENGTH);
    	}
    	else
    	{
    		throw new IllegalArgumentException( "Length of application id is invalid ");
    	}		
    }
    
    public byte[] getBytes() throws Throwable
    {    	    
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		buffer.reset();
		// write(int) emits the low eight bits, so the length byte goes out unchanged, followed by
		// all 16 identifier bytes.
		buffer.write(appIdLength);
		buffer.write(appId);
		return buffer.toByteArray();
	}

	/**
	 * @return Returns the appId.
	 */
	public byte[] getAppId() {
		return appId;
	}
	/**
	 * @return Returns the appIdLength.
	 */
	public byte getAppIdLength() {
		return appIdLength;
	}
}
