package com.evvalio.standardinfrastructure.multiissuer;

import java.io.Serializable;
import java.math.BigDecimal;

import org.eclipse.persistence.expressions.ExpressionBuilder;
import org.eclipse.persistence.queries.ReadObjectQuery;
import org.eclipse.persistence.sessions.Session;

/**
 * An area of a {@link Scope}; destinations and delivery packages belong to an area.
 */
public class Area implements Serializable
{
	/** OID of the area. */
	private BigDecimal primaryKey;

	/** Name of the area, unique within its scope. */
	private String name;

	/** The scope the area belongs to. */
	private Scope scope;

	public Area()
	{
	}

	/**
	 * @param scope the scope the area belongs to.
	 * @param name name of the area.
	 */
	public Area(Scope scope, String name)
	{
		this.scope = scope;
		this.name = name;
	}

	/**
	 * Locates the area of the given name in a scope, among them the areas
	 * registered new in the unit of work.
	 *
	 * @param session Session or UnitOfWork to read with.
	 * @param scope the scope of the area.
	 * @param name name of the area.
	 * @return the area.
	 * @throws AreaNotFoundException if the scope has no area of that name.
	 */
	public static Area locate(Session session, Scope scope, String name) throws AreaNotFoundException
	{
		ExpressionBuilder builder = new ExpressionBuilder();
		ReadObjectQuery query = new ReadObjectQuery(Area.class,
				builder.get("scope").get("name").equal(scope.getName()).and(builder.get("name").equal(name)));
		query.conformResultsInUnitOfWork();
		Area area = (Area) session.executeQuery(query);
		if (area == null) {
			throw new AreaNotFoundException(name);
		}
		return area;
	}

	public String getName()
	{
		return name;
	}

	public Scope getScope()
	{
		return scope;
	}
}
