package com.evvalio.standardinfrastructure.versioning;

import com.evvalio.standardinfrastructure.multiissuer.Scope;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A configuration of a scope: the tag that names one version of each
 * versioned configuration object (see VersionLink).
 */
public class Configuration implements Serializable {

	/**
	 *  The database primary key.
	 */
	protected BigDecimal m_primaryKey;

	/**
	 * The scope of the configuration.
	 */
	protected Scope m_scope;

	/**
	 * The id of the configuration within its scope.
	 */
	protected String m_id;

	/**
	 * The version of the configuration.
	 */
	protected String m_version;

	/**
	 * A no-args constructor for EclipseLink.
	 */
	public Configuration() {}
}
