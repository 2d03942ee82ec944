/*
 * Holds four fixed-size MCD attribute fields. They can be built from four separate arrays, each
 * checked for its exact length, or cut in order from one packed array. Both constructors copy the
 * data into arrays of their own. The getters return those arrays directly.
 */
package com.evvalio.sdsextensions.translator.multos.data;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;

public class MCDAttributes implements Serializable
{

    private byte[] mcdIssuerClasses;
    private byte[] mcdIssuerNumber;
    private byte[] setMsmControlsDataDates;
    private byte[] mcdNumber;
    
    public static final int MCD_ISSUER_CLASSES_LENGTH = 32;
    public static final int MCD_ISSUER_NUMBER_LENGTH = 4;
    public static final int SET_MSM_CONTROLS_DATA_DATES_LENGTH = 32;
    public static final int MCD_NUMBER_LENGTH = 8;

    /**
     * 32 + 4 + 32 + 8 = 76 bytes.
     */
    public static final int MCD_ATTRIBUTES_LENGTH = MCD_ISSUER_CLASSES_LENGTH + MCD_ISSUER_NUMBER_LENGTH + SET_MSM_CONTROLS_DATA_DATES_LENGTH + MCD_NUMBER_LENGTH;
    
    public MCDAttributes(byte[] mcdIssuerClasses, byte[] mcdIssuerNumber, byte[] setMsmControlsDataDates, byte[] mcdNumber)
    {
        // Every array must match its constant length exactly, or IllegalArgumentException is
        // thrown. A null array throws NullPointerException on its length check.
        if(mcdIssuerClasses.length == this.MCD_ISSUER_CLASSES_LENGTH && mcdIssuerNumber.length == this.MCD_ISSUER_NUMBER_LENGTH && setMsmControlsDataDates.length == this.SET_MSM_CONTROLS_DATA_DATES_LENGTH && mcdNumber.length == this.MCD_NUMBER_LENGTH)
        {
            this.mcdIssuerClasses = new byte[MCD_ISSUER_CLASSES_LENGTH];
            System.arraycopy(mcdIssuerClasses, 0, this.mcdIssuerClasses, 0, MCD_ISSUER_CLASSES_LENGTH);
            this.mcdIssuerNumber = new byte[MCD_ISSUER_NUMBER_LENGTH];
            System.arraycopy(mcdIssuerNumber, 0, this.mcdIssuerNumber, 0, MCD_ISSUER_NUMBER_LENGTH);
            this.setMsmControlsDataDates = new byte[SET_MSM_CONTROLS_DATA_DATES_LENGTH];
            System.arraycopy(setMsmControlsDataDates, 0, this.setMsmControlsDataDates, 0, SET_MSM_CONTROLS_DATA_DATES_LENGTH);
            this.mcdNumber = new byte[MCD_NUMBER_LENGTH];
            System.arraycopy(mcdNumber, 0, this.mcdNumber, 0, MCD_NUMBER_LENGTH);
        }
        else
        {
            throw new IllegalArgumentException("Invalid Length ");
        }

    }
    
    /**
     * Reads the fields in this order: 32, 4, 32 and 8 bytes. Nothing checks the input length.
     * Bytes beyond 76 are ignored. A short input leaves the fields zero-filled from the point
     * where the data ran out. For example, a 50-byte input fills the issuer classes and the issuer
     * number, puts 14 bytes into the controls/dates field followed by 18 zeros, and leaves
     * mcdNumber all zeros. A null input throws from the stream constructor and is not caught,
     * since the catch only covers IOException.
     */
    public MCDAttributes(byte[] attributes)
    {
        try
        {
            ByteArrayInputStream bufferReader = new ByteArrayInputStream(attributes);
            
            this.mcdIssuerClasses = new byte[MCD_ISSUER_CLASSES_LENGTH];
            this.mcdIssuerNumber = new byte[MCD_ISSUER_NUMBER_LENGTH];
            this.setMsmControlsDataDates = new byte[SET_MSM_CONTROLS_DATA_DATES_LENGTH];
            this.mcdNumber = new byte[MCD_NUMBER_LENGTH];
            
            bufferReader.read(this.mcdIssuerClasses);
            bufferReader.read(this.mcdIssuerNumber);
            bufferReader.read(this.setMsmControlsDataDates);
            bufferReader.read(this.mcdNumber);
        }
        catch (IOException ioe)
        {
            System.out.println("Exception: MCDAttributes constructor-"+ioe.toString());
        }
    }
    
    /**
     * This and the other getters return the stored arrays without copying them.
     */
    public byte[] getMCDIssuerClasses()
    {
        return this.mcdIssuerClasses;
    }
    
    public byte[] getSetMsmControlsDataDates()
    {
        return this.setMsmControlsDataDates;
    }
    
    public byte[] getMCDIssuerNumber()
    {
        return this.mcdIssuerNumber;
    }
    
    public byte[] getMCDNumber()
    {
        return this.mcdNumber;
    }
}
