package com.evvalio.standardinfrastructure.versioning;

import com.evvalio.standardinfrastructure.multiissuer.Scope;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * The trail of versions of one versioned configuration object (classification, id, scope).
 */
public class VersionTrail implements Serializable {

	/**
	 *  The database primary key.
	 */
	protected BigDecimal m_primaryKey;

	/**
	 * The classification (config type) of the object.
	 */
	protected String m_classification;

	/**
	 * The id of the object within its scope.
	 */
	protected String m_id;

	/**
	 * The scope of the object.
	 */
	protected Scope m_scope;

	/**
	 * A no-args constructor for EclipseLink.
	 */
	public VersionTrail() {}
}
