package com.evvalio.securecrypto.generickeyvalue;

/**
 * Where in an image a fragment goes, and what it is.
 */
public class SCIFragOffset {

	private int m_offset;
	private SCIFragmentType m_fragType;

	public SCIFragOffset(int offset, SCIFragmentType fragType) {
		m_offset = offset;
		m_fragType = fragType;
	}

	public int getOffset() {
		return m_offset;
	}

	public SCIFragmentType getFragType() {
		return m_fragType;
	}
}
