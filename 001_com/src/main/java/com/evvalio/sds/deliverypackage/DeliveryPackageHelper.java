/*
 * Builds and runs EclipseLink queries that find, count, create and delete DeliveryPackage objects
 * by package id, scope, holder, card, state, batch and stored data values. Some lookups run stored
 * queries by the name constants below, passing values by position, while the create...Query
 * methods build parameterised queries whose declared arguments take those same values in the same
 * order. Other lookups build a fresh expression per call from whichever filters are non-null. All
 * of the work goes through the Session or UnitOfWork the caller supplies; the class keeps no state
 * but its logger.
 */
package com.evvalio.sds.deliverypackage;

import com.evvalio.sds.databaseproject.QueryHelper;
import com.evvalio.sds.deliverypackage.exception.CancelPackageException;
import com.evvalio.sds.deliverypackage.exception.DuplicateDeliveryPackageException;
import com.evvalio.sds.deliverypackage.exception.InvalidArgumentException;
import com.evvalio.sds.deliverypackage.exception.InvalidDateException;
import com.evvalio.sds.deliverypackage.exception.InvalidDeliveryPackageException;
import com.evvalio.sds.destination.CommonDestinationImpl;
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.multiissuer.Area;
import com.evvalio.standardinfrastructure.multiissuer.Scope;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.eclipse.persistence.expressions.Expression;
import org.eclipse.persistence.expressions.ExpressionBuilder;
import org.eclipse.persistence.queries.ReadAllQuery;
import org.eclipse.persistence.queries.ReportQuery;
import org.eclipse.persistence.queries.ReportQueryResult;
import org.eclipse.persistence.sessions.Session;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * This class is intended to help deal with queries on DeliveryPackage objects
 */
public class DeliveryPackageHelper {

	/**
	 * Shared class logger; most debug strings are built only inside isDebugEnabled checks, so that
	 * work is skipped when debug is off.
	 */
	private static Logger log = Logger.getLogger(DeliveryPackageHelper.class);
	
	/**
	 * Names of the stored ID lookups that locate passes to session.executeQuery; the
	 * create...Query method with the same stem declares the same arguments in the same order.
	 */
	public final static String  LocateByIDScopeAndHolderQueryName = "DeliveryPackage_LocateByIDScopeAndHolder";
	public final static String	LocateByIDAndHolderQueryName = "DeliveryPackage_LocateByIDAndHolder";
	public final static String  LocateByIDAndScopeQueryName = "DeliveryPackage_LocateByIDAndScope";
	public final static String  LocateByIDQueryName = "DeliveryPackage_LocateByID";
	
	/**
	 * Stored holder lookups; getPackage and getNextDeliverablePackage pass only the holder.
	 */
	public final static String  GetPackageByHolderQueryName = "DeliveryPackage_GetPackageByHolder";
	public final static String  LocateNextDeliverablePackageQueryName = "DeliveryPackage_LocateNextDeliverablePackage";
	
	/**
	 * Stored batch lookups; the batch OID is passed as a string, plus an Integer state for the
	 * AndState name.
	 */
	public final static String  LocateAllForBatchByHolderAndStateQueryName = "DeliveryPackage_LocateAllForBatchByHolderAndState";
	public final static String  LocateOneForBatchByHolderQueryName = "DeliveryPackage_LocateOneForBatchByHolder";
	public final static String  LocateAllForBatchByHolderQueryName = "DeliveryPackage_LocateAllForBatchByHolder";

	/**
	 * Stored batch lookups whose builders cap each run at 50 rows.
	 */
	public final static String  LocateAllForBatchToTransitionQueryName = "DeliveryPackage_LocateAllForBatchToTransition";
	public final static String  LocateAllForBatchToTransitionByStateQueryName = "DeliveryPackage_LocateAllForBatchToTransitionByState";

	/**
	 * Create a new delivery package
	 * @param pkg
	 * @param scope
	 * @param area
	 * @param unitOfWork
	 * @return the registered DeliveryPackage
	 * @throws DuplicateDeliveryPackageException if the package already exists in the scope
	 */
	public static DeliveryPackage create(DeliveryPackage pkg, Scope scope, Area area, UnitOfWork unitOfWork) throws InvalidDateException, InvalidArgumentException, DuplicateDeliveryPackageException {
		// The duplicate check uses packageId and scope only: with a null holder, locate picks the
		// ID-and-scope query. It also throws DuplicateDeliveryPackageException itself if two or
		// more rows already match.
		DeliveryPackage dbPkg = locate(unitOfWork, pkg.getPackageId(), scope);
		if (dbPkg != null) {
			dbPkg = null;
			throw new DuplicateDeliveryPackageException("DeliveryPackage already EXISTS with packageId=" + pkg.getPackageId() + " in Scope="+scope.getName());
		}
		// registerNewObject returns the unit of work's working copy, so the area is set on that
		// copy, and that copy is what the unit of work tracks and writes at commit.
		dbPkg = (DeliveryPackage)unitOfWork.registerNewObject(pkg);
		dbPkg.setArea(area);
		return dbPkg;
	}
	
