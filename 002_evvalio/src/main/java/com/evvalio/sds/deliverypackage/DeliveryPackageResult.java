package com.evvalio.sds.deliverypackage;

import com.evvalio.sds.cardoperation.OperationResult;
import com.evvalio.sds.exception.DuplicateDBObjectException;
import com.evvalio.standardinfrastructure.database.CursoredStreamIterator;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.multiissuer.Scope;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.persistence.expressions.Expression;
import org.eclipse.persistence.expressions.ExpressionBuilder;
import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.ValueHolderInterface;
import org.eclipse.persistence.queries.CursoredStream;
import org.eclipse.persistence.queries.ReadAllQuery;
import org.eclipse.persistence.sessions.Session;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * This class reports the result of processing a DeliveryPackage to an external
 * application, eg: the success/failure of a series of operations.
 * It encapsulates results information both within the operation results collection
 * as well as result data that pertains to a particular DeliveryPackage
 * (but not to a specific operation).
 *
 */
public class DeliveryPackageResult implements Serializable {
	/**
	 * Each new code also needs a case in resultCodeToString and in the message switch of the int
	 * constructor. Otherwise it falls to their defaults.
	 */
	public static final int SUCCESS = 0;
	public static final int OPERATION_FAIL = 1;			// An Operation has failed (see operation result)
	public static final int INCOMPLETE = 2;				// The package execution wasn't completely successful
	public static final int STOPPED = 3;				// The execution was interrupted
	public static final int INVALID_PACKAGE = 4;		// Delivery package could not be understood.
	public static final int EXPIRY_CANCELLED = 5;		// Delivery Package was expired (out of date)
	public static final int USER_CANCELLED = 6;			// Delivery Package was cancelled by Client, User or Operator
	public static final int DELETED = 7;				// Delivery Package was previously deleted from the database
	public static final int DELIVERED = 8;				// Package was delivered, awaiting response
	public static final int UNKNOWN = 9999;				// Must always be last entry in list!


	private BigDecimal m_primaryKey;
	private String m_packageId = null;			// The unique identifier for the DeliveryPackage
	private String m_packageScope = null;		// name of the Scope of the associated DeliveryPackage

	/**
	 * Held as an int, but setClientId takes a short and getClientId casts back. Values outside the
	 * short range would therefore be truncated when read.
	 */
	private int m_clientId = 0;					// Id of the client associated with this set of results

	/**
	 * The no-argument constructor keeps this default, so such a result reports neither success nor
	 * cancellation.
	 */
	private int m_resultCode = UNKNOWN;			// A result code which could indicate the type of failure

	private String m_resultMessage = null;		// Message pertaining to the general result

	private Date m_dateApplied = null;			// The date/time the result was related to

	private ArrayList m_operationResults = new ArrayList(10);				// List of OperationResult objects pertaining to the DeliveryPackage

	/**
	 * Each new result starts with its own data store, so addResultDataElement works on a fresh
	 * instance without a null check.
	 */
	private ValueHolderInterface m_resultData = new ValueHolder(new DPResultDataStore());	// The result data for this DeliveryPackage

	/**
	 * Method to allow the creation of a DPResult object.
	 */
	public DeliveryPackageResult() {
		setDateApplied(new Date(System.currentTimeMillis()));
	}


	/**
	 * Constructor - create the basic skeleton of a DPResult object.
	 *
	 * @param packageId the id associated with the package represented by this result
	 * @param packageScope the scope of the package (can be null)
	 * @param clientId the id of this client
	 * @param success true if the package was successful, false otherwise
	 */
	public DeliveryPackageResult(String packageId, Scope packageScope, short clientId, boolean success) {
		m_packageId = packageId;
		setClientId(clientId);
		// Only the scope's name is kept. locate compares against this name, and a null scope stays
		// null.
		m_packageScope = (packageScope == null) ? null : packageScope.getName();
		setDateApplied(new Date(System.currentTimeMillis()));

		// The boolean can only yield SUCCESS or OPERATION_FAIL. Use the int constructor for any
		// other code.
		if (success) {
			m_resultCode = SUCCESS;
			m_resultMessage = "Package Successfully Delivered";
		}
		else {
			m_resultCode = OPERATION_FAIL;
			m_resultMessage = "An Operation has Failed";
		}
	}


