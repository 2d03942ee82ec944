/*
 * Models a MultOS application load unit and converts it to and from one flat byte layout of
 * loading records. The parsing constructor reads an 8-byte MCD, then six records, each with a
 * 2-byte length prefix, in this order: code, data, directory entry, FCI, signature and key
 * transformer. It throws MalformedAPDUException if the input is too short or has bytes left over.
 * getLoadingRecords builds the same layout from the current fields and caches the result in
 * m_loadingRecords. Each setter clears that cache so the next call rebuilds it. The directory
 * entry and control unit must be set before the layout can be built, while a missing signature or
 * transformer is written as a zero-length record.
 */
package com.evvalio.sdsextensions.translator.multos.data;

import com.evvalio.sds.translator.apdu.Exception.MalformedAPDUException;
import com.evvalio.sds.translator.utils.ByteArrayUtilities;
import com.evvalio.sdsextensions.translator.multos.components.ApplicationLoadUnit;
import com.evvalio.sdsextensions.translator.multos.components.ApplicationUnit;
import com.evvalio.sdsextensions.translator.multos.interfaces.MultOSALU;

import java.io.Serializable;

public class MultOSApplicationLoadUnit extends ApplicationLoadUnit implements Serializable, MultOSALU {

    //Single byte codes
    public static int UNPROTECTED = 0x00;
    public static int PROTECTED = 0x01;
    public static int CONFIDENTIAL = 0x02;
    public static int MULTOS_34 = 0x03;
    public static int MULTOS_40 = 0x04;
    /**
     * Used as the exact MCD width when parsing and building, and as the upper bound that setMCDId
     * accepts.
     */
    public static int MCD_MAX_LENGTH = 8;  //bytes
    /**
     * Width of each record's length prefix, so a single record can declare at most the length that
     * two bytes can encode.
     */
    public static int RECORD_LENGTH_LEN = 2; //bytes
    public static int HASH_MODULUS_LENGTH = 72;
    public static int FINAL_HASH_LENGTH = 16;
    
    
    private byte[] m_signature;
    private FileControlInformation m_fileControl;
    private byte[] m_transformer;
    private DirectoryEntry m_directory;
    private byte[] m_mcd;
    /**
     * Cached output of getLoadingRecords, built lazily on first call; null means it must be
     * rebuilt from the other fields.
     */
    private byte[] m_loadingRecords;
    
    /**
     * Either fci or directory may be null here, but getLoadingRecords throws until both are
     * present.
     */
    public MultOSApplicationLoadUnit(ApplicationUnit appUnit, FileControlInformation fci, DirectoryEntry directory){
        super(appUnit);
        setControlUnit(fci);
        setDirectoryEntry(directory);
    }

        
    
    /**
     * setMCDId rejects a null or longer-than-8-byte mcd with IllegalArgumentException before the
     * object is complete.
     */
    public MultOSApplicationLoadUnit(ApplicationUnit appUnit, FileControlInformation fci, DirectoryEntry directory, byte[] mcd){
        super(appUnit);
        setControlUnit(fci);
        setDirectoryEntry(directory);
        setMCDId(mcd);
    }
    
    /**
     * Leaves MCD, FCI and directory unset, so the built records start with a zero-padded MCD and
     * building fails until the FCI and directory are supplied.
     */
    public MultOSApplicationLoadUnit(ApplicationUnit appUnit){
        this(appUnit, null, null);
    }
    
    
    
