package com.evvalio.standardinfrastructure.security;

import com.evvalio.standardinfrastructure.multiissuer.Scope;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * A versioned template of a scope that defines the elements of security data sets.
 */
public class SecurityDataSetTemplate implements Serializable {

	/**
	 *  The database primary key.
	 */
	protected BigDecimal m_primaryKey;

	/**
	 * The scope the template belongs to.
	 */
	protected Scope m_scope;

	/**
	 * The id of the template within its scope.
	 */
	protected String m_id;

	/**
	 * The version of the template.
	 */
	protected String m_version;

	/**
	 * The definitions of the elements.
	 */
	protected List<SecurityDataDefinition> m_definitions = new ArrayList<SecurityDataDefinition>();

	/**
	 * A no-args constructor for EclipseLink.
	 */
	public SecurityDataSetTemplate() {}
}