	/**
	 * @param packageId		: The ID of this package
	 * @param packageScope	: The scope of this package (can be null)
	 * @param clientId		: ID of the client that owns this package
	 * @param resultCode	: The result code of this operation
	 */
	public DeliveryPackageResult(String packageId, Scope packageScope, short clientId, int resultCode) {
		m_packageId = packageId;
		setClientId(clientId);

		m_resultCode = resultCode;
		m_packageScope = (packageScope == null) ? null : packageScope.getName();
		setDateApplied(new Date(System.currentTimeMillis()));

		// Codes without a case here, including STOPPED, log an error and get the message "None".
		// The given result code is still stored unchanged.
		switch (resultCode) {
		case SUCCESS:
			m_resultMessage = "Operation Successful";
			break;
		case INCOMPLETE:
			m_resultMessage = "Operation Incomplete";
			break;
		case OPERATION_FAIL:
			m_resultMessage = "Operation Failed";
			break;
		case INVALID_PACKAGE:
			m_resultMessage = "Failed : Invalid Delivery Package";
			break;
		case EXPIRY_CANCELLED:
			m_resultMessage = "Delivery Package Expired : Out of Date";
			break;
		case USER_CANCELLED:
			m_resultMessage = "Delivery Package Cancelled by Client Request";
			break;
		case DELETED:
			m_resultMessage = "Delivery Package Deleted from Database";
			break;
		case DELIVERED:
			m_resultMessage = "Delivery Package Delivered, awaiting response";
			break;
		case UNKNOWN:
			m_resultMessage = "Failed : Unknown Delivery Package";
			break;
		default:
			Message.error("DeliveryPackageResult(): No Result Message or an Illegal Result Message has been Specified");
			m_resultMessage = "None";
		}
	}


	/**
	 * Constructor taking an explicit result message.
	 */
	public DeliveryPackageResult(String packageId, Scope packageScope, short clientId, int resultCode, String message) {
		m_packageId = packageId;
		setClientId(clientId);
		m_resultCode = resultCode;		// Result code should be validated for sanity prior to calling this constructor
		m_packageScope = (packageScope == null) ? null : packageScope.getName();
		setDateApplied(new Date(System.currentTimeMillis()));

		// A null message is replaced with "None" and logged, so getMessage never returns null for
		// results built here.
		if (message == null) {
			m_resultMessage = "None";
			Message.error("DeliveryPackageResult(): No Result Message has been Specified");
		}
		else {
			m_resultMessage = message;
		}
	}



	/**
	 * This method will create a DeliveryPackageResult instance and
	 * register it with the given unit of work
	 *
	 * @param unitOfWork - the unit of work this instance will be registered with
	 * @return a newly instantiated instance of DeliveryPackageResult
	 * @throws DuplicateDBObjectException if a result already exists for the package, scope and client
	 */
	static public DeliveryPackageResult create(String packageId, Scope packageScope, short clientId, int resultCode, String message, UnitOfWork unitOfWork)
		throws DuplicateDBObjectException {
		String packageScopeString = (packageScope != null ? packageScope.getName() : null);
	    // Package id, scope name and client id must not already have a result. locate also throws
	    // if several already exist.
	    DeliveryPackageResult dp = DeliveryPackageResult.locate(unitOfWork,
				packageId, packageScopeString, clientId);
		if (dp != null) {
			dp = null;
			String e_message = "DeliveryPackageResult.create(): DeliveryPackageResult Objectalready with exists" +
			" with clientId = " + clientId +
			 "and packageId = " + packageId +
			 " and Scope = " + packageScopeString;
			Message.alarm(e_message);
			Message.error(e_message);
			throw new DuplicateDBObjectException(e_message);
		}
		// The result is inserted only when unitOfWork commits. Until then, locate on the same unit
		// of work still finds it.
		dp = (DeliveryPackageResult)unitOfWork.registerNewObject(new DeliveryPackageResult(packageId, packageScope, clientId, resultCode, message));
		return(dp);
	}