	/**
	 * Holder-free form; passes a null holder so the query choice depends on scope alone.
	 */
	public static DeliveryPackage locate(Session session, String packageId, Scope scope) throws DuplicateDeliveryPackageException {
		return locate(session, null, packageId, scope);
	}

	/**
	 * Locate a DeliveryPackage with optional constraints of holder and scope.
	 * @param session
	 * @param holder - Can be NULL
	 * @param packageId
	 * @param scope - Can be NULL
	 * @return DeliveryPackage matching constraints (or NULL)
	 * @throws DuplicateDeliveryPackageException  if more than one matches exist.
	 */
	public static DeliveryPackage locate(Session session, DeliveryPackageHolder holder, String packageId, Scope scope) throws DuplicateDeliveryPackageException {

		final String  TITLE = "DeliveryPackageHelper:locate(): ";
		// Scope may be null, so its name is resolved once for both the debug line and the
		// duplicate message, which then reads Scope=null.
		String scopeName = scope == null ? null : scope.getName();
		if (log.isDebugEnabled()) {
			String holderId = holder != null ? holder.getHolderId() : null;
			log.debug(TITLE+"HolderId="+holderId+",PackageId="+packageId+",Scope="+scopeName);
		}

		Vector packages;
		// Picks one of four stored queries by which of scope and holder are present; for example
		// scope set and holder null runs LocateByIDAndScope with (packageId, scope). The holder is
		// cast to CommonDestinationImpl, so a holder of another type throws ClassCastException.
		if (scope != null && holder != null) {
			packages = (Vector)session.executeQuery(LocateByIDScopeAndHolderQueryName
					, DeliveryPackage.class, packageId, scope, (CommonDestinationImpl)holder);
		} else if (scope != null) {
			// When holder is null
			packages = (Vector)session.executeQuery(LocateByIDAndScopeQueryName
					, DeliveryPackage.class, packageId, scope);
		} else if (holder != null) {
			// When scope is null
			packages = (Vector)session.executeQuery(LocateByIDAndHolderQueryName
					, DeliveryPackage.class, packageId, (CommonDestinationImpl)holder);
		} else {
			// When holder and scope is null
			packages = (Vector)session.executeQuery(LocateByIDQueryName
					, DeliveryPackage.class, packageId);
		}

		// Check there are no duplicate packages
		if (packages.size() > 1) {
			// More than one row means packageId is not unique under the given constraints, and the
			// caller gets an exception rather than an arbitrary pick.
			String message = "Found multiple DeliveryPackages with PackageId = "+packageId+" in Scope="+scopeName;
			throw new DuplicateDeliveryPackageException(TITLE+message);
		}
 
		// Zero rows yields null and exactly one yields that package; the size check above rules
		// out every other case.
		DeliveryPackage pkg = null;
		if (packages.isEmpty()) {
			pkg = null;
		} else {
			pkg = (DeliveryPackage)packages.elementAt(0);
		}
		return pkg;
	}

	/**
	 * Declares packageId, scope and holder in the order locate passes them, since executeQuery
	 * binds stored-query values by position.
	 */
	public static ReadAllQuery createLocateByIDScopeAndHolderQuery() {
		ReadAllQuery query = new ReadAllQuery(DeliveryPackage.class);
		ExpressionBuilder eb = query.getExpressionBuilder();
		Expression packageIdExp = eb.get("m_packageId").equal(eb.getParameter("packageId"));
		Expression scopeExp = eb.get("m_scope").equal(eb.getParameter("scope"));
		Expression holderExp = eb.get("m_parent").equal(eb.getParameter("holder"));
		query.setSelectionCriteria(packageIdExp.and(scopeExp).and(holderExp));
		// Cache options come from QueryHelper, as in each create...Query method here.
		QueryHelper.setCacheOptionsOnQuery(query);
		query.addArgument("packageId");
		query.addArgument("scope");
		query.addArgument("holder");
		// bindAllParameters sends the values as bind variables rather than writing them into the
		// SQL text.
		query.bindAllParameters();
		return query;
	}

	/**
	 * Same pattern without scope; arguments are packageId then holder, as locate passes them when
	 * scope is null.
	 */
	public static ReadAllQuery createLocateByIDAndHolderQuery() {
		ReadAllQuery query = new ReadAllQuery(DeliveryPackage.class);
		ExpressionBuilder eb = query.getExpressionBuilder();
		Expression packageIdExp = eb.get("m_packageId").equal(eb.getParameter("packageId"));
		Expression holderExp = eb.get("m_parent").equal(eb.getParameter("holder"));
		query.setSelectionCriteria(packageIdExp.and(holderExp));
		QueryHelper.setCacheOptionsOnQuery(query);
		query.addArgument("packageId");
		query.addArgument("holder");
		query.bindAllParameters();
		return query;
	}

