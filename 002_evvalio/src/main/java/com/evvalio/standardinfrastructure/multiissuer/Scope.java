package com.evvalio.standardinfrastructure.multiissuer;

import java.io.Serializable;
import java.math.BigDecimal;

import org.eclipse.persistence.expressions.ExpressionBuilder;
import org.eclipse.persistence.queries.ReadObjectQuery;
import org.eclipse.persistence.sessions.Session;

/**
 * A scope (issuer) of the multi-issuer system: it owns areas, and the identifiers of
 * destinations and delivery packages are unique within it.
 */
public class Scope implements Serializable
{
	/** OID of the scope. */
	private BigDecimal primaryKey;

	/** Name of the scope. */
	private String name;

	public Scope()
	{
	}

	/**
	 * @param name name of the scope.
	 */
	public Scope(String name)
	{
		this.name = name;
	}

	/**
	 * Locates the scope of the given name, among them the scopes registered new
	 * in the unit of work.
	 *
	 * @param session Session or UnitOfWork to read with.
	 * @param name name of the scope.
	 * @return the scope.
	 * @throws ScopeNotFoundException if there is no scope of that name.
	 */
	public static Scope locate(Session session, String name) throws ScopeNotFoundException
	{
		ExpressionBuilder builder = new ExpressionBuilder();
		ReadObjectQuery query = new ReadObjectQuery(Scope.class, builder.get("name").equal(name));
		query.conformResultsInUnitOfWork();
		Scope scope = (Scope) session.executeQuery(query);
		if (scope == null) {
			throw new ScopeNotFoundException(name);
		}
		return scope;
	}

	public String getName()
	{
		return name;
	}
}