	/**
	 * Register an existing DeliveryPackageResult instance with the given unit of work
	 */
	static public DeliveryPackageResult create(DeliveryPackageResult result, UnitOfWork unitOfWork)
		throws DuplicateDBObjectException {
		final String title = "DeliveryPackageResult.create(): ";
		// The uniqueness key is taken from the result itself, including its stored scope name.
		DeliveryPackageResult dpr =
			DeliveryPackageResult.locate(unitOfWork, result.getPackageId(), result.getPackageScope(), result.getClientId());

		if (dpr != null) {
			dpr = null;

			String message =  "DeliveryPackageResult.create(): DeliveryPackageResult Objectalready with exists" +
			" with clientId = " + result.getClientId() +
			 "and packageId = " + result.getPackageId();
			Message.alarm(message);
			Message.error(message);
			throw new DuplicateDBObjectException(message);
		}

		dpr = (DeliveryPackageResult)unitOfWork.registerNewObject(result);
		Message.trace(title+"Persistent DeliveryPackageResult Object Created");
		return(dpr);
	}



	/**
	 * This method will find a DeliveryPackageResult object with the given packageId,
	 * package scope and client id in the supplied unit of work.
	 *
	 * @param  uow					: Unit of work to find DeliveryPackageResult inside
	 * @param  packageId			: The ID of the delivery package to search for
	 * @param  packageScope			: The name of the scope of the delivery package
	 * @param  clientId				: The ID of the client that owns this delivery package
	 * @return DeliveryPackageResult: The DeliveryPackageResult instance if found, null if not
	 */
	 static public DeliveryPackageResult locate(UnitOfWork uow, String packageId, String packageScope, short clientId)
	 		throws DuplicateDBObjectException {
		final String title = "DeliveryPackageResult:locate(): ";
		Message.trace(title + "PackageId = " + packageId + ",ClientId = " + clientId);
		DeliveryPackageResult dp_result = null;

		// Set up query to find DeliveryPackageResult object
		ReadAllQuery query = new ReadAllQuery();
		query.setReferenceClass(DeliveryPackageResult.class);
		// Conforming makes the query also see objects already registered in this unit of work but
		// not yet committed, so a create earlier in the same unit of work is detected as a
		// duplicate.
		query.conformResultsInUnitOfWork();

		ExpressionBuilder builder = new ExpressionBuilder();
		Expression packageIdExp = builder.get("m_packageId").equal(packageId);
		// A null scope is matched with IS NULL, because an equality test against null would never
		// match a row.
		Expression packageScopeExp = (packageScope == null) ? builder.get("m_packageScope").isNull() : builder.get("m_packageScope").equal(packageScope);
		Expression clientIdExp = builder.get("m_clientId").equal(clientId);

		Expression queryIdExp = clientIdExp.and(packageIdExp.and(packageScopeExp));
		query.setSelectionCriteria(queryIdExp);

		// Execute the query
		Vector results = (Vector)uow.executeQuery(query);
		// Package id, scope name and client id are treated as a unique key. More than one match is
		// reported rather than picking one, and create passes this exception on.
		if (results.size() > 1) {
			String message = title + "DeliveryPackageResult Object already with exists with" +
			" clientId = " + clientId + "and packageId = " + packageId;
			throw new DuplicateDBObjectException(message);
		}
		else if (results.isEmpty()) {
			dp_result = null;		// DeliveryPackageResult object not found in database
		}
		else {
			dp_result = (DeliveryPackageResult)results.elementAt(0);
		}

		return(dp_result);
	 }


	/**
	 * Finds a collection of DeliveryPackageResult objects with the given clientId
	 *
	 * @param uow					: Unit of work whose parent session is queried
	 * @param clientId				: Client ID to search for
	 * @return CursoredStreamIterator: The iterator which allows access to the matching DeliveryPackageResult objects
	 */
	static public CursoredStreamIterator locateAll(UnitOfWork uow, short clientId) {
		Message.trace("DeliveryPackageResult:locateAll, clientId=" + clientId);

		// Create query selection based on client Id
		ExpressionBuilder builder = new ExpressionBuilder();
		Expression exp = builder.get("m_clientId").equal(clientId);

		// Create query and set up for cursored stream access
		ReadAllQuery query = new ReadAllQuery(DeliveryPackageResult.class, exp);			
		// A CursoredStream keeps its result set open until it is closed, and fetches rows as they
		// are read rather than all at once.
		query.useCursoredStream();
		query.dontUseDistinct();
			
		// execute the query on the parent session of the UOW, which will provide the iterator		
		Session session = uow.getParent();
		return(new CursoredStreamIterator((CursoredStream)session.executeQuery(query)));
	}


	/**
	 * Was this package successful ? 
	 */
	public boolean isSuccessful() {
		return (m_resultCode == SUCCESS);
	}

