/*
 * Database reads and two state changes over bureau delivery batches, delivery packages, bureau
 * return requests and their details, built on the WorkflowOperations base class. Most query
 * methods take a session from the base class and build EclipseLink expressions on mapped attribute
 * names (getAllActiveDelivery uses native SQL instead). They run the query and hand the session
 * back in a finally block, returning entities, workflow stubs looked up by workflow type and key,
 * or maps and lists for display. Most paged listings filter on the last primary key shown plus a
 * row limit, and the per-day statistics loop over calendar days. Apart from its logger, the only
 * field this class adds is pending_Dp_Cnt, which fetchDeliveryPackages writes and
 * getPendingDPCount reads. cancelDeliveryPackage and rejectRequest refresh a package and check its
 * state, then lock, change and commit it through a unit of work, rolling back on failure.
 */
package com.evvalio.sds.common;

import com.evvalio.sds.bureaudestination.BatchBureau;
import com.evvalio.sds.bureaudestination.BureauDeliveryBatch;
import com.evvalio.sds.bureaudestination.BureauReturnRequestDetail;
import com.evvalio.sds.bureaudestination.DirectBureau;
import com.evvalio.sds.bureaudestination.GenericBureauReturnRequest;
import com.evvalio.sds.bureaudestination.ProviderError;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.DeliveryPackageHelper;
import com.evvalio.sds.destination.CommonDestinationImpl;
import com.evvalio.sds.destination.Destination;
import com.evvalio.sds.destination.DestinationManager;
import com.evvalio.standardinfrastructure.appconfig.AppConfig;
import com.evvalio.standardinfrastructure.database.AffinaTOPLinkSessionManager;
import com.evvalio.standardinfrastructure.database.CursoredStreamIterator;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowOperations;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowOperationsException;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowStub;
import com.evvalio.standardinfrastructure.jms.OperationsMessenger;
import com.evvalio.standardinfrastructure.multiissuer.Scope;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.eclipse.persistence.expressions.Expression;
import org.eclipse.persistence.expressions.ExpressionBuilder;
import org.eclipse.persistence.queries.CursoredStream;
import org.eclipse.persistence.queries.ReadAllQuery;
import org.eclipse.persistence.queries.ReportQuery;
import org.eclipse.persistence.queries.ReportQueryResult;
import org.eclipse.persistence.sessions.DatabaseRecord;
import org.eclipse.persistence.sessions.DatabaseSession;
import org.eclipse.persistence.sessions.UnitOfWork;

public class SDSWorkflowOperations extends WorkflowOperations
{
	private static Logger log = Logger.getLogger(SDSWorkflowOperations.class);
	
	/**
	 * Count of unbatched packages in state 0 for the bureau of the latest fetchDeliveryPackages
	 * call made with flag true. It starts at 0 and is not reset by calls with flag false. It
	 * belongs to the instance, so every caller of one SDSWorkflowOperations object sees the same
	 * value.
	 */
	int pending_Dp_Cnt = 0;

	public SDSWorkflowOperations(String serviceName, AffinaTOPLinkSessionManager dbManager, OperationsMessenger messenger)
	{
		super(serviceName, dbManager, messenger);
	}

	
	/*
	 * Finds the workflow of the bureau return file
	 * with the given filename.
	 * */
	
	public WorkflowStub getBureauReturnWorkflowWithFilename(String filename)
	throws WorkflowOperationsException
{
	DatabaseSession session = takeSession();
	try
	{
		ExpressionBuilder builder = new ExpressionBuilder();
		// If several return requests share the file name, readObject yields only one of them, so
		// the stub found for a reused name is not tied to a particular request; the two-argument
		// overload narrows the match by request time.
		Expression fileTest = builder.get("m_bureauFileName").equal(filename);
		GenericBureauReturnRequest brr = (GenericBureauReturnRequest) 
			session.readObject(GenericBureauReturnRequest.class, fileTest);
		
		// A file name with no return request gives null rather than an exception, so callers must
		// test the result.
		if(brr==null)
		{
			return null;
		}
		return getWorkflowStubForWorkflow("GenericBureauReturnRequest", brr.getOID());
	}
	finally
	{
		// The session goes back through returnSession on every exit, including the early null
		// return and any query failure; the methods below keep the same take/return pairing.
		returnSession(session);
	}
}
	
	
	/**
	 * Maps a tracking reference to the workflow stub of the delivery batch that holds its package.
	 * The package id is matched ignoring case, and a package that is absent or not in a batch
	 * yields null. The batch is then read by its batch id string, and its primary key selects the
	 * BureauDeliveryBatch stub.
	 */
	public WorkflowStub findWorkflowStubForTRF(String trf) throws WorkflowOperationsException {
		DatabaseSession session = takeSession();
		try {
			UnitOfWork uow = session.acquireUnitOfWork();
			
			ExpressionBuilder expressionBuilder = new ExpressionBuilder();
			
			//lookup the trackingRefernce within a bureaudelvearypackage
			Expression expression1;
			expression1 = expressionBuilder.get("m_packageId").equalsIgnoreCase(trf);

			DeliveryPackage dpPackage = (DeliveryPackage) uow.readObject(DeliveryPackage.class, expression1);
			if (dpPackage == null || !dpPackage.isInABatch()) {
				return null;
			}

			
			String batchID = dpPackage.getBatchId();

			expression1 = expressionBuilder.get("m_batchId").equalsIgnoreCase(batchID);
			BureauDeliveryBatch bdb = (BureauDeliveryBatch) uow.readObject(BureauDeliveryBatch.class, expression1);
			return getWorkflowStubForWorkflow("BureauDeliveryBatch", bdb.getPrimaryKey());

		} finally {
			returnSession(session);
		}
	}
	

	/**
	 * Same lookup as the one-argument version, but a non-null txnTime also requires m_requestTime
	 * to equal it, which separates return files that reuse a name. txnTime is trimmed and parsed
	 * by Timestamp.valueOf, so it must be in JDBC escape form yyyy-mm-dd hh:mm:ss[.f...]. Any
	 * other text throws IllegalArgumentException before the query runs.
	 */
	public WorkflowStub getBureauReturnWorkflowWithFilename(String filename, String txnTime)
		throws WorkflowOperationsException
	{
		DatabaseSession session = takeSession();
		try
		{
			ExpressionBuilder builder = new ExpressionBuilder();
			Expression fileTest = builder.get("m_bureauFileName").equal(filename);
			if(txnTime!=null)
				fileTest = fileTest.and(builder.get("m_requestTime").equal(Timestamp.valueOf(txnTime.trim())));
	
			GenericBureauReturnRequest brr = (GenericBureauReturnRequest) 
				session.readObject(GenericBureauReturnRequest.class, fileTest);
			
			if(brr==null)
			{
				return null;
			}
			return getWorkflowStubForWorkflow("GenericBureauReturnRequest", brr.getOID());
		}
		finally
		{
			returnSession(session);
		}
	}
		
	
	/**
	 * Finds the delivery batch whose m_batchFileName equals the given name and returns its
	 * BureauDeliveryBatch workflow stub, keyed by the batch primary key, or null when no batch
	 * carries that file name.
	 */
	public WorkflowStub getBureauDeliveryWorkflowWithFilename(String filename)
		throws WorkflowOperationsException
	{
		DatabaseSession session = takeSession();
		try
		{
			ExpressionBuilder builder = new ExpressionBuilder();
			Expression fileTest = builder.get("m_batchFileName").equal(filename);
	
			BureauDeliveryBatch bdb = (BureauDeliveryBatch) 
				session.readObject(BureauDeliveryBatch.class, fileTest);
			
			if(bdb==null)
			{
				return null;
			}
			return getWorkflowStubForWorkflow("BureauDeliveryBatch", bdb.getPrimaryKey());
		}
		finally
		{
			returnSession(session);
		}
	}

	
	/**
	 * Returns a two-entry display summary of an output file: the batch under the key
	 * BureauDeliveryBatch and one of its delivery packages under DeliveryPackage. It returns null
	 * when no batch has the file name.
	 */
	public Map getOutputFileSummary(String filename)
	throws WorkflowOperationsException
{
	DatabaseSession session = takeSession();
	
	Map outFileObj = new HashMap(2);
	
	try
	{
		ExpressionBuilder builder = new ExpressionBuilder();
		Expression fileTest = builder.get("m_batchFileName").equal(filename);

		BureauDeliveryBatch bdb = (BureauDeliveryBatch) 
			session.readObject(BureauDeliveryBatch.class, fileTest);
		if(bdb==null)
		{
			return null;
		}
		
		// summary of the output consignment file
		Expression exp = builder.get("m_batchId").equal(bdb.getPrimaryKey().longValue());
		
		// The package is found by m_batchId equal to the batch primary key as a long. readObject
		// returns at most one object, so only a single package is put in the summary, and the
		// DeliveryPackage entry is null when none matches.
		DeliveryPackage dp = (DeliveryPackage) session.readObject(
				DeliveryPackage.class, exp);

		
		outFileObj.put("BureauDeliveryBatch", bdb);
		outFileObj.put("DeliveryPackage", dp);
		return outFileObj;
	}
	finally
	{
		returnSession(session);
	}
}