    /**
     * Reads loadingRecords left to right with finger as the cursor, checking before every copy
     * that the bytes are there. For example, with 8 MCD bytes and a code length of 3, finger moves
     * 0 → 8 → 10 → 13 before the data length is read.
     */
    public MultOSApplicationLoadUnit(byte[] loadingRecords) throws MalformedAPDUException{
        int finger = 0;
        
        //MCD
        if(finger+MCD_MAX_LENGTH > loadingRecords.length)
            throw new MalformedAPDUException("invalid APDU length. Unable to extract MCD");
        
            // setMCDId stores this new array by reference, so the arraycopy that follows fills
            // m_mcd itself; swapping these two steps would copy into a null field.
            setMCDId(new byte[MCD_MAX_LENGTH]);
            System.arraycopy(loadingRecords, finger, m_mcd, 0, MCD_MAX_LENGTH);
            finger+=MCD_MAX_LENGTH;
        
        
        byte[] lengthBytes;
        byte[] data;
        byte[] code;
        int length;
        //Code and data
        if(finger+RECORD_LENGTH_LEN > loadingRecords.length)
            throw new MalformedAPDUException("invalid APDU length. Unable to extract code length");
        
        lengthBytes = new byte[RECORD_LENGTH_LEN];
            System.arraycopy(loadingRecords, finger, lengthBytes, 0, RECORD_LENGTH_LEN);
            // The prefix value comes from ByteArrayUtilities.evaluate over the two bytes and is
            // trusted as the record length for the bounds check below.
            length = (int)ByteArrayUtilities.evaluate(lengthBytes);
            finger+=RECORD_LENGTH_LEN;
            
            
            // Checking finger+length against the input size keeps the following arraycopy inside
            // the array, so truncated input gives MalformedAPDUException instead of an index
            // exception.
            if(finger+length > loadingRecords.length)
                throw new MalformedAPDUException("invalid APDU length. Unable to extract code");
        
        code = new byte[length];
            System.arraycopy(loadingRecords, finger, code, 0, length);
            finger+=length;
        
            if(finger+RECORD_LENGTH_LEN > loadingRecords.length)
            throw new MalformedAPDUException("invalid APDU length. Unable to extract data length");
        
        lengthBytes = new byte[RECORD_LENGTH_LEN];
            System.arraycopy(loadingRecords, finger, lengthBytes, 0, RECORD_LENGTH_LEN);
            length = (int)ByteArrayUtilities.evaluate(lengthBytes);
            finger+=RECORD_LENGTH_LEN;
            
            if(finger+length > loadingRecords.length)
                throw new MalformedAPDUException("invalid APDU length. Unable to extract data");
        
        data = new byte[length];
            System.arraycopy(loadingRecords, finger, data, 0, length);
            finger+=length;
            
        // Code and data are combined into one ApplicationUnit only after both have been read
        // successfully.
        setApplicationUnit(new ApplicationUnit(code, data));
        
        byte[] dataBytes;
        
        
        //The directory entry
        if(finger+RECORD_LENGTH_LEN > loadingRecords.length)
            throw new MalformedAPDUException("invalid APDU length. Unable to extract DIR record length");
        
        lengthBytes = new byte[RECORD_LENGTH_LEN];
        System.arraycopy(loadingRecords, finger, lengthBytes, 0, RECORD_LENGTH_LEN);
        length = (int)ByteArrayUtilities.evaluate(lengthBytes);
        finger+=RECORD_LENGTH_LEN;
        
        
        if(finger+length > loadingRecords.length)
            throw new MalformedAPDUException("invalid APDU length. Unable to extract DIR record");
        
        dataBytes = new byte[length];
        System.arraycopy(loadingRecords, finger, dataBytes, 0, length);
        finger+=length;
        
        
        // Assigned directly rather than through setDirectoryEntry; the cache is still null at this
        // point in construction.
        m_directory = new DirectoryEntry(dataBytes);        
        
        
        //The control unit
        if(finger+RECORD_LENGTH_LEN > loadingRecords.length)
            throw new MalformedAPDUException("invalid APDU length. Unable to extract FCI record length");
        
        lengthBytes = new byte[RECORD_LENGTH_LEN];
        System.arraycopy(loadingRecords, finger, lengthBytes, 0, RECORD_LENGTH_LEN);
        length = (int)ByteArrayUtilities.evaluate(lengthBytes);
        finger+=RECORD_LENGTH_LEN;
        
        
        if(finger+length > loadingRecords.length)
            throw new MalformedAPDUException("invalid APDU length. Unable to extract FCI record");
        
        dataBytes = new byte[length];
        System.arraycopy(loadingRecords, finger, dataBytes, 0, length);
        finger+=length;
        
        // An empty FileControlInformation is created and then filled from the raw record bytes
        // with setBytes.
        setControlUnit(new FileControlInformation());
        getControlUnit().setBytes(dataBytes);  
        

        //The Signature
        if(finger+RECORD_LENGTH_LEN > loadingRecords.length)
            throw new MalformedAPDUException("invalid APDU length. Unable to extract Signature record length");
        
        lengthBytes = new byte[RECORD_LENGTH_LEN];
        System.arraycopy(loadingRecords, finger, lengthBytes, 0, RECORD_LENGTH_LEN);
        length = (int)ByteArrayUtilities.evaluate(lengthBytes);
        finger+=RECORD_LENGTH_LEN;
        
        
        if(finger+length > loadingRecords.length)
            throw new MalformedAPDUException("invalid APDU length. Unable to extract Signature record");
        
        dataBytes = new byte[length];
        System.arraycopy(loadingRecords, finger, dataBytes, 0, length);
        finger+=length;
        
        // A zero-length signature record leaves m_signature null, so hasSignature reports false.
        // Rebuilding writes a zero length again, so absent and empty signatures round-trip the
        // same way.
        if(length>0)
            setSignature(dataBytes);  
        
        
        
        //The Key Transformer Bytes
        if(finger+RECORD_LENGTH_LEN > loadingRecords.length)
            throw new MalformedAPDUException("invalid APDU length. Unable to extract KTU record length");
        
        lengthBytes = new byte[RECORD_LENGTH_LEN];
        System.arraycopy(loadingRecords, finger, lengthBytes, 0, RECORD_LENGTH_LEN);
        length = (int)ByteArrayUtilities.evaluate(lengthBytes);
        finger+=RECORD_LENGTH_LEN;
        
        
        if(finger+length > loadingRecords.length)
            throw new MalformedAPDUException("invalid APDU length. Unable to extract KTU record");
        
        // The key transformer is the last record, so any bytes after it make the whole input
        // invalid; the input length must match exactly.
        if(loadingRecords.length > finger+length)
            throw new MalformedAPDUException("invalid APDU length detected (too long)");
        
        dataBytes = new byte[length];
        System.arraycopy(loadingRecords, finger, dataBytes, 0, length);
        finger+=length;
        
        // As with the signature, an empty transformer record leaves the field null.
        if(length>0)
            setKeyTransformerBytes(dataBytes);
        
        
    }
    
    
    /**
     * Returns the cached layout if one exists. Otherwise it writes the MCD followed by each record
     * as a 2-byte length and its bytes, in the same order the parsing constructor reads them. The
     * directory entry and FCI are required.
     */
    public byte[] getLoadingRecords() throws MalformedAPDUException {
        if(m_loadingRecords == null){
            //<MCD>{<CL><CODE><DL><DATA><DIRL><DIR><FCIL><FCI><SL><S><transformerLength><transformer>}
            
            byte[] mcdBytes;

            // The MCD is padded on the left with 0x00 to MCD_MAX_LENGTH, so a shorter stored id
            // still occupies exactly 8 bytes; with no MCD set, an empty array is padded instead.
            if(getMCDId() != null)
                mcdBytes = ByteArrayUtilities.padLeft(getMCDId(), MCD_MAX_LENGTH, (byte)0x00);
            else {
                byte[] bytes = new byte[0];
                mcdBytes = ByteArrayUtilities.padLeft(bytes, MCD_MAX_LENGTH, (byte)0x00);
            }
            
            byte[] codeBytes = getApplicationUnit().getCodeBlock();
            byte[] dataBytes = getApplicationUnit().getDataBlock();
            // This check comes after the code and data blocks are read but before the directory
            // and FCI are used, so a missing one gives MalformedAPDUException instead of a null
            // dereference.
            if(!hasDirectoryEntry() || !hasControlUnit())
                throw new MalformedAPDUException("Directory entry or control unit missing. Unable to build loading records");
            byte[] dirBytes = getDirectoryEntry().getTLVBytes();
            byte[] fciBytes = getControlUnit().getBytes();
            
            byte[] sigBytes;
            if(hasSignature())
                sigBytes = getSignature();
            else
                sigBytes = new byte[0];
            
            byte[] ktuBytes;
            if(hasKeyTransformer())
                ktuBytes = getKeyTransformerBytes();
            else 
                ktuBytes = new byte[0];
            
            
            //Let's build the loading data
            byte[] loadingData = mcdBytes;
            // Each length is rendered to RECORD_LENGTH_LEN bytes and then left-padded to that
            // width, so every prefix is exactly two bytes as the parser expects.
            byte[] lengthBytes = ByteArrayUtilities.renderToBytes(codeBytes.length, RECORD_LENGTH_LEN);
            lengthBytes = ByteArrayUtilities.padLeft(lengthBytes, RECORD_LENGTH_LEN, (byte)0x00);
            loadingData = ByteArrayUtilities.addByteArrays(loadingData, lengthBytes);
            loadingData = ByteArrayUtilities.addByteArrays(loadingData, codeBytes);
            lengthBytes = ByteArrayUtilities.renderToBytes(dataBytes.length, RECORD_LENGTH_LEN);
            lengthBytes = ByteArrayUtilities.padLeft(lengthBytes, RECORD_LENGTH_LEN, (byte)0x00);
            loadingData = ByteArrayUtilities.addByteArrays(loadingData, lengthBytes);
            loadingData = ByteArrayUtilities.addByteArrays(loadingData, dataBytes);
            lengthBytes = ByteArrayUtilities.renderToBytes(dirBytes.length, RECORD_LENGTH_LEN);
            lengthBytes = ByteArrayUtilities.padLeft(lengthBytes, RECORD_LENGTH_LEN, (byte)0x00);
            loadingData = ByteArrayUtilities.addByteArrays(loadingData, lengthBytes);
            loadingData = ByteArrayUtilities.addByteArrays(loadingData, dirBytes);
            lengthBytes = ByteArrayUtilities.renderToBytes(fciBytes.length, RECORD_LENGTH_LEN);
            lengthBytes = ByteArrayUtilities.padLeft(lengthBytes, RECORD_LENGTH_LEN, (byte)0x00);
            loadingData = ByteArrayUtilities.addByteArrays(loadingData, lengthBytes);
            loadingData = ByteArrayUtilities.addByteArrays(loadingData, fciBytes);
            lengthBytes = ByteArrayUtilities.renderToBytes(sigBytes.length, RECORD_LENGTH_LEN);
            lengthBytes = ByteArrayUtilities.padLeft(lengthBytes, RECORD_LENGTH_LEN, (byte)0x00);
            loadingData = ByteArrayUtilities.addByteArrays(loadingData, lengthBytes);
            loadingData = ByteArrayUtilities.addByteArrays(loadingData, sigBytes);
            lengthBytes = ByteArrayUtilities.renderToBytes(ktuBytes.length, RECORD_LENGTH_LEN);
            lengthBytes = ByteArrayUtilities.padLeft(lengthBytes, RECORD_LENGTH_LEN, (byte)0x00);
            loadingData = ByteArrayUtilities.addByteArrays(loadingData, lengthBytes);
            loadingData = ByteArrayUtilities.addByteArrays(loadingData, ktuBytes);
            
            m_loadingRecords = loadingData;
        }
        return m_loadingRecords;
    }

