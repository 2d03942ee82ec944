package com.evvalio.sds.bureaudestination;

import com.evvalio.sds.bureaudestination.exception.InvalidBureauIdException;
import com.evvalio.sds.bureaudestination.exception.MultipleBureauIdException;
import com.evvalio.sds.databaseproject.QueryHelper;
import com.evvalio.sds.destination.DestinationManager;
import com.evvalio.sds.exception.DuplicateDBObjectException;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowServices;
import com.evvalio.standardinfrastructure.multiissuer.Scope;
import com.evvalio.standardinfrastructure.multiissuer.ScopeNotFoundException;
import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.standardinfrastructure.workflow.Workflow;
import com.evvalio.standardinfrastructure.workflow.WorkflowException;
import com.evvalio.standardinfrastructure.workflow.WorkflowFinder;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.persistence.expressions.Expression;
import org.eclipse.persistence.expressions.ExpressionBuilder;
import org.eclipse.persistence.queries.ReadAllQuery;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
* This class provides helper functions for a Bureau Delivery Request
*/

public class BureauDeliveryRequestHelper implements WorkflowFinder 
{
  
  // Class Methods 
  // =================================================================================
  
  /**
   * Locate a BureauDeliveryRequest object from the database.
   * @param uow The unit of work for the database
   * @param oid The object id of the bureau delivery request to find
   * @return BureauDeliveryRequest, or null if none is found
   * @throws DuplicateDBObjectException - on DATABASE INTEGRITY ERROR when > 1 are found
   */
    
  public static BureauDeliveryRequest locate(UnitOfWork uow, BigDecimal oid)
    throws DuplicateDBObjectException
  {
    String title = "BureauDeliveryRequestHelper.locate(oid): ";
    BureauDeliveryRequest request = null;
    
    ExpressionBuilder builder = new ExpressionBuilder();
    // oid must not be null. The match uses its long value, so any fraction is dropped: an oid of
    // 12.9 is looked up as requestId 12.
    Expression queryExp = builder.get("requestId").equal(oid.longValue());
    
    @SuppressWarnings("unchecked")
    Vector<BureauDeliveryRequest> requests = uow.readAllObjects(BureauDeliveryRequest.class, queryExp);
    // More than one row for one id is treated as a database integrity error rather than picking
    // one of them.
    if (requests.size() > 1)
    {
      String message = "Found multiple BureauDeliveryRequests with OID=" + oid;
      throw new DuplicateDBObjectException(message);
    }
    else if (requests.isEmpty())
    {
      // No match gives null rather than an exception, so every caller must check for null.
      request = null;
    }
    else
    {
      request = requests.elementAt(0);
    } 
    
    return request;
   
  }
  
  /**
  * Locate the set of incomplete BureauDeliveryRequests relating to the specified Bulk Delivery Destination.
  * @param uow The unit of work for the database query to be used
  * @param scope The scope of the bureau to use
  * @param bureauDestinationId The destination id of the bureau to use
  * @return Vector of objects (could be empty but will never be null)  
  */
  public static Vector locateAll(UnitOfWork uow, String scope, String bureauDestinationId)
  {
    String title = "BureauDeliveryRequestHelper:locateAll(): ";
    Message.trace(title + "Scope = " + scope + ", Bureau id = " + bureauDestinationId);
    
    ExpressionBuilder builder = new ExpressionBuilder();
    
    // Create search expression for destination id on the bureau destination by using "get via the object"
    //
    BureauDestination bureauDestination = null;
    try 
    {
      // An unknown bureau and a duplicated bureau id are both swallowed here, leaving
      // bureauDestination null, so both give the empty result below. BureauDestination.locate has
      // already logged the cause.
      bureauDestination = BureauDestination.locate(uow, scope,  bureauDestinationId);
    } 
    catch(InvalidBureauIdException ibid)
    {
      
    } 
    catch(MultipleBureauIdException ibid)
    {
      
    }
    
    // If there is no such bureau, there is no point looking for deliveries for it
    //
    if (bureauDestination == null)
    {
      return new Vector();
    }
   
    
    // Matches requests whose bureau is this very object, so the bureau must be located first.
    Expression exp = builder.get("m_bureauDestination").equal(bureauDestination);
    
    // The scope is matched through the bureau's area. With a null scope no scope filter is added
    // and only a trace warning is written.
    if (scope != null) 
    {
    // Create a scope expression on scope of destination by using an "and"
    // This is to ensure we only get bureau destinations in the specified scope
    //
      Scope scopeObj = null;
      try
      {
        scopeObj = Scope.locate(uow, scope);
      } 
      catch(ScopeNotFoundException snfe)
      {
        
      }
      
      // An unknown scope name gives an empty Vector, not an exception, which matches the
      // never-null contract above.
      if (scopeObj == null)
      {
        return new Vector();
      }

      Expression scopeExp = builder.get("m_bureauDestination").get("m_area").get("scope").equal(scopeObj);
      exp = exp.and(scopeExp);
    }
    else
    {
      Message.trace(title + "WARNING - No SCOPE Specified - Destination may not be unique");
    }
   
    // Create the expressions used to exclude any completed or cancelled requests.
    //
    Expression notCompleteExp = builder.get("state").notEqual(BureauDeliveryRequestState.COMPLETE);
    Expression notCancelledExp = builder.get("state").notEqual(BureauDeliveryRequestState.CANCELLED);
    
    
    // Only COMPLETE and CANCELLED are excluded. CANCELLING and every other state still count as
    // incomplete and are returned.
    Expression queryExp = exp.and(notCompleteExp.and(notCancelledExp));

    
    ReadAllQuery query = new ReadAllQuery(BureauDeliveryRequest.class, queryExp);
    // Oldest requests come first, so callers see them in request order.
    query.addAscendingOrdering("timeRequested");
    // Cache behaviour for this query is set by QueryHelper, not here.
    QueryHelper.setCacheOptionsOnQuery(query);
    
    @SuppressWarnings("unchecked")
    Vector requests = (Vector) uow.executeQuery(query);
    return requests;
  }

  
  // Implementation  
  // ================================================================================= 
  
