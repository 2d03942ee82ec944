/*
 * Declares a directory entry that is set from one byte array through setValues. It is read back as
 * label, identifier, path, data, command, template, length or TLV bytes.
 */
package com.evvalio.sdsextensions.translator.multos.interfaces;

public interface DirEntry {
	public String getApplicationLabel();
	public byte[] getApplicationIdentifier();
	public byte[] getPath();
	public byte[] getDiscretionaryData();
	public byte[] getCommand();
	public byte[] getDiscretionaryTLVs();
	public void setValues(byte[] values);
	public byte[] getTemplate();
	public byte[] getLengthInBytes();
	public int getLength();
	public byte[] getTLVBytes();
}