	/**
	 * Arguments are packageId then scope, matching locate's call when holder is null, which is the
	 * path create uses for its duplicate check.
	 */
	public static ReadAllQuery createLocateByIDAndScopeQuery() {
		ReadAllQuery query = new ReadAllQuery(DeliveryPackage.class);
		ExpressionBuilder eb = query.getExpressionBuilder();
		Expression packageIdExp = eb.get("m_packageId").equal(eb.getParameter("packageId"));
		Expression scopeExp = eb.get("m_scope").equal(eb.getParameter("scope"));
		query.setSelectionCriteria(packageIdExp.and(scopeExp));
		QueryHelper.setCacheOptionsOnQuery(query);
		query.addArgument("packageId");
		query.addArgument("scope");
		query.bindAllParameters();
		return query;
	}

	/**
	 * Matches on packageId alone, so the same id under two scopes or holders makes locate throw
	 * DuplicateDeliveryPackageException.
	 */
	public static ReadAllQuery createLocateByIDQuery() {
		ReadAllQuery query = new ReadAllQuery(DeliveryPackage.class);
		ExpressionBuilder eb = query.getExpressionBuilder();
		Expression packageIdExp = eb.get("m_packageId").equal(eb.getParameter("packageId"));
		query.setSelectionCriteria(packageIdExp);
		QueryHelper.setCacheOptionsOnQuery(query);
		query.addArgument("packageId");
		query.bindAllParameters();
		return query;
	}
	
	/** all the shipments currently at the holder to meet the criteria */
	public static Iterator locateAll(Session session
									, DeliveryPackageHolder holder
									, String cardId
									, Integer state, Integer maxRows) 
									throws InvalidArgumentException {
		// Passes null for groupId and beforeTime, so no date cut-off applies.
		return locateAll(session, holder, cardId, null, state, null, maxRows);
	}
	
	public static Iterator locateAll(Session session
									, DeliveryPackageHolder holder
									, String cardId
									, String groupId
									, Integer state, Timestamp beforeTime, Integer maxRows) 
									throws InvalidArgumentException {
		// Fixes the order to oldest first by m_dateProduced.
		return locateAll(session, holder, cardId, groupId, state, beforeTime, true, maxRows);
	
	}

	public static Iterator locateAll(Session session
									, DeliveryPackageHolder holder
									, String cardId
									, String groupId
									, Integer state, Timestamp beforeTime, boolean ascendingOrdering, Integer maxRows) 
									throws InvalidArgumentException {

		// Forwards with checkNotAllocatedToBatch false and no package id, so packages already in a
		// batch are included and beforeTime keeps its effect.
		return locateAll(session, holder, cardId, groupId, state, beforeTime, Boolean.valueOf(ascendingOrdering), false, null, maxRows);
		
	}
	
	/**
	 * Returns the holder's package with the earliest m_dateProduced in any state, or null when the
	 * holder has none.
	 */
	public static DeliveryPackage getPackage(Session session
											, DeliveryPackageHolder holder) 
											throws InvalidArgumentException {

		if (holder == null) {
			throw new InvalidArgumentException("Invalid holder, holderId=NULL");
		}

		String holderId = holder != null ? holder.getHolderId() : null;
		if (log.isDebugEnabled())
			log.debug("DeliveryPackageHelper:getPackage(holderId="+holderId+")");

		// The stored query is capped at one row, so v holds at most one package.
		Vector v = (Vector)session.executeQuery(GetPackageByHolderQueryName, DeliveryPackage.class, holder);
		
		if( v.size() == 0 )
			return null;

		return (DeliveryPackage)v.get(0);
	}

	public static ReadAllQuery createGetPackageByHolderQuery() {
		ReadAllQuery query = new ReadAllQuery(DeliveryPackage.class);
		ExpressionBuilder eb = query.getExpressionBuilder();
		Expression parentExp = eb.get("m_parent").equal(eb.getParameter("holder"));
		// One row with ascending m_dateProduced keeps only the oldest match. Conforming in a unit
		// of work also lets objects registered or changed there, but not yet committed, count as
		// matches.
		query.setMaxRows(1);
		query.addAscendingOrdering("m_dateProduced");
		// conform results in UOW
		query.conformResultsInUnitOfWork();
		query.setSelectionCriteria(parentExp);
		QueryHelper.setCacheOptionsOnQuery(query);
		query.addArgument("holder");
		query.bindAllParameters();
		return query;
	}
	
	/** the next package at the holder ready to be used */
	public static DeliveryPackage getNextDeliverablePackage(Session session
															, DeliveryPackageHolder holder) {
		
		// Returns the oldest package by m_dateProduced whose state is one of the deliverable
		// codes, or null when there is none.
		Vector v = (Vector)session.executeQuery(LocateNextDeliverablePackageQueryName, DeliveryPackage.class, holder);
		
		if( v.size() == 0 )
			return null;

		return (DeliveryPackage)v.get(0);
	}

	public static ReadAllQuery createNextDeliverablePackageQuery() {
		// The in() test matches any of these codes, so their order in the array has no effect on
		// which row is picked; only m_dateProduced decides.
		int[] deliverableStates = new int[]{0, 2, 1};
		ReadAllQuery query = new ReadAllQuery(DeliveryPackage.class);
		ExpressionBuilder eb = query.getExpressionBuilder();
		Expression parentExp = eb.get("m_parent").equal(eb.getParameter("holder"));
		Expression stateExp = eb.get("m_state").in(deliverableStates);
		query.setMaxRows(1);
		query.addAscendingOrdering("m_dateProduced");
		// conform results in UOW
		query.conformResultsInUnitOfWork();
		query.setSelectionCriteria(parentExp.and(stateExp));
		QueryHelper.setCacheOptionsOnQuery(query);
		query.addArgument("holder");
		query.bindAllParameters();
		return query;
	}