    /**
     * Builds the loading records if they are not cached, so it throws in the same cases as
     * getLoadingRecords.
     */
    public int getLength() throws MalformedAPDUException{
        return getLoadingRecords().length;
    }

    public boolean hasSignature(){
        return m_signature != null;
    }

    /**
     * Returns a fresh copy, or null when no signature is set, so callers cannot change the stored
     * bytes through the result.
     */
    public byte[] getSignature(){
        byte[] sigCopy = null;
        if(m_signature != null){
            sigCopy = new byte[m_signature.length];
            System.arraycopy(m_signature, 0, sigCopy, 0, m_signature.length);
        }
        return sigCopy;
    }

    public byte[] getSignatureBytes(){
        return getSignature();
    }

    /**
     * Clearing the cache makes the next getLoadingRecords include the new signature.
     */
    public void setSignature(byte[] sig){
        m_signature = sig;
        m_loadingRecords = null;
    }

    /**
     * Call only when hasSignature is true, since getSignature returns null otherwise.
     */
    public int getSignatureLength(){
        return getSignature().length;
    }

    /**
     * Rendered by ByteArrayUtilities.renderToBytes without a fixed width, unlike the two-byte
     * prefixes written in getLoadingRecords.
     */
    public byte[] getSignatureLengthInBytes(){
        return ByteArrayUtilities.renderToBytes(getSignatureLength());
    }

