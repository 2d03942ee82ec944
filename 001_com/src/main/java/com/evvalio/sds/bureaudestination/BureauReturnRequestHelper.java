package com.evvalio.sds.bureaudestination;

import com.evvalio.sds.databaseproject.QueryHelper;
import com.evvalio.sds.exception.DuplicateDBObjectException;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowServices;
import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.standardinfrastructure.workflow.Workflow;
import com.evvalio.standardinfrastructure.workflow.WorkflowException;
import com.evvalio.standardinfrastructure.workflow.WorkflowFinder;

import java.math.BigDecimal;
import java.util.Vector;

import org.eclipse.persistence.expressions.Expression;
import org.eclipse.persistence.expressions.ExpressionBuilder;
import org.eclipse.persistence.queries.ReadAllQuery;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * BureauReturnRequestHelper locates BureauReturnRequest workflows.
 */
public class BureauReturnRequestHelper implements WorkflowFinder
{
	/**
	 * Locate a BureauReturnRequest that matches the OID supplied.
	 * 
	 * @param uow Unit of work.
	 * @param oid OID of the BureauReturnRequest to find.
	 * 
	 * @return The BureauReturnRequest or null if it cannot be found.
	 */
	public static BureauReturnRequest locate(UnitOfWork uow, BigDecimal oid)
		throws DuplicateDBObjectException
	{
		final String title = "BureauReturnRequestHelper.locate(oid): ";
		BureauReturnRequest request = null;

		ExpressionBuilder builder = new ExpressionBuilder();
		// A null oid throws NullPointerException here. Matching uses the long value, so any
		// fractional part of oid is dropped.
		Expression queryExp = builder.get("requestId").equal(oid.longValue());

		Vector requests = uow.readAllObjects(BureauReturnRequest.class, queryExp);

		// More than one match is reported as an error rather than resolved by picking one.
		if (requests.size() > 1)
		{
			String message = "Found multiple BureauReturnRequests with OID=" + oid;
			throw new DuplicateDBObjectException(message);
		}
		
		if (requests.isEmpty())
		{
			request = null;
		}
		else
		{
			request = (BureauReturnRequest) requests.elementAt(0);
		}

		return request;
	}

	/**
	 * Locate all BureauReturnRequests that are pending or otherwise processing.
	 * <p>
	 * Completed and cancelled BureauReturnRequests are not included in the set.
	 * <p>
	 * 
	 * @param uow UnitOfWork
	 * 
	 * @return Vector of BureauReturnRequest objects.
	 */
	public static Vector locateAll(UnitOfWork uow)
	{
		Message.trace("BureauReturnRequestHelper:locateAll()");
		
		// construct our query
		ExpressionBuilder builder = new ExpressionBuilder();
		Expression notCompleteExp = 
			builder.get("state").notEqual(BureauReturnRequestState.COMPLETE);
		Expression notCancelledExp = 
			builder.get("state").notEqual(BureauReturnRequestState.CANCELLED);
		
		// Pending means every state except COMPLETE and CANCELLED, so any other state value is
		// included.
		Expression queryExp = notCompleteExp.and(notCancelledExp);

		ReadAllQuery query = new ReadAllQuery(BureauReturnRequest.class, queryExp);
		// Oldest requests come first, and findPendingWorkflows keeps this order.
		query.addAscendingOrdering("timeRequested");
		QueryHelper.setCacheOptionsOnQuery(query);
		return (Vector) uow.executeQuery(query);
	}

	/**
	 * Locate a BureauReturnRequest with the OID provided.
	 * @param key The OID of the BureauReturnRequest to search on.
	 * 
	 * @return The BureauReturnRequest.  Null if 
	 * no such BureauReturnRequest can be found.
	 * @see com.evvalio.standardinfrastructure.workflow.WorkflowFinder#findInstance(String)
	 */
	public Workflow findInstance(String key) throws WorkflowException
	{
		UnitOfWork uow = WorkflowServices.getUnitOfWork();
		// The key must parse as a decimal number; otherwise an unchecked NumberFormatException
		// escapes instead of a WorkflowException.
		BigDecimal bd = new BigDecimal(key);
		
		Workflow wf = null;
		
		// A duplicate OID is only logged, and null is returned, the same as when nothing is found.
		try
		{
			wf = locate(uow, bd);
		}
		catch (DuplicateDBObjectException ddboe)
		{
			// We should NEVER get here!
			// You should never try and pass duplicate objects.
			Message.error("DuplicateDBObjectException in \"BureauReturnRequestHelper.moveToNextState\" : "+ddboe);
		}
		
		return wf;
	}

	/**
	 * Locate all of the in-flight BureauReturnRequests.  
	 * @return BureauReturnRequests
	 * 
	 * @see com.evvalio.standardinfrastructure.workflow.WorkflowFinder#findPendingWorkflows()
	 */
	public Workflow[] findPendingWorkflows() throws WorkflowException
	{
		UnitOfWork uow = WorkflowServices.getUnitOfWork();
		Vector v = locateAll(uow);
		Workflow []wf = new Workflow[v.size()];
		
		for (int i=0; i<v.size(); i++)
		{
			wf[i] = (Workflow)v.get(i);
		}
		
		return wf;
	}

}