	/** all the shipments currently at the holder to meet the criteria */
	public static Iterator locateAll(Session session
									, DeliveryPackageHolder holder
									, String cardId
									, String groupId
									, Integer state
									, Timestamp beforeTime
									, Boolean ascendingOrdering
									, boolean checkNotAllocatedToBatch
									, String package_Id
									, Integer maxRows) 
									throws InvalidArgumentException {

		// Stays 0 when no state is given; it is then unused, because each state test below is
		// guarded by state != null.
		int dp_state = 0;									// Initialise

		if (holder == null) {
			throw new InvalidArgumentException("Invalid holder, holderId=NULL");
		}

		String holderId = holder != null ? holder.getHolderId() : null;
		if (state == null) {
			if (log.isDebugEnabled()) {
				log.debug("DeliveryPackageHelper:locateAll(holderId="+holderId+")");
			}
		} else {
			dp_state = state.intValue();
			if (log.isDebugEnabled()) {
				log.debug("DeliveryPackageHelper:locateAll(holderId="+holder.getHolderId()+",state="+DeliveryPackageState.getDescription(dp_state)+")");
			}
		}

		// Check parameters (where supplied)
		if (state != null && DeliveryPackageState.validStatus(dp_state) == false) {
			// Only a supplied state is validated; a null state means no state filter.
			throw new InvalidArgumentException("Invalid DeliveryPackage state, state="+dp_state);
		}
		if (holder == null) {
			throw new InvalidArgumentException("Invalid holder, holderId=NULL");
		}

		// Each supplied filter is ANDed onto the holder match, and null arguments add nothing. For
		// example cardId "C1" and a valid state s, with nothing else, give m_parent = holder AND
		// m_cardId = C1 AND m_state = s.
		ExpressionBuilder builder = new ExpressionBuilder();
		Expression exp = builder.get("m_parent").equal(holder);
		if (cardId != null) {
			exp = exp.and(builder.get("m_cardId").equal(cardId));
		}
		// Keeps only packages whose m_batchId is unset.
		if (checkNotAllocatedToBatch == true) {
			exp = exp.and(builder.get("m_batchId").isNull());
		}		
		// m_dateProduced is compared as a millisecond value from beforeTime.getTime(), and the
		// match is inclusive. The cut-off is dropped whenever package_Id is given, so a lookup of
		// one package by id ignores beforeTime.
		if (beforeTime != null && package_Id == null) {
			exp = exp.and(builder.get("m_dateProduced").lessThanEqual(beforeTime.getTime()));
		}
		if (state != null) {
			exp = exp.and(builder.get("m_state").equal(dp_state));
		}
		if (log.isDebugEnabled())
			log.debug("locateAll 11 param package_Id =  "+package_Id);
		if (package_Id != null) {
			exp = exp.and(builder.get("m_packageId").equal(package_Id));
		}
		
		// Built directly from exp rather than from a stored query name, so each call prepares its
		// own SQL.
		ReadAllQuery query = new ReadAllQuery(DeliveryPackage.class, exp);
		// A null maxRows leaves the row count unlimited.
		if (maxRows != null) {
			query.setMaxRows(maxRows.intValue());
		}
		
		QueryHelper.setCacheOptionsOnQuery(query);

		// A null ascendingOrdering adds no ordering; the eight-argument overload always passes a
		// non-null value.
		if (ascendingOrdering != null) {
			if (ascendingOrdering.booleanValue()) {
				query.addAscendingOrdering("m_dateProduced");
			} else {
				query.addDescendingOrdering("m_dateProduced");
			}
		}
		
		log.trace("executing query");
		Object queryResult = session.executeQuery(query);
		if (log.isDebugEnabled()) {
			// Read after execution, once the query has been prepared and its SQL is available.
			log.debug("query: "+query.getSQLString());
		}
		
		// The assert runs only with assertions enabled; otherwise a non-Vector result fails at the
		// cast below.
		assert (queryResult instanceof Vector) : "Object returned by query was not a vector";
		
		log.trace("query returned");
		Vector result = (Vector)queryResult;
		
		return result.iterator();
	}
	
