package com.evvalio.securecrypto.generickeyvalue;

import java.util.ArrayList;
import java.util.List;

/**
 * A key and the fragments of the image that are taken from it.
 */
public class SCIFragmentSet {

	private SCIKey m_key;
	private List<SCIFragOffset> m_fragmentOffsets = new ArrayList<SCIFragOffset>();

	public SCIFragmentSet(SCIKey key, SCIFragOffset first) {
		m_key = key;
		m_fragmentOffsets.add(first);
	}

	public void addFragOffset(SCIFragOffset fragOffset) {
		m_fragmentOffsets.add(fragOffset);
	}

	public SCIKey getKey() {
		return m_key;
	}

	public List<SCIFragOffset> getFragmentOffsets() {
		return m_fragmentOffsets;
	}
}
