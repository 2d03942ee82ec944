/*
 * Declares a unit that offers a code block and a data block, each with its length as an int and as
 * bytes.
 */
package com.evvalio.sdsextensions.translator.multos.interfaces;

public interface AppUnit {
	public byte[] getCodeLengthInBytes();
	public int getLength();
	public byte[] getCodeBlockBytes();
	public int getCodeLength();
	public byte[] getCodeBlock();
	public byte[] getDataLengthInBytes();
	public byte[] getDataBlockBytes();
	public int getDataLength();
	public byte[] getDataBlock();
}
