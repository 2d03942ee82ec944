/*
 * Declares a load unit built from parts that are each reported through a has-check. These parts
 * are an MCD identifier, a control unit, a directory entry, key transformer bytes and a signature.
 * Callers can test each check before using the matching getter.
 */
package com.evvalio.sdsextensions.translator.multos.interfaces;

import com.evvalio.sds.translator.apdu.Exception.MalformedAPDUException;
import com.evvalio.sdsextensions.translator.multos.data.DirectoryEntry;
import com.evvalio.sdsextensions.translator.multos.data.FileControlInformation;

public interface MultOSALU {
	
	/**
	 * Both getLength and getLoadingRecords declare MalformedAPDUException, so callers must catch
	 * or declare it.
	 */
	public int getLength() throws MalformedAPDUException ;
	public byte[] getMCDId() ;
	public FileControlInformation getControlUnit() ;
	public DirectoryEntry getDirectoryEntry() ;
	public byte[] getKeyTransformerBytes() ;
	public byte[] getSignatureBytes() ;
	public byte[] getSignatureLengthInBytes() ;
	public int getSignatureLength() ;
	public byte[] getSignature() ;
	public byte[] getLoadingRecords() throws MalformedAPDUException ;
	public boolean hasKeyTransformer();
	public boolean hasMCDId();
	public boolean hasControlUnit();
	public boolean hasDirectoryEntry(); 
	public boolean hasSignature();
	public void setControlUnit(FileControlInformation controlUnit);
	public void setKeyTransformerBytes(byte[] keyTransformerBytes) ;
	public void setSignature(byte[] signature) ;
	public String toString();
}