	/**
	 * Find all expired packages.
	 * @param session
	 * @param holder
	 * @param cardId
	 * @param state
	 * @throws InvalidArgumentException
	 */
	public static Iterator locateAllExpired(Session session, DeliveryPackageHolder holder, String cardId, Integer state) throws InvalidArgumentException {
		
		int dp_state = 0;									// Initialise
		String holderId = holder != null ? holder.getHolderId() : null;
		if (state == null) {
			if (log.isDebugEnabled()) {
				log.debug("DeliveryPackageHelper:locateAllExpired(holderId="+holderId+")");
			}
		} else {
			dp_state = state.intValue();
			if (log.isDebugEnabled()) {
				log.debug("DeliveryPackageHelper:locateAllExpired(holderId="+holderId+",state="+DeliveryPackageState.getDescription(dp_state)+")");
			}
		}
		
		// Check parameters (where supplied)
		if (state != null && DeliveryPackageState.validStatus(dp_state) == false) {
			// As in locateAll, a supplied state is checked before the holder, so a bad state is
			// reported first.
			throw new InvalidArgumentException("Invalid DeliveryPackage state, state="+dp_state);
		}
		if (holder == null) {
			throw new InvalidArgumentException("Invalid holder, holderId=NULL");
		}

		ExpressionBuilder builder = new ExpressionBuilder();
		// The holder is cast to CommonDestinationImpl before binding, so it must be of that type.
		Expression exp = builder.get("m_parent").equal((CommonDestinationImpl)holder);
		if (cardId != null) {
			exp = exp.and(builder.get("m_cardId").equal(cardId));
		}
		if (state != null) {
			exp = exp.and(builder.get("m_state").equal(dp_state));
		}
		
		// Expiry is judged against the clock, in milliseconds, when the query is built. A package
		// whose m_dateExpired equals that instant counts as expired, and one a millisecond later
		// does not.
		exp = exp.and(builder.get("m_dateExpired").lessThanEqual(System.currentTimeMillis()));
		
		ReadAllQuery query = new ReadAllQuery(DeliveryPackage.class, exp);
		// No row limit or ordering is set, so every expired match is returned, in database order.
		QueryHelper.setCacheOptionsOnQuery(query);
		
		return ((Vector)session.executeQuery(query)).iterator();
	}

	/**
	 * Locate all packages for a given card.
	 * 
	 * @param session
	 * @param cardId
	 * @param scope
	 * @param state
	 * @throws InvalidArgumentException
	 */
	public static Iterator locateForCard(Session session, String cardId, Scope scope, Integer state) throws InvalidArgumentException {
		
		int dp_state = state.intValue();
		if (log.isDebugEnabled()) {
			log.debug("DeliveryPackageHelper:locateForCard(cardId="+cardId+",state="+DeliveryPackageState.getDescription(dp_state)+")"
					+", scope="+scope.getName());
		}
		
		// Check parameters (where supplied)
		if (state != null && DeliveryPackageState.validStatus(dp_state) == false) {
			throw new InvalidArgumentException("Invalid DeliveryPackage state, state="+dp_state);
		}

		// Card, state and scope must all match; unlike the holder-based lookups, the search is not
		// limited to one holder.
		ExpressionBuilder builder = new ExpressionBuilder();
		Expression exp = builder.get("m_cardId").equal(cardId);
		exp = exp.and(builder.get("m_state").equal(dp_state));
		exp = exp.and(builder.get("m_scope").equal(scope));
		ReadAllQuery query = new ReadAllQuery(DeliveryPackage.class, exp);
		// Results bypass the query results cache, and cascadeAllParts sets the cascade policy to
		// all related parts; rows come back oldest first by m_dateProduced.
		query.doNotCacheQueryResults();
		query.cascadeAllParts();
		query.addAscendingOrdering("m_dateProduced");
		
		return ((Vector)session.executeQuery(query)).iterator();
	}
	
	/** all the shipments currently at the holder to meet the criteria */
	public static Iterator locateAll(Session session
									, DeliveryPackageHolder holder
									, Scope scope
									, DataStore destSpecQueryItems
									, int state
									, Timestamp beforeTime, String package_Id, Integer maxRows) throws InvalidArgumentException {
		// Passes no fulfilment items and checkNotAllocatedToBatch true, so packages already in a
		// batch are left out.
		return locateAll(session, holder, scope, null, destSpecQueryItems, state, beforeTime, true, package_Id, maxRows);
	}