    public boolean hasControlUnit(){
        return m_fileControl != null;
    }

    public void setControlUnit(FileControlInformation fci){
        m_fileControl = fci;
        m_loadingRecords = null;
    }

    /**
     * Returns the stored instance itself, not a copy.
     */
    public FileControlInformation getControlUnit(){
        return m_fileControl;
    }

    public boolean hasKeyTransformer(){
        return m_transformer != null;
    }

    public byte[] getKeyTransformerBytes(){
        byte[] ktuCopy = null;
        if(m_transformer != null){
            ktuCopy = new byte[m_transformer.length];
            System.arraycopy(m_transformer, 0, ktuCopy, 0, m_transformer.length);
        }
        return ktuCopy;
    }

    /**
     * Stores a copy of a non-null argument, so later changes to the caller's array do not affect
     * this unit; passing null removes the transformer.
     */
    public void setKeyTransformerBytes(final byte[] ktu){
        if(ktu != null){
            m_transformer = new byte[ktu.length];
            System.arraycopy(ktu, 0, m_transformer, 0, ktu.length);
        }
        else{
            m_transformer = ktu;
        }
        m_loadingRecords = null;
    }

    public boolean hasDirectoryEntry(){
        return m_directory != null;
    }

    public DirectoryEntry getDirectoryEntry(){
        return m_directory;
    }
    
