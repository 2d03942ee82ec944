package com.evvalio.standardinfrastructure.versioning;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * The mark of the configuration version, stepped on each configuration import
 * (AffinaTOPLinkSessionManager.updateConfigVersion).
 */
public class VersionMark implements Serializable {

	/**
	 *  The database primary key.
	 */
	protected BigDecimal m_primaryKey;

	/**
	 * The configuration version.
	 */
	protected int m_mark = 0;

	/**
	 * When the mark was last stepped.
	 */
	protected Timestamp m_timeMarked;

	/**
	 * A no-args constructor for EclipseLink.
	 */
	public VersionMark() {}

	/**
	 * Steps the configuration version.
	 */
	public void nextMark() {
		m_mark++;
		m_timeMarked = new Timestamp(System.currentTimeMillis());
	}

	public int getMark() {
		return m_mark;
	}
}