    /**
     * Same as the one-argument summary but also requires the batch m_dateBuilt to equal txnTime.
     * txnTime is mandatory here because it is trimmed and parsed unconditionally. A null value
     * throws NullPointerException, and text not in JDBC timestamp form throws
     * IllegalArgumentException.
     */
    public Map getOutputFileSummary(String filename, String txnTime) throws WorkflowOperationsException
    {
        DatabaseSession session = takeSession();

        Map outFileObj = new HashMap(2);
        try
        {
            ExpressionBuilder builder = new ExpressionBuilder();
            Expression fileTest = builder.get("m_batchFileName").equal(filename);
            Expression transactionTime = builder.get("m_dateBuilt").equal(Timestamp.valueOf(txnTime.trim()));
            BureauDeliveryBatch bdb = (BureauDeliveryBatch) session.readObject(BureauDeliveryBatch.class, fileTest.and(transactionTime));
            if (bdb == null)
            {
                return null;
            }

            // summary of the output consignment file
            Expression exp = builder.get("m_batchId").equal(bdb.getPrimaryKey().longValue());

            // As in the one-argument version, at most one package of the batch is read, and the
            // DeliveryPackage entry may be null.
            DeliveryPackage dp = (DeliveryPackage) session.readObject(DeliveryPackage.class, exp);

            outFileObj.put("BureauDeliveryBatch", bdb);
            outFileObj.put("DeliveryPackage", dp);
            return outFileObj;
        }
        finally
        {
            returnSession(session);
        }
    }
	/**
	 * returns all delivery workflow stubs with a last transaction time between start and stop
	 * @param start
	 * @param stop
	 * @return
	 */
	public Iterator getAllDeliveryWorkflowsInPeriod1(Timestamp start, Timestamp stop) {

		DatabaseSession session = takeSession();
		
		try {
			
			ExpressionBuilder builder = new ExpressionBuilder();

			// The criteria use getField on raw columns of the workflow stub table rather than
			// mapped attributes, so they depend on the column names WORKFLOW_TYPE and
			// LAST_TXN_TIME exactly as stored.
			Expression typeTest = builder.getField("WORKFLOW_TYPE")
					.equal("BureauDeliveryBatch");

			// between includes both start and stop, so stubs whose last transaction falls exactly
			// on either bound are returned.
			Expression timeTest = builder.getField("LAST_TXN_TIME").between(
					start, stop);

			
			ReadAllQuery query = new ReadAllQuery();
			query.setReferenceClass(WorkflowStub.class);
			query.setSelectionCriteria(typeTest.and(timeTest));
			// The result Vector is fully built before the finally block returns the session, so
			// the caller can walk the iterator afterwards.
			return ((Vector) session.executeQuery(query)).iterator();
		} finally {
			returnSession(session);
		}
	}
	

	/**
	 * This method is for getting all bureau delivery batches built between start and stop date time.
	 * 
	 * 
	 */	public Vector getAllDeliveryWorkflowsInPeriod(Timestamp start, Timestamp stop) 		{
		DatabaseSession session = takeSession();

		try
		{
			ExpressionBuilder builder = new ExpressionBuilder();
			// Only the build time is tested, and every matching batch comes back in one unpaged
			// Vector, unlike the four-argument overload further down.
			Expression timeTest = builder.get("m_dateBuilt").between(start, stop);
			return session.readAllObjects(BureauDeliveryBatch.class, timeTest);
		} finally
		{
			returnSession(session);
		}
	}
	/**
	 * This method is for getting all Batch level bureauReturnInputFiles between start and stop times
	 * for Application Manager>> Input statistics>> Bureau return 
	 * 
	 * 
	 */
	public Vector getAllBureauReturnInPeriod(Timestamp start, Timestamp stop,String sdsConsOid, int noofrec) 
	{
		DatabaseSession session = takeSession();

		// noofrec acts as the end position of a ten-row page. For example, noofrec 30 gives
		// firstResult 20, and with setMaxRows(30) EclipseLink returns rows 21 to 30 of the ordered
		// result.
		int startRowToFetch = noofrec - 10;
		try
		{
			ExpressionBuilder builder = new ExpressionBuilder();
			Expression timeTest = builder.get("m_requestTime").between(start,stop);
			
			// A non-null sdsConsOid is parsed with Timestamp.valueOf and replaces start as the
			// lower bound of the request time, so it must be a timestamp string in JDBC escape
			// form.
			if(sdsConsOid != null)
			{
				timeTest = builder.get("m_requestTime").between(Timestamp.valueOf(sdsConsOid),stop);
			}
			else
				timeTest = builder.get("m_requestTime").between(start,stop);
			
			
			
			ReadAllQuery query = new ReadAllQuery();
			query.setReferenceClass(GenericBureauReturnRequest.class);
			query.setSelectionCriteria(timeTest);
			// Ordering by request time gives each row a fixed position between page requests,
			// which the offset paging above relies on.
			query.addOrdering(builder.get("m_requestTime").ascending());
			query.setMaxRows(noofrec);
			query.setFirstResult(startRowToFetch);
			// dontMaintainCache reads the rows without registering the objects in the session
			// cache.
			query.dontMaintainCache();
			
			Object queryResults=session.executeQuery(query);
			Vector results = null;
			// A null query result is traced and replaced by an empty Vector, so the method returns
			// a Vector and never null.
			if(queryResults!=null)
			{
				results =(Vector) queryResults;
			}
			else
			{
				Message.trace("Br " + queryResults);
				results = new Vector();
			}
					
			
			return results;
			
	
		} finally
		{
			returnSession(session);
		}
	}

	
	/**
	 * This method is for getting all Input Consignment Files 
	 * whose state is neither 5 nor 6, ordered by oid after the given oid.
	 * 
	 * 
	 */
	
	
	
	public GenericBureauReturnRequest[] getSDSIncompleteInputFiles(String sdsoid, int noofrec) 
	{
		DatabaseSession session = takeSession();
		Vector incompleteBureauReturnFiles = null;
		GenericBureauReturnRequest []re = null;
		try
		{
			ExpressionBuilder builder = new ExpressionBuilder();			
						
			// Requests in state 5 or 6 are left out; every other state is listed.
			Expression timeTest = builder.get("m_state").notEqual(6);
			timeTest = timeTest.and(builder.get("m_state").notEqual(5));
			
			// Paging by key works as follows: sdsoid is the last primary key shown, parsed as a
			// BigDecimal, and only larger keys are read. With ascending key order and
			// setMaxRows(noofrec), sdsoid 120 and noofrec 10 give the next ten requests whose keys
			// exceed 120. A null sdsoid starts from the smallest key.
			if(sdsoid != null)
			{
				timeTest = timeTest.and(builder.get("m_primaryKey").greaterThan(new BigDecimal(sdsoid)));
			}
			
			ReadAllQuery query = new ReadAllQuery();
			query.setReferenceClass(GenericBureauReturnRequest.class);
			query.setSelectionCriteria(timeTest);
			query.addAscendingOrdering("m_primaryKey");
			query.setMaxRows(noofrec);
			query.dontMaintainCache();
			incompleteBureauReturnFiles=(Vector) session.executeQuery(query);			
			// The array is sized to the result, so toArray fills this array in place and hands
			// back a correctly typed GenericBureauReturnRequest array.
			re = new GenericBureauReturnRequest[incompleteBureauReturnFiles.size()];	
			
			
			
			
			return (GenericBureauReturnRequest []) incompleteBureauReturnFiles.toArray(re);
			
		} finally
		{
			returnSession(session);
		}
	}

	

	
	/**
	 * Returns whether a delivery package with the given tracking id exists.
	 * 
	 * 
	 */
	public boolean findIncompleteInputFileByTrackId(String sdsoid, int noofrec,String package_Id)
	{
		DatabaseSession session = takeSession();
		Vector incompleteBureauReturnFiles = null;
		GenericBureauReturnRequest []re = null;
		DeliveryPackage dpPackage = null;
		Expression expression1 = null;
		try
		{
			UnitOfWork uow = session.acquireUnitOfWork();
			
			ExpressionBuilder expressionBuilder = new ExpressionBuilder();
			
			// The result is true when any delivery package id matches package_Id ignoring case,
			// whatever the package's state or batch.
			expression1 = expressionBuilder.get("m_packageId").equalsIgnoreCase(package_Id);
			
			dpPackage = (DeliveryPackage) uow.readObject(DeliveryPackage.class, expression1);
			if (dpPackage == null) 
			{
				return false;
			}
			return true;
			
		} finally
		{
			returnSession(session);
		}
	}
	
