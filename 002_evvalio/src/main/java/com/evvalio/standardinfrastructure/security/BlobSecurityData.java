package com.evvalio.standardinfrastructure.security;

import java.util.ArrayList;
import java.util.List;

/**
 * An element of a {@link SecurityDataSet} that holds data other than a key,
 * as named data elements.
 */
public class BlobSecurityData extends SecurityData {

	/**
	 * The data elements.
	 */
	protected List<SecurityDataElement> m_elements = new ArrayList<SecurityDataElement>();

	/**
	 * A no-args constructor for EclipseLink.
	 */
	public BlobSecurityData() {}
}