	/** all the shipments currently at the holder to meet the criteria */
	public static Iterator locateAll(Session session
			, DeliveryPackageHolder holder
			, Scope scope
			, DataStore fulfilmentQueryItems
			, DataStore destSpecQueryItems
			, int state
			, Timestamp beforeTime, boolean checkNotAllocatedToBatch, String package_Id, Integer maxRows) throws InvalidArgumentException {

		String holderId = holder != null ? holder.getHolderId() : null;
		if (log.isDebugEnabled()) {
			log.debug("DeliveryPackageHelper:locateAll(holderId="+holderId+",scope="+(scope != null ? scope.getName() : "null")+"fulfilment,destspec,state="+DeliveryPackageState.getDescription(state)+")");
		}

		// Check parameters (where supplied)
		if (DeliveryPackageState.validStatus(state) == false) {
			// state is a primitive int here, so it is always validated and always filtered on.
			throw new InvalidArgumentException("Invalid DeliveryPackage state, state="+state);
		}

		if (holder == null) {
			throw new InvalidArgumentException("Invalid holder, holderId=NULL");
		}

		ExpressionBuilder builder = new ExpressionBuilder();
		// Holder and state are always part of the match. Scope, when given, is matched through the
		// package's area (m_area.scope), not the m_scope attribute used by locate.
		Expression exp = builder.get("m_parent").equal((CommonDestinationImpl)holder);
		exp = exp.and(builder.get("m_state").equal(state));
		if( scope != null ) {
			exp = exp.and(builder.get("m_area").get("scope").equal(scope));
		}
		if (checkNotAllocatedToBatch == true) {
			exp = exp.and(builder.get("m_batchId").isNull());
		}

		// Four element names map to plain columns. Any other name, or one of these four with a
		// null value, falls to the last branch and is matched inside m_destinationSpecificData.
		// For example StockReference "S1" adds m_stockReference = S1, while StockReference with a
		// null value reaches buildExpression, which throws InvalidArgumentException because null
		// is not a String.
		if (destSpecQueryItems != null) {
			Iterator iter = destSpecQueryItems.getElements();
			while (iter.hasNext()) {
				DataStoreElement element = (DataStoreElement)iter.next();
				
				if ("StockReference".equals(element.getName()) && element.getValue() != null) {
					exp = exp.and(builder.get("m_stockReference").equal((String)element.getValue()));
				}
				else if ("RequestType".equals(element.getName()) && element.getValue() != null) {
					exp = exp.and(builder.get("m_requestType").equal((String)element.getValue()));
				}
				else if ("MessageStatus".equals(element.getName()) && element.getValue() != null) {
					exp = exp.and(builder.get("m_messageStatus").equal((String)element.getValue()));
				}
				else if ("BusinessProduct".equals(element.getName()) && element.getValue() != null) {
					exp = exp.and(builder.get("m_businessProduct").equal((String)element.getValue()));
				} else {									// Enable other queries
					// Each such element adds a join over the stored data collection, which is why
					// this is logged at error level.
					exp = exp.and(buildExpression(builder, "m_destinationSpecificData", element));
					log.error("A Massive query is being built. It may slow your system!!!");
				}
			}
		}

		// Fulfilment items have no column shortcuts: each element is matched by name and string
		// value inside m_fulfilmentData, and a non-String value throws.
		if (fulfilmentQueryItems != null) {
			Iterator iter = fulfilmentQueryItems.getElements();
			while (iter.hasNext()) {
				DataStoreElement element = (DataStoreElement)iter.next();
				exp = exp.and(buildExpression(builder, "m_fulfilmentData", element));
			}
		}

		
		// Unlike the other full locateAll, the beforeTime cut-off applies here even when
		// package_Id is given.
		if (beforeTime != null) {
			exp = exp.and(builder.get("m_dateProduced").lessThanEqual(beforeTime.getTime()));
		}
		if (log.isDebugEnabled())
			log.debug("locateAll 7 param package_Id =  "+package_Id);
		if (package_Id != null) {
			exp = exp.and(builder.get("m_packageId").equal(package_Id));
		}

		// No ordering is added, so rows come back in database order, up to maxRows.
		ReadAllQuery query = new ReadAllQuery(DeliveryPackage.class, exp);
		if (maxRows != null) {
			query.setMaxRows(maxRows.intValue());
		}

		QueryHelper.setCacheOptionsOnQuery(query);

		Object queryResult = session.executeQuery(query);
		assert (queryResult instanceof Vector) : "Result of query must be a Vector";
		
		Vector result = (Vector)queryResult;
		return result.iterator();
	}

	/**
	 * Batch ids are bound as batchOID.toString(), so m_batchId is compared as text; for example a
	 * BigDecimal of 42 is sent as "42". batchOID must not be null.
	 */
	public static Iterator locateAllForBatch(Session session
			, BigDecimal batchOID
			, Integer state) throws InvalidArgumentException {

		if (log.isDebugEnabled()) {
			log.debug("DeliveryPackageHelper:locateAllForBatch(batchOID="+batchOID+",state="+(state == null ? "<any>" : DeliveryPackageState.getDescription(state.intValue()))+")");
		}

		Vector stream;
		// With a state, the AndState stored query filters on batch and state; without one, every
		// package of the batch is returned.
		if (state != null) {

			// Check parameters
			if (DeliveryPackageState.validStatus(state) == false) {
				throw new InvalidArgumentException("Invalid DeliveryPackage state, state="+state);
			}

			stream = (Vector)session.executeQuery(LocateAllForBatchByHolderAndStateQueryName
					, DeliveryPackage.class, batchOID.toString(), Integer.valueOf(state));
		} else {

			stream = (Vector)session.executeQuery(LocateAllForBatchByHolderQueryName
					, DeliveryPackage.class, batchOID.toString());
		}

		return stream.iterator();
	}

	public static Iterator locateOneForBatch(Session session
			, BigDecimal batchOID) throws InvalidArgumentException {

		if (log.isDebugEnabled()) {
			log.debug("DeliveryPackageHelper:locateOneForBatch(batchOID="+batchOID);
		}

		// The stored query is capped at one row with no ordering, so the iterator yields at most
		// one package of the batch.
		Vector stream = (Vector)session.executeQuery(LocateOneForBatchByHolderQueryName
				, DeliveryPackage.class, batchOID.toString());

		return stream.iterator();
	}