    public boolean hasMCDId(){
        return m_mcd != null;
    }
    
    /**
     * Returns a copy when set and null otherwise, so the stored id cannot be modified through the
     * result.
     */
    public byte[] getMCDId(){
        byte[] mcdCopy;
        if(m_mcd != null){
            mcdCopy = new byte[m_mcd.length];
            System.arraycopy(m_mcd, 0, mcdCopy, 0, m_mcd.length);
        }
        else
            mcdCopy = m_mcd;
        return mcdCopy;
    }
    
    @Override
    public boolean equals(Object multOSApplicationLoadUnit){
        
        return false;
    }    

    @Override
    public String toString(){
        return "A MultOS Application load unit";
    }


    /**
     * Accepts any id of 0 to 8 bytes; shorter ids are padded only when the records are built.
     */
    private void setMCDId(byte[] mcdId){
        if(mcdId == null || mcdId.length > MCD_MAX_LENGTH)
            throw new IllegalArgumentException("Wrong length for MCD number, or null");
        m_mcd = mcdId;
        m_loadingRecords = null;
    }
    
    private void setDirectoryEntry(DirectoryEntry dir){
        m_directory = dir;
        m_loadingRecords = null;
    }
    
    
    /**
     * Prints the current call stack by throwing and immediately catching an exception; it does not
     * change any state.
     */
    private void displayStackTrace(){
        try{
            throw new IllegalArgumentException("DEBUG Trace");
        }
        catch(IllegalArgumentException iae){
            iae.printStackTrace();
        }        
    }
    
    
}