	/**
	 * True only when a delivery package whose id matches ignoring case is in state 3; a package in
	 * any other state, or no package at all, gives false.
	 */
	public boolean findIncompletedRequestsByDeliveryPackageId(String strPackageId) {
	    DatabaseSession session = takeSession();
	    DeliveryPackage dpPackage = null;
	    try {
	        UnitOfWork uow = session.acquireUnitOfWork();
	        ExpressionBuilder expressionBuilder = new ExpressionBuilder();
	        Expression exp1 = expressionBuilder.get("m_packageId").equalsIgnoreCase(strPackageId);
	        exp1 = exp1.and(expressionBuilder.get("m_state").equal(new Integer(3)));
	        dpPackage = (DeliveryPackage) uow.readObject(DeliveryPackage.class, exp1);
	        if (dpPackage == null) {
	            return false;
	        }
	        return true;
	    } finally {

	        returnSession(session);
	    }
	}
	
	//Gets the workflow stubs of all bureau return files with a given filename
	
	public Iterator getAllDuplicateBureauReturnFiles(String fileName) 
	{
		DatabaseSession session = takeSession();
		Set workflowStubSet = new HashSet();
		   
		try
		{
			ExpressionBuilder builder = new ExpressionBuilder();
			Expression fileTest = builder.get("m_bureauFileName").equal(fileName);
			
			ReadAllQuery query = new ReadAllQuery();
			query.setReferenceClass(GenericBureauReturnRequest.class);
			// A cursored stream reads the matching requests incrementally instead of loading them
			// all at once, and each request's OID selects its GenericBureauReturnRequest workflow
			// stub.
			query.useCursoredStream();
			query.setSelectionCriteria(fileTest); 
			CursoredStream  stream = (CursoredStream)session.executeQuery(query);
			CursoredStreamIterator cursoredStreamIterator=new CursoredStreamIterator(stream);
			while(cursoredStreamIterator.hasNext())
			{
				GenericBureauReturnRequest bd=(GenericBureauReturnRequest)cursoredStreamIterator.next();
				
				workflowStubSet.add(getWorkflowStubForWorkflow("GenericBureauReturnRequest",bd.getOID()));
				
			}
			// The stubs are held in a HashSet, so the iterator order is unspecified and stubs that
			// are equal by equals appear only once.
			return workflowStubSet.iterator();			
		}
		finally
		{
			returnSession(session);
		}
	}
	
	/**
	 * returns set strings of all bureauNames in this scope hierarchy
	 * @param scopeName
	 * @return
	 * @throws Exception
	 */
	public Set getAllBureaus(String scopeName)
		throws Exception
	{
		DatabaseSession session = null;
		session = takeSession();
		Set bureauSet = null;
		Vector bureauVector = null;
		
		try
		{
			// DestinationManager supplies the destinations for the scope through a fresh unit of
			// work. Only each destination id is kept, so the set holds id strings and repeated ids
			// collapse.
			bureauVector = DestinationManager.getAllDestinations(session.acquireUnitOfWork(), scopeName);
			bureauSet = new HashSet(bureauVector.size());
			for(int i=0; i< bureauVector.size(); i++)
			{
				bureauSet.add(((Destination)bureauVector.get(i)).getDestinationId());			
			}
		}
		catch(Exception e)
		{
			
				bureauSet = new HashSet(1);
				// Any failure is rethrown as a plain Exception carrying only the original message,
				// so the original exception type and stack trace do not reach the caller.
				throw new Exception(e.getMessage());
			
		}
		finally
		{
			returnSession(session);
		}
		return bureauSet;
	}

	/**
	 * returns set strings of all bureauNames
	 * @return
	 * @throws Exception
	 */
	public Set getAllBureaus() throws Exception {
		DatabaseSession session = null;

		session = takeSession();

		Set bureauSet = null;
		Vector bureau = null;
		try {
			
			new ExpressionBuilder();
			
			// Reads every BatchBureau regardless of scope. Each one is cast to
			// CommonDestinationImpl to get its destination id, so every BatchBureau must be of
			// that type or the cast fails and is rethrown as a plain Exception.
			bureau = session.readAllObjects(BatchBureau.class);
			bureauSet = new HashSet();
			for (int i = 0; i < bureau.size(); i++)
				bureauSet.add(((CommonDestinationImpl)bureau.get(i)).getDestinationId());			
		} catch (Exception e) {
			bureauSet = new HashSet(1);			
			throw new Exception(e.getMessage());
		} finally {
			returnSession(session);
		}
		return bureauSet;
	}
	
	/**
	 * Like getAllBureaus() but adds the ids of every DirectBureau to those of every BatchBureau.
	 * An id present in both appears once in the set.
	 */
	public Set getAllDirectAndBatchBureaus() throws Exception {
		DatabaseSession session = null;

		session = takeSession();

		Set bureauSet = null;
		Vector bureau = null;
		try {
			
			new ExpressionBuilder();
			
			bureau = session.readAllObjects(BatchBureau.class);
			bureauSet = new HashSet();
			for (int i = 0; i < bureau.size(); i++)
				bureauSet.add(((CommonDestinationImpl)bureau.get(i)).getDestinationId());
			bureau = session.readAllObjects(DirectBureau.class);
			for (int i = 0; i < bureau.size(); i++)
				bureauSet.add(((CommonDestinationImpl)bureau.get(i)).getDestinationId());
		} catch (Exception e) {
			bureauSet = new HashSet(1);			
			throw new Exception(e.getMessage());
			
		} finally {
			returnSession(session);
		}
		return bureauSet;
	}
	
