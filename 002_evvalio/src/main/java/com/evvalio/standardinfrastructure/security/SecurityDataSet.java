package com.evvalio.standardinfrastructure.security;

import com.evvalio.standardinfrastructure.multiissuer.Scope;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.persistence.expressions.Expression;
import org.eclipse.persistence.expressions.ExpressionBuilder;
import org.eclipse.persistence.queries.ReadObjectQuery;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * A versioned set of named security data (keys) of a scope, as a bureau
 * uses it.
 */
public class SecurityDataSet implements Serializable {

	/**
	 * The classification of security data sets in the version trails.
	 */
	private static final String VERSION_CLASSIFICATION = "SecurityDataSet";

	/**
	 *  The database primary key.
	 */
	protected BigDecimal m_primaryKey;

	/**
	 * The scope the set belongs to.
	 */
	protected Scope m_scope;

	/**
	 * The id of the set within its scope.
	 */
	protected String m_id;

	/**
	 * The version of the set.
	 */
	protected String m_version;

	/**
	 * The elements of the set.
	 */
	protected List<SecurityData> m_securityData = new ArrayList<SecurityData>();

	/**
	 * A no-args constructor for EclipseLink.
	 */
	public SecurityDataSet() {}

	/**
	 * @return the set with the given id in the scope, or null.
	 */
	public static SecurityDataSet locate(UnitOfWork uow, Scope scope, String id) {
		ExpressionBuilder builder = new ExpressionBuilder();
		Expression exp = builder.get("m_scope").equal(scope).and(builder.get("m_id").equal(id));
		return (SecurityDataSet) uow.executeQuery(new ReadObjectQuery(SecurityDataSet.class, exp));
	}

	/**
	 * @return the set with the given database key, or null.
	 */
	public static SecurityDataSet locate(UnitOfWork uow, BigDecimal oid) {
		ExpressionBuilder builder = new ExpressionBuilder();
		Expression exp = builder.get("m_primaryKey").equal(oid);
		return (SecurityDataSet) uow.executeQuery(new ReadObjectQuery(SecurityDataSet.class, exp));
	}

	public static String getVersionClassification() {
		return VERSION_CLASSIFICATION;
	}

	/**
	 * @return the element with the given name, or null.
	 */
	public SecurityData getSecurityData(String name) {
		for (SecurityData data : m_securityData) {
			if (data.getName().equals(name)) {
				return data;
			}
		}
		return null;
	}

	public Scope getScope() {
		return m_scope;
	}

	public String getId() {
		return m_id;
	}

	public String getVersion() {
		return m_version;
	}
}
