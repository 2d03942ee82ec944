package com.evvalio.standardinfrastructure.security;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One named element of a {@link SecurityDataSet}.
 */
public class SecurityData implements Serializable {

	/**
	 *  The database primary key.
	 */
	protected BigDecimal m_primaryKey;

	/**
	 * The name the element is found by in its set.
	 */
	protected String m_name;

	/**
	 * The set the element belongs to.
	 */
	protected SecurityDataSet m_parent;

	/**
	 * A no-args constructor for EclipseLink.
	 */
	public SecurityData() {}

	public String getName() {
		return m_name;
	}
}