	/**
	 * retuns collection of unbatched Delivery Packages for a bureau
	 * 
	 * @param bureauName
	 * @return
	 * @throws Exception
	 */
	public Vector getDeliveryPackages(String bureauName)
		throws Exception
	{
		DatabaseSession session = null;
		Vector deliveryPackages = null;
		UnitOfWork uow = null;

		try
		{
			session = takeSession();
			ExpressionBuilder expressionBuilder = new ExpressionBuilder();

			// The package m_parentId is compared with bureauName ignoring case. Only packages in
			// state 0 with a null m_batchId are read.
			Expression expression1 = expressionBuilder.get("m_parentId").equalsIgnoreCase(bureauName);
			Expression expression2 = expressionBuilder.get("m_state").equal(0);
			expression2 = expression2.and(expressionBuilder.get("m_batchId").isNull());
		
			ReadAllQuery dpquery = new ReadAllQuery();
			dpquery.setSelectionCriteria(expression1.and(expression2));
			// Partial attribute reading fills only these three fields and the key of each
			// DeliveryPackage, and dontMaintainCache keeps the partial objects out of the cache.
			// Other getters on the returned packages do not reflect stored data, and at most 1000
			// packages come back.
			dpquery.addPartialAttribute("m_destinationSpecificData");
			dpquery.addPartialAttribute("m_packageId");
			dpquery.addPartialAttribute("m_dateProduced");
			dpquery.dontMaintainCache();
			dpquery.setMaxRows(1000);
			dpquery.setReferenceClass(DeliveryPackage.class);
			deliveryPackages=(Vector) session.executeQuery(dpquery);
		}
		catch (Exception e)
		{
			deliveryPackages = new Vector(1);			
			throw new Exception(e.getMessage());
		} 
		finally
		{
			returnSession(session);
		}
		return deliveryPackages;
	}
	
	
	/**
	 * Pages through the unbatched packages of a bureau, matching the parent destination id
	 * ignoring case. When flag is true, it first reads all matching packages to set
	 * pending_Dp_Cnt. A null dp_Oid starts at the first page; otherwise traversing next keeps keys
	 * above dp_Oid and prev keeps keys at or above it. Results are ordered by m_dateProduced then
	 * primary key, limited to no_Of_Rows_To_Fetch, and filled only in the listed attributes.
	 */
	public Vector fetchDeliveryPackages(String bureauName, BigDecimal dp_Oid,boolean flag, int no_Of_Rows_To_Fetch, String traversing)
	throws Exception
{
	DatabaseSession session = null;
	Vector deliveryPackages = null;
	UnitOfWork uow = null;
	ReadAllQuery pending_dpcntquery=null;
	

	try
	{
		session = takeSession();
		ExpressionBuilder expressionBuilder = new ExpressionBuilder();
		Expression expression1 = expressionBuilder.get("m_parent")
				.get("m_destinationId").equalsIgnoreCase(bureauName);
		Expression expression2 = expressionBuilder.get("m_state").equal(0);
		   
		expression2 = expression2.and(expressionBuilder.get("m_batchId").isNull());
		
		if(flag){
			pending_dpcntquery = new ReadAllQuery();
			pending_dpcntquery.setSelectionCriteria(expression1.and(expression2));
			pending_dpcntquery.setReferenceClass(DeliveryPackage.class);
			// The count loads every matching package into memory and takes the Vector size. The
			// value stays in the field for getPendingDPCount after this method returns.
			pending_Dp_Cnt=((Vector)session.executeQuery(pending_dpcntquery)).size();
		}
	
		ReadAllQuery dpquery = new ReadAllQuery();
		if(dp_Oid==null){
			
			dpquery.setSelectionCriteria(expression1.and(expression2));	
		}
		else
		{	
			
			Expression expression3 = null;
			
			if(traversing.equalsIgnoreCase("next"))
			{
				expression3 =expressionBuilder.get("m_primaryKey").greaterThan(dp_Oid);
			}
			else
			if(traversing.equalsIgnoreCase("prev"))
			{
				expression3 =expressionBuilder.get("m_primaryKey").greaterThanEqual(dp_Oid);
			}
			dpquery.setSelectionCriteria(expression1.and(expression2.and(expression3)));		
		}
		
		dpquery.addPartialAttribute("m_destinationSpecificData");
		dpquery.addPartialAttribute("m_packageId");
		dpquery.addPartialAttribute("m_dateProduced");
		dpquery.addPartialAttribute("m_primaryKey");
		// The production date is the main sort key, and the primary key breaks ties between
		// packages produced at the same time.
		dpquery.addAscendingOrdering("m_dateProduced");
		dpquery.addOrdering(expressionBuilder.get("m_primaryKey").ascending());
		dpquery.dontMaintainCache();
		dpquery.setMaxRows(no_Of_Rows_To_Fetch);
		dpquery.setReferenceClass(DeliveryPackage.class);
		deliveryPackages=(Vector) session.executeQuery(dpquery);
		
	}
	catch (Exception e)
	{
		deliveryPackages = new Vector(1);			
		throw new Exception(e.getMessage());
	} 
	finally
	{
		returnSession(session);
	}
	return deliveryPackages;
}


	
	/**
	 * retuns iterator of delivery package obtained from a delivery batch
	 * @param deliveryBatch
	 * @return
	 * @throws Exception
	 */
	public Iterator getPackages(BureauDeliveryBatch deliveryBatch)
		throws Exception
	{
		DatabaseSession session = null;

		try
		{
			session = takeSession();
			// The batch reads its packages through a session taken here, which is returned in
			// finally once the iterator has been handed back. Any exception is rethrown as a plain
			// Exception with only its message.
			return deliveryBatch.getPackages(session);
		}
		catch (Exception e)
		{
			throw new Exception(e.getMessage());
		} 
		finally
		{
			returnSession(session);
		}
	}
	
	/*Return list containing  Bureau delivery_batch & Bureau_return File name
	 * of the package with the given tracking reference
	 * */
	public List getDeliveryPackageFileName(String package_Id) throws Exception
	{
		DatabaseSession session = null;
		UnitOfWork uow = null;
		DeliveryPackage dpPackage = null;
		String batchID = null;
		Expression expression1 = null;
		ArrayList requestSDSDetails = null;
		try {
			session = takeSession();
			uow = session.acquireUnitOfWork();
			ExpressionBuilder expressionBuilder = new ExpressionBuilder();
			
			//lookup the trackingRefernce within a bureaudelvearypackage
			expression1 = expressionBuilder.get("m_packageId").equalsIgnoreCase(package_Id);
			
			// The result is null when no package matches the id ignoring case, when the package is
			// not in a batch, or when its batch id matches no BureauDeliveryBatch.
			dpPackage = (DeliveryPackage) uow.readObject(DeliveryPackage.class, expression1);
			if (dpPackage == null) {
				return requestSDSDetails;
			}

			// this package is part of a batch
			if (dpPackage.isInABatch()) {
					batchID = dpPackage.getBatchId();
					expression1 = expressionBuilder.get("m_batchId").equalsIgnoreCase(batchID);
					BureauDeliveryBatch bdb = (BureauDeliveryBatch) uow.readObject(BureauDeliveryBatch.class, expression1);
					if(bdb != null)
					{
						requestSDSDetails = new ArrayList(2);
						// The first entry is the batch file name, read through the adaptor over
						// the batch's BureauDeliveryBatch workflow stub.
						SDSWorkflowOperationsAdapter wa = SDSWorkflowOperationsAdapter.makeAdaptor(getWorkflowStubForWorkflow("BureauDeliveryBatch", bdb.getPrimaryKey()));
						requestSDSDetails.add(wa.getFilename());
						// Only a package in state 3 gets a second entry: the file name of the
						// bureau return consignment whose detail for this package is in state 0 or
						// 2, or an empty string when no such detail exists. Packages in other
						// states give a one-entry list.
						if(dpPackage.getState() == 3)
						{
							expression1 = expressionBuilder.get("m_packageId").equalsIgnoreCase(package_Id);
							expression1 = expression1.and((expressionBuilder.get("m_state").equal(0)).or(expressionBuilder.get("m_state").equal(2)));
							BureauReturnRequestDetail bureauReturnRequestDetail = (BureauReturnRequestDetail)uow.readObject(BureauReturnRequestDetail.class, expression1);
			        		if(bureauReturnRequestDetail!=null)
			        		{
			        			requestSDSDetails.add(bureauReturnRequestDetail.getBureauReturnConsignment().getBureauFilename());
			        		}
			        		else{
			        			requestSDSDetails.add("");
			        		}
						}
					}
					else
					{
						requestSDSDetails=null;
					}
			}
			
			// no batch files exist yet for the package..
		} catch (Exception e) {
			throw e;
		} finally {
			returnSession(session);
		}
		return requestSDSDetails;
	}



	/**
	 * Prints the file name, workflow state, last transition time and stub OID of a stub through
	 * its adaptor, or a null marker when the stub is null.
	 */
	private void showDelivery(WorkflowStub stub)
	{
		if(stub==null)
		{
			System.out.println("Stub: null");
		}
		else
		{
			SDSWorkflowOperationsAdapter wa = SDSWorkflowOperationsAdapter.makeAdaptor(stub);
			System.out.println("Filename: "+wa.getFilename());
			System.out.println("Workflow state: "+wa.getWorkflowState());
			System.out.println("Last txn time: "+wa.getLastStateTransitionTime());
			System.out.println("Stub OID: "+wa.getWorkflowStubOID());
		}
	}
	
	/**
	 * Prints the same four values as showDelivery, for a return workflow stub.
	 */
	private void showReturn(WorkflowStub stub)
	{
		if(stub==null)
		{
			System.out.println("Stub: null");
		}
		else
		{
			SDSWorkflowOperationsAdapter wa = SDSWorkflowOperationsAdapter.makeAdaptor(stub);
			System.out.println("Filename: "+wa.getFilename());
			System.out.println("Workflow state: "+wa.getWorkflowState());
			System.out.println("Last txn time: "+wa.getLastStateTransitionTime());
			System.out.println("Stub OID: "+wa.getWorkflowStubOID());
		}
	}
	
	
	
	
	/**
	 * Manual run. Scope and bureau come from the first two arguments, with built-in defaults, and
	 * the session manager comes from the sessionManager_sds bean. It prints each destination id in
	 * the scope and then the number of unbatched packages for the bureau, capped at 1000 by
	 * getDeliveryPackages.
	 */
	public static void main(String[] args)
	throws Exception
	{
		String scopeName = args.length > 0 ? args[0] : "PRHP";
		String bureauName = args.length > 1 ? args[1] : "PRHPCardIssuance";
		AffinaTOPLinkSessionManager sdsDB=(AffinaTOPLinkSessionManager)AppConfig.getBean("sessionManager_sds");
		OperationsMessenger sdsPRmsg = new OperationsMessenger("SDS.WORK.SDS.PR",null);
		SDSWorkflowOperations ops = new SDSWorkflowOperations("PIKA", sdsDB, sdsPRmsg);
		System.out.println("Testing SDSWorkflowOperations");
		
		System.out.println("Testing getAllBureaus");
		Timestamp start = new Timestamp(1,3,2004,0,0,0,0);
		Timestamp stop = new Timestamp(System.currentTimeMillis());
		Iterator bureaus = ops.getAllBureaus(scopeName).iterator();
		while(bureaus.hasNext())
		{
			System.out.println("bureaus ="+bureaus.next());
		}
		System.out.println("pending packages ="+ops.getDeliveryPackages(bureauName).size());
		
	}



