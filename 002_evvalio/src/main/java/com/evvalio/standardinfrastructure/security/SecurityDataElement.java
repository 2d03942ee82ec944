package com.evvalio.standardinfrastructure.security;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One named value of a {@link BlobSecurityData}.
 */
public class SecurityDataElement implements Serializable {

	/**
	 *  The database primary key.
	 */
	protected BigDecimal m_primaryKey;

	/**
	 * The name of the value.
	 */
	protected String m_name;

	/**
	 * The value.
	 */
	protected byte[] m_data;

	/**
	 * The security data the element belongs to.
	 */
	protected BlobSecurityData m_parent;

	/**
	 * A no-args constructor for EclipseLink.
	 */
	public SecurityDataElement() {}
}
