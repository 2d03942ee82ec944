package com.evvalio.standardinfrastructure.versioning;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One version in a version trail: links the version to the stored object and
 * to the configuration it belongs to.
 */
public class VersionLink implements Serializable {

	/**
	 *  The database primary key.
	 */
	protected BigDecimal m_primaryKey;

	/**
	 * The trail the version belongs to.
	 */
	protected VersionTrail m_trail;

	/**
	 * The version.
	 */
	protected String m_version;

	/**
	 * The database primary key of the object of this version.
	 */
	protected BigDecimal m_objectOID;

	/**
	 * The configuration the version belongs to.
	 */
	protected Configuration m_configuration;

	/**
	 * A no-args constructor for EclipseLink.
	 */
	public VersionLink() {}
}