	/**
	 * Returns the count left by the latest fetchDeliveryPackages call made with flag true, without
	 * querying the database.
	 */
	public int getPendingDPCount() {
		return this.pending_Dp_Cnt;
	}

	/**
	 * Builds a per-day count of bureau return requests from start through stop, keyed by the day
	 * in yyyy-MM-dd form.
	 */
	public HashMap getInputFileCountInPeriod(Timestamp start, Timestamp stop)
	throws Exception
{

	DatabaseSession session = takeSession();
	HashMap response= new HashMap();
	
	Vector brCount = null;
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	
	try
	{
			
		ExpressionBuilder builder = new ExpressionBuilder();
		ReadAllQuery brquery = new ReadAllQuery();
		
		Calendar from = Calendar.getInstance();
		Calendar to = Calendar.getInstance();
		from.setTime(start);
		to.setTime(stop);
		// The loop also runs when from equals to, so the day holding stop gets an entry. For
		// example, start and stop at midnight of consecutive days give two entries, and start
		// equal to stop gives one.
		while (from.before(to) || from.equals(to)) {
			Calendar tempCal = Calendar.getInstance();
			tempCal.setTime(from.getTime());
			// from moves one day ahead before the expression is built, so each query spans tempCal
			// to tempCal plus one day, and the map key is formatted from tempCal, the start of
			// that day.
			from.add(Calendar.DATE, 1);
			Expression requestTime = builder.get("m_requestTime").between(
					tempCal.getTime(), from.getTime());
			// One ReadAllQuery is reused each day with new criteria. Only m_bureauFileName is
			// read, because the rows are only counted.
			brquery.setReferenceClass(GenericBureauReturnRequest.class);
			brquery.setSelectionCriteria(requestTime);
			brquery.addPartialAttribute("m_bureauFileName");
			brquery.dontMaintainCache();
			brCount = (Vector) session.executeQuery(brquery);
			// Each day key maps to an Integer, which is the size of that day's result Vector.
			response.put(sdf.format(tempCal.getTime()), new Integer(brCount.size()));
		}
	
	return response;
	}
	catch (Exception e)
	{
		
			e.printStackTrace();
			throw new Exception(e.getMessage());
	}
	finally
	{
		returnSession(session);
	}

}

    /**
     * Cancels a delivery package that is still in state 0 and reports whether it did. An unknown
     * tracking id in the scope throws an Exception with the message OG1024. A package in any other
     * state returns false without changes.
     */
    public boolean cancelDeliveryPackage(String trackingId, Scope scope, String errorMessage, int errorCode) throws Exception
    {
        DatabaseSession session = takeSession();

        try
        {
            DeliveryPackage deliveryPackage = DeliveryPackageHelper.locate(session, trackingId, scope);
            if (deliveryPackage == null)
            { throw new Exception("OG1024"); }
            // The refresh reads the current row, so the state test does not rely on a cached copy.
            session.refreshObject(deliveryPackage);
            if (deliveryPackage.getState() != 0)
            {
                return false;
            }

            UnitOfWork uow = takeUnitOfWork();
            // The package is re-read and locked through a unit of work from takeUnitOfWork, and
            // cancel acts on that registered copy, so its changes are written when the unit of
            // work commits.
            deliveryPackage = (DeliveryPackage) uow.refreshAndLockObject(deliveryPackage, (short) 1);

            try
            {
                // cancel is called with false as its second argument, while rejectRequest passes
                // true. A failure in cancel or commit is traced and rolled back, and the method
                // then falls through to return false instead of throwing.
                deliveryPackage.cancel(uow, false, errorCode, errorMessage);
                commitUnitOfWork(uow);
                return true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Message.trace("Exception while Cancelling");
                rollbackUnitOfWork(uow);
            }

        }
        catch (Exception e)
        {
            Message.trace("Exception in cancelDeliveryPackage");
            e.printStackTrace();
            throw e;
        }
        finally
        {
            returnSession(session);
        }
        return false;
    }
    
    /**
     * Returns, for each day from start through stop keyed as yyyy-MM-dd, the Vector of delivery
     * batches built that day, each with only m_packagesInBatch read. Unlike
     * getInputFileCountInPeriod, the map values are the batches themselves rather than counts; the
     * day loop works the same way.
     */
    public HashMap getOutputFileCountInPeriod(Timestamp start, Timestamp stop) throws Exception {
        
        DatabaseSession session = takeSession();

        HashMap response = new HashMap();
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        try {

            ExpressionBuilder builder = new ExpressionBuilder();
            ReadAllQuery dpquery = new ReadAllQuery();

            Calendar from = Calendar.getInstance();
            Calendar to = Calendar.getInstance();
            from.setTime(start);
            to.setTime(stop);
            while (from.before(to) || from.equals(to)) {
                Calendar tempCal = Calendar.getInstance();
                tempCal.setTime(from.getTime());
                from.add(Calendar.DATE, 1);
                Expression typeTest1 = builder.get("m_dateBuilt").between(tempCal.getTime(), from.getTime());
                dpquery.setReferenceClass(BureauDeliveryBatch.class);
                dpquery.setSelectionCriteria(typeTest1);
                dpquery.addPartialAttribute("m_packagesInBatch");
                dpquery.dontMaintainCache();
                
                response.put(sdf.format(tempCal.getTime()), (Vector) session.executeQuery(dpquery));

            }

            
            return response;
        }

        catch (Exception e) {
            e.printStackTrace();
            throw new Exception(e.getMessage());
        } finally {
            returnSession(session);
        }

    }

	/**
	 * This method is for getting the bureau delivery batches built between start and stop date time,
	 * after the last output file OID shown on the previous page.
	 * 
	 * 
	 */	public Vector getAllDeliveryWorkflowsInPeriod(Timestamp start, Timestamp stop, String lastdisplayedoutputFileOID, int numberOfRequestToBeFetched) 		{
		DatabaseSession session = takeSession();

		try
		{
			ExpressionBuilder builder = new ExpressionBuilder();
			
			Expression timeTest = builder.get("m_dateBuilt").between(start, stop);

			// Paging by key works as in getSDSIncompleteInputFiles: batches with keys above the
			// last OID shown, in ascending key order, at most numberOfRequestToBeFetched per page.
			// A null OID starts from the first batch in the period.
			if(lastdisplayedoutputFileOID != null)
			{
				timeTest = timeTest.and(builder.get("m_primaryKey").greaterThan(new BigDecimal(lastdisplayedoutputFileOID)));
			}
			
			ReadAllQuery query = new ReadAllQuery();
			query.addAscendingOrdering("m_primaryKey");
			query.setSelectionCriteria(timeTest);
			query.setMaxRows(numberOfRequestToBeFetched);
			query.setReferenceClass(BureauDeliveryBatch.class);
			
			return (Vector)session.executeQuery(query);
		} finally
		{
			returnSession(session);
		}
	}
	
    /**
     * Counts the delivery packages of one bureau (exact destination id match) that were delivered
     * between start and stop and are in state 1. A ReportQuery with addCount lets the database do
     * the counting, so a single row carrying the number comes back. An empty result leaves the
     * count at 0.
     */
    public int getBureauRequestsCount(Timestamp start, Timestamp stop, String bureau) throws Exception {
        log.debug("getBureauRequestsCount()");
        DatabaseSession session = takeSession();
        Vector queryOutput = null;
        int size = 0;
        Integer waitingReqCount = new Integer(0);
        try {
            ExpressionBuilder builder = new ExpressionBuilder();
            Expression expression = builder.get("m_parent").get("m_destinationId").equal(bureau);
            expression = expression.and(builder.get("m_dateDelivered").between(start, stop));
            expression = expression.and(builder.get("m_state").equal(1));
            ReportQuery rQuery = new ReportQuery();
            rQuery.setReferenceClass(DeliveryPackage.class);
            rQuery.setSelectionCriteria(expression);
            rQuery.dontMaintainCache();
            rQuery.addCount();
            queryOutput = (Vector) session.executeQuery(rQuery);
            size = queryOutput.size();
            if (size > 0) {
                ReportQueryResult result = (ReportQueryResult) queryOutput.get(0);
                // The count value is read as a Number and narrowed with intValue.
                waitingReqCount = ((Number) result.getByIndex(0)).intValue();
                log.debug(" Requests Count at Bureau :" + bureau + " is " + waitingReqCount);
            }
            return waitingReqCount;
        }

        catch (Exception e) {
            e.printStackTrace();
            throw new Exception(e.getMessage());
        } finally {
            returnSession(session);
        }
    }
    