	/**
	 * Return whether this result was caused by an expired, cancelled
	 * or deleted DeliveryPackage (as against a problem associated with
	 * the fulfilment itself).
	 */
	public boolean isCancelledResult() {
		// INVALID_PACKAGE, STOPPED and the other failure codes count as fulfilment problems, not
		// cancellations.
		if (m_resultCode == EXPIRY_CANCELLED || m_resultCode == USER_CANCELLED ||
			m_resultCode == DELETED) {
			return(true);
		}
		else {
			return(false);
		}
	}



	/**
	 * @return short - the clientId associated with this result set
	 */
	public short getClientId() {
		// Safe only while m_clientId was set from a short. Any wider value is truncated here.
		return((short)m_clientId);
	}

	/**
	 * Set the client id
	 */
	public void setClientId(short client) {
		m_clientId = client;
	}


	/**
	 * @return String - the packageId associated with this result set
	 */
	public String getPackageId() {
		return(m_packageId);
	}


	/**
	 * Retrieves the name associated with the scope of this package (can be null)
	 */
	public String getPackageScope() {
		return(m_packageScope);
	}


	/**
	 * Return the result code associated with this (set of) responses
	 *
	 * @return int - the general result code
	 */
	public int getResultCode() {
		return(m_resultCode);
	}


	/**
	 * Add an operation result to the collection of operationResults
	 * associated with this DeliveryPackageResult
	 *
	 * @param result - the OperationResult to be added
	 */
	public void addOperationResult(OperationResult result) {
		// A null result is ignored. The back-reference to this object is set before the result
		// joins the list.
		if (result != null) {
			result.setParentDPR(this);
			m_operationResults.add(result);
		}
	}

	
	/**
	 * @return the result message associated with this (set of) responses
	 */
	public String getMessage() {
		return(m_resultMessage);
	}


	/**
	 * @return int : number of OperationResult entries stored in the collection
	 */
	public int getNumberOfOperationResults() {
		return(m_operationResults.size());
	}

	
	/**
	 * @return an iterator for the collection of OperationResult objects associated with this (set of) results
	 */
	public Iterator getOperationResults() {
		// This is a read-only view, so remove on the returned iterator throws
		// UnsupportedOperationException.
		List ls = Collections.unmodifiableList(m_operationResults);
		Iterator iter = ls.iterator();
		return(iter);
	}


	/**
	 * Returns the operation result associated with the specified opertionId.  If none exist with that operationId,
	 * return null.
	 */
	public OperationResult getOperationResult(String operationId) {
		Iterator iter = getOperationResults();
		OperationResult opResult = null;

		// Returns the first match in insertion order. Every stored result needs a non-null
		// operation id, and a null operationId argument finds nothing.
		while (iter.hasNext() && opResult == null) {
			OperationResult result = (OperationResult)iter.next();

			if (result.getOperationId().equals(operationId)) {
				opResult = result;
			}
		}

		return(opResult);
	}


	/**
	 * Return the OperationResult at the position index in the list
	 */
	public OperationResult getOperationResult(int index) {
		OperationResult opResult = null;

		// An out-of-range index returns null instead of throwing.
		if (index >= 0 && index < m_operationResults.size()) {
			opResult = (OperationResult)m_operationResults.get(index);
		}

		return(opResult);
	}


	/**
	 * Return the first failed operation result associated with this DPR.
	 * If no operation results are found with failure codes, return null.
	 */
	public OperationResult getFirstFailedOperationResult() {
		OperationResult result = null;
		boolean found = false;
		Iterator iter = m_operationResults.iterator();

		// Scans in insertion order and stops at the first non-zero failure code.
		while (iter.hasNext() && !found) {
			result = (OperationResult)iter.next();

			// a failure code of 0 means success
			if (result.getFailureCode() != 0) {
				found = true;
			}
		}

		// Without this reset, result would still hold the last entry scanned when none had failed.
		if (!found) { result = null; }
		return(result);
	}


	/**
	 * Return an Iterator for the list of Object data
	 * which has been associated with this result set.
	 *
	 * @return an Iterator for the class instance
	 */
	public Iterator getResultData() {
		DPResultDataStore rd;

		// Returns null, not an empty iterator, when no data store is present. Callers must check
		// before iterating.
		if (m_resultData != null) {
			if ((rd = getDPResult()) != null){
				return(rd.getElements());
			}
		}

		// Return null if there is no result data defined for this instance
		return(null);
	}


