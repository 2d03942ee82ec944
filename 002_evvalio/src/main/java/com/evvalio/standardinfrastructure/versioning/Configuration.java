package com.evvalio.standardinfrastructure.versioning;

import com.evvalio.standardinfrastructure.configbeans.ConfigurationBean;
import com.evvalio.standardinfrastructure.multiissuer.Scope;

import java.io.Serializable;
import java.math.BigDecimal;

import org.eclipse.persistence.expressions.ExpressionBuilder;
import org.eclipse.persistence.queries.ReadObjectQuery;
import org.eclipse.persistence.sessions.UnitOfWork;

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

	/**
	 * @param scope	the scope of the configuration.
	 * @param id	the id of the configuration within its scope.
	 * @param version	the version of the configuration.
	 */
	public Configuration(Scope scope, String id, String version) {
		m_scope = scope;
		m_id = id;
		m_version = version;
	}

	/**
	 * @return the configuration with the given id in the scope, or null;
	 * configurations registered new in the unit of work are found too.
	 */
	public static Configuration locate(UnitOfWork uow, Scope scope, String id) {
		ExpressionBuilder builder = new ExpressionBuilder();
		ReadObjectQuery query = new ReadObjectQuery(Configuration.class,
				builder.get("m_scope").get("name").equal(scope.getName()).and(builder.get("m_id").equal(id)));
		query.conformResultsInUnitOfWork();
		return (Configuration) uow.executeQuery(query);
	}

	/**
	 * @return the bean of the configuration
	 */
	public ConfigurationBean constructConfigBean() {
		ConfigurationBean bean = new ConfigurationBean();
		bean.getHeader().setScopeName(m_scope.getName());
		bean.getHeader().setId(m_id);
		bean.getHeader().setVersion(m_version);
		return bean;
	}
}
