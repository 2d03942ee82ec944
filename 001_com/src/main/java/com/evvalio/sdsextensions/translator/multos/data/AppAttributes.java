/*
 * Holds the four identifying fields of an application: provider class, provider number,
 * application class and application number. They are either given separately and copied after a
 * length check, or parsed from one 18-byte block in that same order. The getters return the stored
 * values.
 */
package com.evvalio.sdsextensions.translator.multos.data;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;

public class AppAttributes implements Serializable
{
    private byte applicationProviderClass;    
    private byte[] applicationProviderNumber;
    private byte applicationClass;
    private byte[] applicationNumber;  
    
    public final static int APP_PROVIDER_CLASS_LENGTH = 1;
    public final static int APP_PROVIDER_NUMBER_LENGTH = 8;
    public final static int APP_CLASS_LENGTH = 1;
    public final static int APP_NUMBER_LENGTH = 8;
    /**
     * 18 is the sum of the four field lengths above: 1 + 8 + 1 + 8.
     */
    public final static int APP_ATTRIBUTES_LENGTH = 18;
    
    /**
     * Constructor
     * 
     * @param applicationProviderClass - byte
     * @param applicationProviderNumber - byte[] 8 bytes in length
     * @param applicationClass - byte
     * @param applicationNumber - byte[] 8 bytes in length
     */
    public AppAttributes( byte applicationProviderClass, byte[] applicationProviderNumber, byte applicationClass, byte[] applicationNumber)
    {
		// Constructor input sanity checking
		if( applicationProviderNumber.length != APP_PROVIDER_NUMBER_LENGTH || applicationNumber.length != APP_NUMBER_LENGTH)
		{
			// Reached when either number is not exactly 8 bytes; a null array throws
			// NullPointerException on its length before this point.
			throw new IllegalArgumentException( "Length of number is invalid ");
		}        
        this.applicationProviderClass = applicationProviderClass;
        // Fresh arrays are filled by copying, so later changes to the caller's arrays do not alter
        // this object.
        this.applicationProviderNumber = new byte[APP_PROVIDER_NUMBER_LENGTH];
        System.arraycopy( applicationProviderNumber,0,this.applicationProviderNumber,0,APP_PROVIDER_NUMBER_LENGTH);
        this.applicationClass = applicationClass;
        this.applicationNumber = new byte[APP_NUMBER_LENGTH];
        System.arraycopy( applicationNumber,0,this.applicationNumber,0,APP_NUMBER_LENGTH);
    }
    
    /**
	 * Parses the parameter bytes to set the value of this AppAttributes object.
	 * 
	 * @param attributes
	 */
    public AppAttributes( byte[] attributes){
   		try {
				ByteArrayInputStream bufferReader = new ByteArrayInputStream(attributes);
				// Input length is not checked: a short array leaves the trailing number bytes
				// zero, and a missing single byte reads as -1, stored as (byte)0xFF.
				applicationProviderNumber = new byte[8];
				applicationNumber = new byte[8];
				applicationProviderClass = (byte)bufferReader.read();
				bufferReader.read( applicationProviderNumber);
				applicationClass = (byte)bufferReader.read();
				bufferReader.read(applicationNumber);				
	    } 
	    catch (IOException ioe)
	    {	   		
    		// InputStream.read(byte[]) declares IOException, so the catch is required; a failure
    		// is only printed and the fields keep whatever was already read.
    		System.out.println("Exception: AppAttributes constructor-" + ioe.toString());
	    }  
    }
	/**
	 * @return Returns the applicationClass.
	 */
	public byte getApplicationClass() {
		return applicationClass;
	}
	/**
	 * @return Returns the applicationNumber.
	 */
	public byte[] getApplicationNumber() {
		// Returns the stored array itself, not a copy.
		return applicationNumber;
	}
	/**
	 * @return Returns the applicationProviderClass.
	 */
	public byte getApplicationProviderClass() {
		return applicationProviderClass;
	}
	/**
	 * @return Returns the applicationProviderNumber.
	 */
	public byte[] getApplicationProviderNumber() {
		return applicationProviderNumber;
	}
}