    /**
     * returns the Delivery Packages delivered between start and stop along with their Delivery batches
     * 
     * @param start
     * @param stop
     * @return
     */
    public HashMap getUnsuccessfulRequests(Timestamp start, Timestamp stop, String[] bureaus, String dpOID, int noOfRecords)
        throws Exception {
        DatabaseSession session = takeSession();
        HashMap response = new HashMap();
        Vector queryOutput = null;
        Vector bureauDeliveryRequests = null;
        String[] bachOIDs = null;
        BureauDeliveryBatch[] bureauDeliveryBatch = null;
        DeliveryPackage[] dps = null;
        HashMap batchIdAndServiceName = null;
        int size = 0;
        HashSet batchIds = new HashSet(10);

        try {

            ExpressionBuilder builder = new ExpressionBuilder();
            // A package matches when its parent destination id is one of bureaus, its delivery
            // time is between start and stop, and its state is 1. A non-null dpOID keeps only
            // larger keys, giving key-based paging with noOfRecords rows per page.
            Expression expression = builder.get("m_parent").get("m_destinationId").in(bureaus);
            expression = expression.and(builder.get("m_dateDelivered").between(start, stop));
            expression = expression.and(builder.get("m_state").equal(1));
            if (dpOID != null) {
                expression = expression.and(builder.get("m_primaryKey").greaterThan(new BigDecimal(dpOID)));
            }
            ReadAllQuery query = new ReadAllQuery();
            query.setReferenceClass(DeliveryPackage.class);
            query.setSelectionCriteria(expression);
            query.addAscendingOrdering("m_primaryKey");
            query.dontMaintainCache();
            query.setMaxRows(noOfRecords);
            queryOutput = (Vector) session.executeQuery(query);
            size = queryOutput.size();
            dps = new DeliveryPackage[size];
            dps = (DeliveryPackage[]) queryOutput.toArray(new DeliveryPackage[size]);
            // The page's batch ids are collected into a set, so each batch is read only once
            // however many of its packages are on the page.
            for (int i = 0; i < size; i++) {
                batchIds.add(dps[i].getBatchId());
            }
            // With no packages, the response stays an empty map. Otherwise it holds the batch id
            // to service name map, the batches, and the packages of the page under the three keys
            // below.
            if (size > 0) {
                expression = builder.get("m_batchId").in(batchIds.toArray());
                query = new ReadAllQuery();
                query.setReferenceClass(BureauDeliveryBatch.class);
                query.setSelectionCriteria(expression);
                query.dontMaintainCache();
                queryOutput = (Vector) session.executeQuery(query);
                size = queryOutput.size();
                bachOIDs = new String[size];
                bureauDeliveryBatch = new BureauDeliveryBatch[size];
                bureauDeliveryBatch = (BureauDeliveryBatch[]) queryOutput.toArray(new BureauDeliveryBatch[size]);
                batchIdAndServiceName = new HashMap(size);
                for (int i = 0; i < size; i++) {
                    bachOIDs[i] = bureauDeliveryBatch[i].getBatchId();
                    // The service name comes from the BureauDeliveryBatch workflow stub of each
                    // batch, found by the batch primary key, which costs one stub lookup per
                    // batch.
                    batchIdAndServiceName.put(
                            bachOIDs[i],
                            getWorkflowStubForWorkflow("BureauDeliveryBatch", bureauDeliveryBatch[i].getPrimaryKey())
                                    .getServiceName());
                }
                response.put("BureauDeliveryBatchServiceNameMapping", batchIdAndServiceName);
                response.put("BureauDeliveryBatch", bureauDeliveryBatch);
                response.put("DeliveryPackages", dps);
            }
            return response;
        }

        catch (Exception e) {
            e.printStackTrace();
            throw new Exception(e.getMessage());
        } finally {
            returnSession(session);
        }
    }

    /**
     * Public pass-through to the base class; cancelDeliveryPackage and rejectRequest use it to get
     * the unit of work they lock and commit.
     */
    @Override
    public UnitOfWork takeUnitOfWork()
    {
        return super.takeUnitOfWork();
    }
    
    /**
     * Public pass-through to the base commit, called after a successful cancel.
     */
    @Override
    public void commitUnitOfWork(UnitOfWork uow)
    {
        super.commitUnitOfWork(uow);
    }
    
    /**
     * Rejects a delivery package that is in state 1 by calling cancel with true as its second
     * argument. It returns false when the package is in another state, or when cancel or commit
     * fails, after rolling back in that case. Other failures are traced and rethrown.
     */
    public boolean rejectRequest(String trackingId, String scopeName, String errorMessage, int errorCode) throws Exception
    {
        DatabaseSession session = takeSession();
        try
        {
         
            Message.trace(" trackingId = " + trackingId + "     scopeName = " + scopeName);
            UnitOfWork uow = takeUnitOfWork();
            // The scope is resolved by name through the unit of work before the package is located
            // through the session.
            Scope scope = Scope.locate(uow, scopeName);
            DeliveryPackage deliveryPackage = DeliveryPackageHelper.locate(session,trackingId,scope);
            // Refreshing before the state test means the check sees the stored row rather than a
            // cached copy.
            session.refreshObject(deliveryPackage);
            if(deliveryPackage.getState()!=1)
            {
                return false;
            }
            
            deliveryPackage = (DeliveryPackage)uow.refreshAndLockObject(deliveryPackage, (short) 1);
        
            try
            {
                deliveryPackage.cancel(uow, true, errorCode, errorMessage);
                commitUnitOfWork(uow);
                return true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Message.trace("Exception while rejectrequest commitUnitOfWork");
                rollbackUnitOfWork(uow);
            }
                        
        }
        catch(Exception e)
        {
            Message.trace("Exception in cancelDeliveryPackage");
            throw e;
        }
        finally
        {
            returnSession(session);
        }
        return false;
    }	

    /**
     * Returns the ids of those packages in packageIds that are in state 1. A ReportQuery reads
     * only m_packageId instead of whole objects, and the first value of each result row is copied
     * into the returned array in the order the database returns the rows.
     */
    public Object[] getDeliveredRequests(Set packageIds) throws Exception
    {
    	DatabaseSession session = takeSession();
    	ReportQueryResult[] reportQueryResult = null;
    	try
    	{
    		ExpressionBuilder builder = new ExpressionBuilder();
    		ReportQuery reportQuery = new ReportQuery();
    		reportQuery.setReferenceClass(DeliveryPackage.class);
    		reportQuery.addAttribute("m_packageId");
    		reportQuery.addBatchReadAttribute("m_packageId");
    		reportQuery.dontMaintainCache();
    		reportQuery.setSelectionCriteria(builder.get("m_packageId").in(packageIds.toArray()).and(builder.get("m_state").equal(1)));
    		
    		Vector queryResult = (Vector)session.executeQuery(reportQuery);
    		reportQueryResult = (ReportQueryResult[]) queryResult.toArray(new ReportQueryResult[queryResult.size()]);
    		Object[] deliveredPackageIds = new Object[queryResult.size()];
    		
    		for(int i=0;i<reportQueryResult.length;i++)
				deliveredPackageIds[i] = reportQueryResult[i].getByIndex(0);
			return deliveredPackageIds;
    	}
    	catch(Exception e)
    	{
    		Message.trace("Exception while getDeliveredRequests :" + e.getMessage());
    		throw e;
    	}
    	finally
		{
			returnSession(session);
		}
    }
    
    
	/**
	 * Builds a four-entry display list: the file name, the fixed labels Bureau Return File and
	 * Rejected, and the message of the first ProviderError of the matching return request, or a
	 * fallback text when there is none.
	 */
	public List getBureauReturnFailedDetails(String bureauReturnFileName, String txnTime) throws Exception
	{
		List bureauReturnFailedDetails = new ArrayList(4);
		Vector queryOutput = null;
		DatabaseSession session = takeSession();
		try
		{
			bureauReturnFailedDetails.add(bureauReturnFileName);
			bureauReturnFailedDetails.add("Bureau Return File");
			bureauReturnFailedDetails.add("Rejected");
			
			ExpressionBuilder builder = new ExpressionBuilder();
			Expression expression = builder.get("m_bureauFileName").equal(bureauReturnFileName);
			if(txnTime!=null)
				expression = expression.and(builder.get("m_requestTime").equal(Timestamp.valueOf(txnTime)));
			ReadAllQuery query = new ReadAllQuery();
			query.setReferenceClass(GenericBureauReturnRequest.class);
			query.setSelectionCriteria(expression);
			queryOutput = (Vector) session.executeQuery(query);
			// The first matching request is used. When none matches, get(0) throws, and the
			// exception is traced and rethrown.
			GenericBureauReturnRequest genericBureauReturnRequest = (GenericBureauReturnRequest)queryOutput.get(0);
			
			builder = new ExpressionBuilder();
			expression = builder.get("m_genericBureauReturnRequest").equal(genericBureauReturnRequest);
			query = new ReadAllQuery();
			query.setReferenceClass(ProviderError.class);
			query.setSelectionCriteria(expression);
			queryOutput = (Vector) session.executeQuery(query);
			if(queryOutput.size()>0)
				bureauReturnFailedDetails.add(((ProviderError)queryOutput.get(0)).getMessage());
			else
				bureauReturnFailedDetails.add("Error message not available");
				
	
		}
		catch(Exception e)
		{
			Message.trace("Exception while getBureauReturnFailedDetails :" + e.getMessage());
			throw e;
		}
		finally
		{
			returnSession(session);
		}
		return bureauReturnFailedDetails;
	}
	