	/**
	 * Return a count of this DeliveryPackageResult's
	 * result data elements.  Will return 0 if none exist.
	 *
	 * @return int - the number of elements in the collection
	 */
	public int getResultDataSize() {
		return(getDPResult() != null ? getDPResult().getSize() : 0);
	}


	/**
	 * Return the result data element associated with the specified name
	 */
	public DataStoreElement getResultData(String name){
		return(getDPResult() != null ? getDPResult().getElement(name) : null);
	}


	/**
	 * Add the data object to the collection of result data associated with result set.
	 * Make sure that any object added to the resultData store are serializable!
	 */
	public void addResultDataElement(DataStoreElement element) {
		if (element != null) {
			// Unlike the readers above, this does not check the store for null. After
			// setDeliveryPackage(null) it throws NullPointerException.
			getDPResult().addElement(element);
		}
	}


	/**
	 * Set the date the DeliveryPackage was applied
	 */
	public void setDateApplied(Date dateApplied) {
		m_dateApplied = dateApplied;
	}


	/**
	 * Get the date the delivery package was applied
	 */
	public Date getDateApplied() {
		return(m_dateApplied);
	}

	/**
	 * Returns the DPResultDataStore object wrapped by the value holder.
	 * 
	 * @return Returns the DPResultDataStore reference.
	 */
	public DPResultDataStore getDeliveryPackageResult() {
		return(getDPResult());
	}


	private DPResultDataStore getDPResult() {
		return ((DPResultDataStore)m_resultData.getValue()); }


	/**
	 * Sets the DPResultDataStore object wrapped by the value holder.
	 * 
	 * @param	result			The new result data store to use
	 */
	public void setDeliveryPackage(DPResultDataStore result) {
		// Replaces the store inside the existing holder; the holder itself is kept.
		this.m_resultData.setValue(result);
	}

	/**
	 * Any value with no matching constant maps to the error text below, not to UNKNOWN.
	 */
	static public String resultCodeToString(int resultCode) {
		switch(resultCode) {
		case DeliveryPackageResult.SUCCESS: {
			return("SUCCESS");
		}
		case DeliveryPackageResult.OPERATION_FAIL: {
			return("OPERATION_FAIL");
		}
		case DeliveryPackageResult.INCOMPLETE: {
			return("INCOMPLETE");
		}
		case DeliveryPackageResult.STOPPED: {
			return("STOPPED");
		}
		case DeliveryPackageResult.INVALID_PACKAGE: {
			return("INVALID_PACKAGE");
		}
		case DeliveryPackageResult.EXPIRY_CANCELLED: {
			return("EXPIRY_CANCELLED");
		}
		case DeliveryPackageResult.USER_CANCELLED: {
			return("USER_CANCELLED");
		}
		case DeliveryPackageResult.DELETED: {
			return("DELETED");
		}
		case DeliveryPackageResult.DELIVERED: {
			return("DELIVERED");
		}
		case DeliveryPackageResult.UNKNOWN: {
			return("UNKNOWN");
		}
		default: {
			return("Error: unknown result code!");
		}
		}

	}

	/**
	 * Return a string representation of this Delivery Package Result &
	 * associated OperationResults, for diagnostic purposes.
	 */
	@Override
	public String toString() {
		// Only SUCCESS prints as SUCCESS. DELIVERED, UNKNOWN and every other code print as FAIL,
		// with the exact code following.
		String success = (m_resultCode == DeliveryPackageResult.SUCCESS ? "SUCCESS" : "FAIL");
		StringBuffer description = new StringBuffer(
			"DeliveryPackageResult: " +

			"package=" + "(" +
			"id=" + m_packageId +
			"," +
			"scope=" + m_packageScope +
			")" +

			", clientId=" + m_clientId +
			", result=" + success +
			", resultCode=" + m_resultCode + 
			" (" + resultCodeToString(m_resultCode) + ")" +
			", resultMessage=" + m_resultMessage);

		// Each OperationResult is printed on its own line, using its own toString.
		Iterator iter = m_operationResults.iterator();
		while (iter.hasNext()) {
			description.append("\n" + (OperationResult)iter.next());
		}

		return(description.toString());
	}
}
