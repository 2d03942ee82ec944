/*
 * Declares paired setters and getters for file control fields: file and record structure,
 * shareability, exposure, data length, name and record content. It also gives the whole encoding
 * as bytes, which can be replaced through setBytes, and its length as an int and as bytes.
 */
package com.evvalio.sdsextensions.translator.multos.interfaces;

public interface FileControlInfo {
	public int getLength() ;
	public byte[] getLengthInBytes();
	public void setFileStructure(int fileStructure);
	public int getFileStructure() ;
	public void setRecordStructure(int recordStructure);
	public int getRecordStructure();
	public void setShareability(boolean shareability);
	public boolean getShareability();
	public void setExposure(int exposure);
	public int getExposure();
	public void setDataLength(int dataLength) ;
	public int getDataLength();
	public void setName(String fileName) ;
	public String getName();
	public byte[] getBytes() ;
	public void setRecordContent(int recordContent);
	public int getRecordContent();
	public void setBytes(byte[] bytes) ;
}