	/**
	 * Pages through the BureauReturnRequestDetail rows of the first return request that matches
	 * the file name and, when given, the request time. A request in state 5, or a file name with
	 * no request, ends in an empty Vector. nextOid holds the last key shown, and up to noofrec
	 * details with larger keys come back in key order.
	 */
	public Vector getBureauReturnDetails(String fileName, String txnTime, String nextOid, int noofrec) throws Exception
	{
		DatabaseSession session = takeSession();

		try
		{
			ExpressionBuilder builder = new ExpressionBuilder();
			Expression expression = builder.get("m_bureauFileName").equal(fileName);
			if(txnTime!=null)
				expression = expression.and(builder.get("m_requestTime").equal(Timestamp.valueOf(txnTime)));
				
				ReadAllQuery query = new ReadAllQuery();
				query.setReferenceClass(GenericBureauReturnRequest.class);
				query.setSelectionCriteria(expression);
				Vector queryOutput = (Vector) session.executeQuery(query);
				if(queryOutput.size()>0)
				{
					GenericBureauReturnRequest genericBureauReturnRequest = (GenericBureauReturnRequest)queryOutput.get(0);
					if(genericBureauReturnRequest.getState() != 5)
					{
						builder = new ExpressionBuilder();
						expression = builder.get("m_bureauReturnConsignment").equal(genericBureauReturnRequest);
						if(nextOid!=null)
							expression = expression.and(builder.get("m_primaryKey").greaterThan(new BigDecimal(nextOid)));
						query = new ReadAllQuery();
						query.setMaxRows(noofrec);
						query.addAscendingOrdering("m_primaryKey");
						query.setReferenceClass(BureauReturnRequestDetail.class);
						query.setSelectionCriteria(expression);
						return (Vector) session.executeQuery(query);
					}
				}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Message.trace("Exception while getBureauReturnDetails :" + e.getMessage());
			throw e;
		}
		finally
		{
			returnSession(session);
		}
		return new Vector(0);
	}
	
	/**
	 * Builds a flat label/value list of five pairs for one failed return detail: request type,
	 * tracking ref, consignment file name, the fixed state Rejected, and the first ProviderError
	 * message. The detail is chosen by primary key and package id. If no detail or no
	 * ProviderError matches, get(0) throws, and the exception is traced and rethrown.
	 */
	public ArrayList getFailedBureauReturnRequestDetail(String primaryKey, String package_id) throws Exception
	{
		DatabaseSession session = takeSession();
		ArrayList response= new ArrayList(10);
		
		try
		{
			ExpressionBuilder builder = new ExpressionBuilder();
			Expression expression = builder.get("m_primaryKey").equal(primaryKey);
			expression = expression.and(builder.get("m_packageId").equal(package_id));
			ReadAllQuery query=new ReadAllQuery();
	    	query.setReferenceClass(BureauReturnRequestDetail.class);
			query.setSelectionCriteria(expression);			
			Vector queryOutput = (Vector) session.executeQuery(query);
			BureauReturnRequestDetail bureauReturnRequestDetail = (BureauReturnRequestDetail)queryOutput.get(0);
			
			builder = new ExpressionBuilder();
			expression = builder.get("m_bureauReturnRequestDetail").equal(bureauReturnRequestDetail);
			query = new ReadAllQuery();
			query.setReferenceClass(ProviderError.class);			
			query.setSelectionCriteria(expression);			
			queryOutput = (Vector) session.executeQuery(query);
			ProviderError providerError = (ProviderError)queryOutput.get(0);
			response.add("Request.Type");
			response.add("Delivery Package Result");
			response.add("Tracking.Ref");
			response.add(package_id);
			response.add("Consignment.FileName");
			response.add(bureauReturnRequestDetail.getBureauReturnConsignment().getBureauFilename());
			response.add("Request.State");
			response.add("Rejected");
			response.add("Rejection.Message");
			response.add(providerError.getMessage());
		}
		catch(Exception e)
		{
			Message.trace("Exception while getFailedBureauReturnRequestDetail :" + e.getMessage());
			throw e;
		}
		finally
		{
			returnSession(session);
		}
		return response;
	}

	/**
	 * 
	 * returns all files that have failed records or are in state 5
	 * with a request time between start and stop
	 * @param start
	 * @param stop
	 * @return
	 * @throws Exception
	 */
	public Vector getFilesWithParkedSuspendedRejectedRequests(Timestamp start, Timestamp stop)throws Exception
	{
	    DatabaseSession session = takeSession();

	    try
	    {
	        ExpressionBuilder builder = new ExpressionBuilder();
	        Expression expression = builder.get("m_requestTime").between(start,stop);
	        // A request qualifies when at least one record failed or its state is 5. The or is
	        // nested inside the and, so both branches are limited to the request-time period.
	        expression = expression.and(builder.get("m_recordsFailed").greaterThan(0).or(builder.get("m_state").equal(5)));
	        ReadAllQuery query = new ReadAllQuery();
	        // Only the four fields a listing shows are read into each partial object, and
	        // dontMaintainCache keeps these objects out of the cache.
	        query.addPartialAttribute("m_requestTime");
	        query.addPartialAttribute("m_bureauFileName");
	        query.addPartialAttribute("m_recordsFailed");
	        query.addPartialAttribute("m_recordsProcessed");
	        query.dontMaintainCache();
	        query.setReferenceClass(GenericBureauReturnRequest.class);
	        query.setSelectionCriteria(expression);
	        return (Vector) session.executeQuery(query);
	    }
	    catch(Exception e)
	    {
	        throw e;
	    }
	    finally
	    {
	        returnSession(session);
	    }
	}

	/**
	 * True when a return request with this file name is in state 5, whatever time it was received;
	 * the overload below narrows the match to one request time.
	 */
	public boolean hasTerminalError(String inputFileName) throws Exception
	{
		DatabaseSession session = takeSession();
		try
		{
			ExpressionBuilder builder = new ExpressionBuilder();
			Expression expression = builder.get("m_state").equal(5);
			expression = expression.and(builder.get("m_bureauFileName").equal(inputFileName));
			Object gbr = session.readObject(GenericBureauReturnRequest.class, expression);
			if(gbr==null)
				return false;
			else
			return true;
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			returnSession(session);
		}
	}


	/**
	 * Like the one-argument version but also requires the request time to equal txnTime. txnTime
	 * must be a non-null timestamp in JDBC escape form, parsed without trimming.
	 */
	public boolean hasTerminalError(String inputFileName, String txnTime) throws Exception
	{
		DatabaseSession session = takeSession();
		try
		{
			ExpressionBuilder builder = new ExpressionBuilder();
			Expression expression = builder.get("m_state").equal(5);
			expression = expression.and(builder.get("m_bureauFileName").equal(inputFileName));
			expression = expression.and(builder.get("m_requestTime").equal(Timestamp.valueOf(txnTime)));
			Object gbr = session.readObject(GenericBureauReturnRequest.class, expression);
			if(gbr==null)
				return false;
			else
			return true;
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			returnSession(session);
		}
	}	

	/**
	 * True when a package with this tracking id, matched ignoring case, is in state 1 and belongs
	 * to at least one delivery batch in state 12. It runs two queries through the private helpers
	 * below, each with its own session. A failure is logged through Message.error and rethrown.
	 */
	public boolean getStateOfRequest(String strTrackingId) throws Exception
	{
		boolean requestDeliveredToBureau = false;
		try
		{
		   Vector queryoutput = getDeliveredRequest(strTrackingId);
		   int size = queryoutput.size();
		   if (size > 0)
		   {
			   HashSet batchIds = new HashSet(size);
			   DeliveryPackage[] dp = new DeliveryPackage[size];
			   dp=(DeliveryPackage[])queryoutput.toArray(new DeliveryPackage[size]);
			   for(int i=0;i<size;i++)
			   {
				   batchIds.add(dp[i].getBatchId());
			   }
				Vector vResult = getBureauDeliveryBatchState(batchIds);
				if (vResult.size() > 0) {
					requestDeliveredToBureau = true;
				}
						   
		   }
	   }
	   catch(Exception e)
		{
			Message.error("Exception in SDS getRequest state :" + e.getMessage());
			throw e;
		}
		return requestDeliveredToBureau;
	}
	
