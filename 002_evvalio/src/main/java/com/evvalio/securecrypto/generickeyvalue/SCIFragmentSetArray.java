package com.evvalio.securecrypto.generickeyvalue;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment sets of one image.
 */
public class SCIFragmentSetArray {

	private List<SCIFragmentSet> m_fragmentSets = new ArrayList<SCIFragmentSet>();

	public SCIFragmentSetArray(SCIFragmentSet first) {
		m_fragmentSets.add(first);
	}

	public void addFragmentSet(SCIFragmentSet fragmentSet) {
		m_fragmentSets.add(fragmentSet);
	}

	/**
	 * @return the fragment sets; the list may be sorted in place.
	 */
	public List<SCIFragmentSet> getFragmentSets() {
		return m_fragmentSets;
	}
}