	/**
	 * Arguments are batchId then state, the order in which locateAllForBatch passes them.
	 */
	public static ReadAllQuery createLocateAllForBatchByHolderAndStateQuery() {
		ReadAllQuery query = new ReadAllQuery(DeliveryPackage.class);
		ExpressionBuilder eb = query.getExpressionBuilder();
		Expression batchExp = eb.get("m_batchId").equal(eb.getParameter("batchId"));
		Expression stateExp = eb.get("m_state").equal(eb.getParameter("state"));
		query.setSelectionCriteria(batchExp.and(stateExp));
		QueryHelper.setCacheOptionsOnQuery(query);
		query.addArgument("batchId");
		query.addArgument("state");
		query.bindAllParameters();
		return query;
	}

	/**
	 * Same batch match, capped at one row, for locateOneForBatch.
	 */
	public static ReadAllQuery createLocateOneForBatchByHolderQuery() {
		ReadAllQuery query = new ReadAllQuery(DeliveryPackage.class);
		ExpressionBuilder eb = query.getExpressionBuilder();
		Expression batchExp = eb.get("m_batchId").equal(eb.getParameter("batchId"));
		query.setSelectionCriteria(batchExp);
		query.setMaxRows(1);
		QueryHelper.setCacheOptionsOnQuery(query);
		query.addArgument("batchId");
		query.bindAllParameters();
		return query;
	}

	/**
	 * Uncapped batch match, for locateAllForBatch when no state is given.
	 */
	public static ReadAllQuery createLocateAllForBatchByHolderQuery() {
		ReadAllQuery query = new ReadAllQuery(DeliveryPackage.class);
		ExpressionBuilder eb = query.getExpressionBuilder();
		Expression batchExp = eb.get("m_batchId").equal(eb.getParameter("batchId"));
		query.setSelectionCriteria(batchExp);
		QueryHelper.setCacheOptionsOnQuery(query);
		query.addArgument("batchId");
		query.bindAllParameters();
		return query;
	}

	/**
	 * Same shape as locateAllForBatch, but the builders of the same stem cap each run at 50 rows,
	 * so one call returns at most 50 packages of the batch.
	 */
	public static Iterator locateAllForBatchToTransition(Session session
			, BigDecimal batchOID
			, Integer state) throws InvalidArgumentException { 

		if (log.isDebugEnabled()) {
			log.debug("DeliveryPackageHelper:locateAllForBatch(batchOID="+batchOID+",state="+(state == null ? "<any>" : DeliveryPackageState.getDescription(state.intValue()))+")");
		}

		Vector v;
		if (state != null) {

			// Check parameters
			if (DeliveryPackageState.validStatus(state) == false) {
				throw new InvalidArgumentException("Invalid DeliveryPackage state, state="+state);
			}

			v = (Vector)session.executeQuery(LocateAllForBatchToTransitionByStateQueryName
					, DeliveryPackage.class, batchOID.toString(), Integer.valueOf(state));
		} else {
			v = (Vector)session.executeQuery(LocateAllForBatchToTransitionQueryName
					, DeliveryPackage.class, batchOID.toString());
		}

		return v.iterator();
	}

	public static ReadAllQuery createLocateAllForBatchToTransitionQuery() {
		ReadAllQuery query = new ReadAllQuery(DeliveryPackage.class);
		ExpressionBuilder eb = query.getExpressionBuilder();
		Expression batchExp = eb.get("m_batchId").equal(eb.getParameter("batchId"));
		query.setSelectionCriteria(batchExp);
		// At most 50 rows per run, with no ordering set.
		query.setMaxRows(50);
		query.addArgument("batchId");
		query.bindAllParameters();
		QueryHelper.setCacheOptionsOnQuery(query);
		return query;
	}

	public static ReadAllQuery createLocateAllForBatchToTransitionByStateQuery() {
		ReadAllQuery query = new ReadAllQuery(DeliveryPackage.class);
		ExpressionBuilder eb = query.getExpressionBuilder();
		Expression batchExp = eb.get("m_batchId").equal(eb.getParameter("batchId"));
		Expression stateExp = eb.get("m_state").equal(eb.getParameter("state"));
		query.setSelectionCriteria(batchExp.and(stateExp));
		query.setMaxRows(50);
		query.addArgument("batchId");
		query.addArgument("state");
		query.bindAllParameters();
		QueryHelper.setCacheOptionsOnQuery(query);
		return query;
	}
	
	/** count all the shipments currently at the holder that have the specified card Id */
	public static int countAllAtDestination(Session session, DeliveryPackageHolder holder, String cardId)
	{
		// A ReportQuery with addCount returns one row whose first value is the number of matches.
		// A null cardId counts every package at the holder.
		ExpressionBuilder builder = new ExpressionBuilder();
		ReportQuery query = new ReportQuery(DeliveryPackage.class, builder);
		Expression exp = builder.get("m_parent").equal((CommonDestinationImpl)holder);
		if (cardId != null) {
			exp = exp.and(builder.get("m_cardId").equal(cardId));
		}
		query.addCount();
		query.setSelectionCriteria(exp);
		QueryHelper.setCacheOptionsOnQuery(query);
		Vector vector = (Vector)session.executeQuery(query);
		ReportQueryResult result = (ReportQueryResult)vector.get(0);
		// Taken from the only report row and unboxed into the int result.
		Integer count = (Integer)result.getByIndex(0);
		
		return count;
	}
	