	/**
	 * Reads every package whose id matches ignoring case and whose state is 1. Unlike most queries
	 * here, the objects go through the session cache.
	 */
	private Vector getDeliveredRequest(String strTrackingId) throws Exception
	{
		DatabaseSession session = takeSession();
		
		try
		{
			ReadAllQuery query = new ReadAllQuery();
			query.setReferenceClass(DeliveryPackage.class);
			ExpressionBuilder builder = new ExpressionBuilder();
			Expression expression=builder.get("m_packageId").equalsIgnoreCase(strTrackingId);
			Expression expression2=builder.get("m_state").equal(1); 
			query.setSelectionCriteria(expression.and(expression2)); 
			return (Vector) session.executeQuery(query);
		}
		catch(Exception e)
		{
			Message.error("Exception in getting DeliveredRequest " + e.getMessage());
			throw e;
		}
		finally
		{
			returnSession(session);
		}
		
	}
	
	
	/**
	 * Reads the batches whose batch id is in the set and whose state is 12; getStateOfRequest only
	 * tests whether any come back.
	 */
	private Vector getBureauDeliveryBatchState(Set batchIds) throws Exception
	{
		DatabaseSession session = takeSession();
		try
		{
			
			ExpressionBuilder builder = new ExpressionBuilder();
			Expression expression=builder.get("m_batchId").in(batchIds.toArray());
			Expression expression2=builder.get("m_state").equal(12);
			ReadAllQuery query = new ReadAllQuery();
			query.setReferenceClass(BureauDeliveryBatch.class);
			query.setSelectionCriteria(expression.and(expression2)); 
			query.dontMaintainCache();
			return (Vector) session.executeQuery(query);
		}
		catch(Exception e)
		{
			Message.error("Exception in getBureauDeliveryBatch " + e.getMessage());
			throw e;
		}
		finally
		{
			returnSession(session);
		}
	}
	
	

/**
 * Pages through the delivery packages of the given bureaus produced between start and stop, in any
 * state, then reads their batches. The paging, the response keys and the batch id to service name
 * map work as in getUnsuccessfulRequests, which filters on delivery time and state 1 instead.
 */
public HashMap getAllRequests(Timestamp start, Timestamp stop,String[] bureaus,String dpOID,int noOfRows)
throws Exception
{
	DatabaseSession session = takeSession();
	HashMap response= new HashMap();
	Vector queryOutput = null;
	Vector bureauDeliveryRequests = null;
	String[] bachOIDs=null;
	BureauDeliveryBatch[] bureauDeliveryBatch=null;
	DeliveryPackage[] dps = null;
	HashMap batchIdAndServiceName=null;
	int size = 0;
	HashSet batchIds = new HashSet();

	try
	{
		// bureaus must hold at least one entry, since its first element is read for this trace
		// line.
		log.trace("start: " + start.toString() + "; stop: " + stop.toString() + "; bureaus: " + bureaus[0] + "; dpOID: " + dpOID);
		ExpressionBuilder builder = new ExpressionBuilder();
		Expression expression = builder.get("m_parent").get("m_destinationId").in(bureaus);
		expression = expression.and(builder.get("m_dateProduced").between(start,stop));
		
		if(dpOID!=null)
			expression = expression.and(builder.get("m_primaryKey").greaterThan(new BigDecimal(dpOID)));
	
		ReadAllQuery query = new ReadAllQuery();
		query.setReferenceClass(DeliveryPackage.class);
		query.setSelectionCriteria(expression);
		query.addAscendingOrdering("m_primaryKey");
		query.dontMaintainCache();
		query.setMaxRows(noOfRows);
		
		queryOutput = (Vector)session.executeQuery(query);
		size = queryOutput.size();
		dps = new DeliveryPackage[size];
		dps = (DeliveryPackage[]) queryOutput.toArray(new DeliveryPackage[size]);
		log.trace("SDSWorkflowOperations.getAllRequests() number of requests or delivery package size: " + size);
		for(int i=0;i<size;i++)
		{
			batchIds.add(dps[i].getBatchId());
			log.trace("DP batch ID: " + dps[i].getBatchId());
		}
		if(size>0)
		{
			expression=builder.get("m_batchId").in(batchIds.toArray());
			
			query = new ReadAllQuery();
			query.setReferenceClass(BureauDeliveryBatch.class);
			query.setSelectionCriteria(expression);
			query.dontMaintainCache();
			queryOutput = (Vector)session.executeQuery(query);
			size = queryOutput.size();
			bachOIDs = new String[size];
			bureauDeliveryBatch =  new BureauDeliveryBatch[size];
			bureauDeliveryBatch = (BureauDeliveryBatch[])queryOutput.toArray(new BureauDeliveryBatch[size]);
			batchIdAndServiceName = new HashMap(size);
			for(int i=0; i<size; i++)
			{
				bachOIDs[i]=bureauDeliveryBatch[i].getBatchId();
				batchIdAndServiceName.put(bachOIDs[i],this.getWorkflowStubForWorkflow("BureauDeliveryBatch", bureauDeliveryBatch[i].getPrimaryKey()).getServiceName());
			}
			response.put("BureauDeliveryBatchServiceNameMapping", batchIdAndServiceName);
			response.put("BureauDeliveryBatch", bureauDeliveryBatch);
			response.put("DeliveryPackages", dps);
		}
		log.trace("Response.size(): " + response.size());
		return response;
	}
	catch (Exception e)
	{
		e.printStackTrace();
		throw new Exception(e.getMessage());
	}
	finally
	{
		returnSession(session);
	}
}

	/**
	 * This method is for getting all active delivery requests from the WORKFLOW_STUBS table.
	 * 
	 * 
	 * The return object contains a LinkedList of LinkedHashMap that contains a ordered set of key-value pairs.
	 * 
	 * String[] fieldNames = {"OID", "SCOPE_NAME", "AREA_NAME", "DESTINATION_ID", "PARKED", "SUSPENDED", "STATE", "SERVICE_NAME"};
	 * 
	 * 
	 */	public LinkedList<LinkedHashMap<String,String>> getAllActiveDelivery() throws Exception
	{
		log.trace("Action: getAllActiveDelivery()....");
		DatabaseSession session = takeSession();

		LinkedList<LinkedHashMap<String,String>> results = new LinkedList<LinkedHashMap<String,String>>();

		// The order of fieldNames sets both which columns are copied and the key order of each
		// LinkedHashMap, so a new column has to be added both to the select list and here.
		String[] fieldNames = {"OID", "SCOPE_NAME", "AREA_NAME", "DESTINATION_ID", "PARKED", "SUSPENDED", "STATE", "SERVICE_NAME"};

		// Native SQL that joins each workflow stub of type GenericBureauDeliveryRequest to its
		// request, destination, area and scope, leaving out requests in state 7 or 8. It bypasses
		// the object mappings, so any table or column rename must be repeated in this string.
		String theSql = "select w.oid, s.name as scope_name, a.name as area_name, d.destination_id, w.parked, w.suspended, g.state, w.service_name as service_name from WORKFLOW_STUBS w, AREAS a, SCOPES s, COMMON_DESTINATIONS d, BUREAU_DELIVERY_REQUESTS g where g.state not in (7, 8) and g.bureau_destinations_oid = d.oid and d.area_oid = a.oid and a.scope_oid = s.oid and w.workflow_oid = g.oid and w.workflow_type = 'GenericBureauDeliveryRequest'";
		
		try{
			Vector<DatabaseRecord> sqlres = (Vector<DatabaseRecord>) session.executeSQL(theSql);
			Iterator<DatabaseRecord> iter = sqlres.iterator();
			while(iter.hasNext()){
				LinkedHashMap<String, String> record = new LinkedHashMap<String, String>();
				DatabaseRecord drec = iter.next();
				for(String theField: fieldNames){
					// Each value is looked up by the upper-case name from fieldNames and stored as
					// its toString text, so numeric columns such as OID and STATE reach the caller
					// as strings.
					Object theFieldValue = drec.getValues(theField);
					record.put(theField, theFieldValue.toString());
				}
				results.add(record);
			}
		}
		catch (Exception e)
		{
			Message.trace("Exception while getAllActiveDelivery :" + e.getMessage());
			throw e;
		}
		finally
		{
			returnSession(session);
		}
		return results;
	}
}
