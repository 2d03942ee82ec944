package com.evvalio.standardinfrastructure.security;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * The definition of one named element of a {@link SecurityDataSetTemplate}.
 */
public class SecurityDataDefinition implements Serializable {

	/**
	 *  The database primary key.
	 */
	protected BigDecimal m_primaryKey;

	/**
	 * The name of the element.
	 */
	protected String m_name;

	/**
	 * The kind of the element ("key" or "blob").
	 */
	protected String m_type;

	/**
	 * The template the definition belongs to.
	 */
	protected SecurityDataSetTemplate m_template;

	/**
	 * A no-args constructor for EclipseLink.
	 */
	public SecurityDataDefinition() {}
}