  /*
   * Non-static method needed to allow implementation of interface WorkflowFinder
   * @param key - for lookup
   * @return Workflow for this key
   * @throws WorkflowException
   */
  public Workflow findInstance(String key) throws WorkflowException
  {
    UnitOfWork uow = WorkflowServices.getUnitOfWork();
    // key must be a decimal number string. new BigDecimal throws NumberFormatException for any
    // other text and NullPointerException for null.
    BigDecimal bd = new BigDecimal(key);
    Workflow wf = null;
    try
    {
      // A duplicate id is logged and null is returned, so the caller sees the same result as not
      // found.
      wf = BureauDeliveryRequestHelper.locate(uow, bd);
    }
    catch (DuplicateDBObjectException ddboe)
    {
      Message.error("DuplicateDBObjectException in \"BureauDeliveryRequestHelper.moveToNextState\" : " + ddboe);
    }
    return wf;
  }

  // Support for implementation of WorkflowFinder interface
  private Workflow[] addWorkflows(Workflow[] wf1, Workflow[] wf2) 
  {
        // Builds a new array and copies wf1 and then wf2 into it. i carries on from wf1.length:
        // with lengths 2 and 3 the result has 5 entries and wf2[0] lands at index 2.
        Workflow[] newWf = new Workflow[wf1.length + wf2.length];
        int i;
        
        for(i = 0; i < wf1.length; i++) {
                 newWf[i] = wf1[i];  
        }
        
        for(int j =0; j< wf2.length; j++) {
            newWf[i++] = wf2[j];
        }
        
        return newWf;
    }

    
    /* This method iterates through all the bureau destinations that currently exist (if any).
     * For each of the destinations it then retrieves any and all the pending bureau delivery
     * requests for the bureau. All of these workflows are returned in an array.
     * */
    public Workflow[] findPendingWorkflows() throws WorkflowException {
        UnitOfWork uow = WorkflowServices.getUnitOfWork();
        Vector bureaux = DestinationManager.getAllBureauDestinations(uow);
        // The result is never null: with no bureaux an empty array is returned.
        Workflow[] allWorkflows = new Workflow[0]; // Initialise to zero length in case bureaux is null
        
        if (bureaux != null) 
        {   
          Iterator iter = bureaux.iterator();
        
          Workflow[] wf = null;
          while (iter.hasNext()) 
          {  
            BureauDestination bureau = (BureauDestination) iter.next();
            // Each bureau is searched with its own scope name and id, so getScope() must not
            // return null. locateAll looks the bureau up again and skips it if that lookup fails.
            Vector deliveryRequests =  BureauDeliveryRequestHelper.locateAll(uow, bureau.getScope().getName(), bureau.getDestinationId());
            wf = new Workflow[deliveryRequests.size()];
            for (int i = 0; i < deliveryRequests.size(); i++) 
            {  
              wf[i] = (Workflow) deliveryRequests.get(i);
            }
            // The array is regrown once per bureau. Results follow the order of the bureaux, and
            // within each bureau the oldest request comes first.
            allWorkflows = addWorkflows(allWorkflows, wf);
          }
        } 
        else 
        {
          Message.trace("No bureaux destinations exist.");
        }
        return allWorkflows;
    }
  
}