	public static int countAllInBatch(Session session, String batchId)
	{
		// Matches m_batchId against the given text, the same string form the batch lookups bind
		// from batchOID.
		ExpressionBuilder eb = new ExpressionBuilder();
		ReportQuery query = new ReportQuery(DeliveryPackage.class, eb);
		Expression batchExp = eb.get("m_batchId").equal(batchId);
		query.addCount();
		query.setSelectionCriteria(batchExp);
		QueryHelper.setCacheOptionsOnQuery(query);
		query.conformResultsInUnitOfWork();
		Vector vector = (Vector)session.executeQuery(query);
		ReportQueryResult result = (ReportQueryResult)vector.get(0);
		Integer count = (Integer)result.getByIndex(0);
		
		return count;		
	}
	
	public static int countAllInBatch(Session session, String batchId, Integer state)
	{
		// Adds an m_state match to the batch count; the state is compared as given, without the
		// validStatus check that the batch lookups apply.
		ExpressionBuilder eb = new ExpressionBuilder();
		ReportQuery query = new ReportQuery(DeliveryPackage.class, eb);
		Expression batchExp = eb.get("m_batchId").equal(batchId);
		Expression stateExp = eb.get("m_state").equal(state);
		query.addCount();
		query.setSelectionCriteria(batchExp.and(stateExp));
		QueryHelper.setCacheOptionsOnQuery(query);
		query.conformResultsInUnitOfWork();
		Vector vector = (Vector)session.executeQuery(query);
		ReportQueryResult result = (ReportQueryResult)vector.get(0);
		Integer count = (Integer)result.getByIndex(0);
		
		return count;		
	}

	
	/**
	 * Requires the collection's elements to include one entry whose name and stringValue both
	 * equal the query element's. Both tests hang off the same anyOf expression, so they must hold
	 * for the same entry. A null or empty attribute name, or a non-String value, throws
	 * InvalidArgumentException.
	 */
	private static Expression buildExpression(ExpressionBuilder builder, String dsAttrName, DataStoreElement queryElement) throws InvalidArgumentException {
		
		Expression elementExp = null;
		if (dsAttrName != null && dsAttrName.length() > 0) {
			if (queryElement.getValue() instanceof String)
			{
				Expression elementBaseExp = builder.get(dsAttrName).anyOf("elements");
				elementExp = elementBaseExp.get("name").equal(queryElement.getName()).and(elementBaseExp.get("stringValue").equal((String)queryElement.getValue()));						
			} 
			else 
			{
				throw new InvalidArgumentException("DataStoreElement being queried is NOT of type String: "+queryElement);
			}
		} 
		else 
		{
			throw new InvalidArgumentException("DataStore Attribute name is invalid, name="+dsAttrName);
		}
	
	    return elementExp;
	}
	
    /**
     * Reads the package by packageId and scope straight through the unit of work rather than
     * through a stored query. Zero matches throw InvalidDeliveryPackageException, and two or more
     * throw DuplicateDeliveryPackageException.
     */
    public static void remove(UnitOfWork uow, String packageId, Scope scope, boolean forcedCancel, int cancelCode, String reason)
            throws DuplicateDeliveryPackageException, InvalidDeliveryPackageException, CancelPackageException {
    	
        // Validate that there is a package to cancel
        if(packageId == null)
        	throw new CancelPackageException("DeliveryPackageHelper.remove(): PackageId is NULL.");
        if(scope == null)
        	throw new CancelPackageException("DeliveryPackageHelper.remove(): PackageId="+packageId+": Scope is NULL.");

        DeliveryPackage pkg = null;
        
        // Try to locate the package on the database...
        ExpressionBuilder builder = new ExpressionBuilder();
        Expression packageIdExp = builder.get("m_packageId").equal(packageId);
        Expression scopeExp = builder.get("m_scope").equal(scope);
        Vector packages = uow.readAllObjects(DeliveryPackage.class, packageIdExp.and(scopeExp));
        if (packages.size() > 1) {
            String message = "Found multiple DeliveryPackages with PackageId = "+packageId+" in Scope="+scope.getName();
            throw new DuplicateDeliveryPackageException(message);
        }
        if (packages.isEmpty()) {
            throw new InvalidDeliveryPackageException("Delivery Package does not exist for: packageId="+packageId+", scope="+scope.getName()+".");
        }
        pkg = (DeliveryPackage)packages.elementAt(0);

        // Cancel the package
        pkg.cancel(uow, forcedCancel, cancelCode, reason);
        // The package is cancelled through the unit of work before it is marked for deletion, so
        // if cancel throws CancelPackageException, deleteObject is never reached. The delete is
        // written when the unit of work commits.
        uow.deleteObject(pkg);

        if (log.isDebugEnabled()) {
	        log.debug("DeliveryPackageHelper.remove(): DELETED DeliveryPackage from DB where: "
	                +"packageId="+packageId+", scope="+scope.getName()+", forced="+forcedCancel+", reason="+reason);
        }
	}
}
