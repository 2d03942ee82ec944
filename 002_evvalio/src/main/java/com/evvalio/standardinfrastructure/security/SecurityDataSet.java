package com.evvalio.standardinfrastructure.security;

import com.evvalio.standardinfrastructure.configbeans.SecurityDataSetBean;
import com.evvalio.standardinfrastructure.multiissuer.Scope;
import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
	 * Creates the set the bean describes, with its keys, in the scope and
	 * registers it with the unit of work.
	 */
	public static SecurityDataSet create(UnitOfWork uow, Scope scope, SecurityDataSetBean bean) {
		SecurityDataSet set = new SecurityDataSet();
		set.m_scope = scope;
		set.m_id = bean.getId();
		set.m_version = bean.getVersion();
		for (Map.Entry<String, String> key : bean.getKeys().entrySet()) {
			set.m_securityData.add(new KeySecurityData(set, key.getKey(),
					new MIEncryptedKey(ByteArrayUtilities.byteify(key.getValue()))));
		}
		return (SecurityDataSet) uow.registerNewObject(set);
	}

	/**
	 * @return the set with the given id in the scope, or null; sets registered
	 * new in the unit of work are found too.
	 */
	public static SecurityDataSet locate(UnitOfWork uow, Scope scope, String id) {
		ExpressionBuilder builder = new ExpressionBuilder();
		Expression exp = builder.get("m_scope").get("name").equal(scope.getName()).and(builder.get("m_id").equal(id));
		ReadObjectQuery query = new ReadObjectQuery(SecurityDataSet.class, exp);
		query.conformResultsInUnitOfWork();
		return (SecurityDataSet) uow.executeQuery(query);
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

	/**
	 * @return the bean of the set, with its keys
	 */
	public SecurityDataSetBean constructConfigBean() {
		SecurityDataSetBean bean = new SecurityDataSetBean();
		bean.getHeader().setScopeName(m_scope.getName());
		bean.getHeader().setId(m_id);
		bean.getHeader().setVersion(m_version);
		for (SecurityData data : m_securityData) {
			if (data instanceof KeySecurityData) {
				bean.getKeys().put(data.getName(),
						ByteArrayUtilities.stringify_nospaces(((KeySecurityData) data).getKey().getKeyValue()));
			}
		}
		return bean;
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
