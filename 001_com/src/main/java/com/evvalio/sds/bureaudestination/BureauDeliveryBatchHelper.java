package com.evvalio.sds.bureaudestination;

import com.evvalio.sds.databaseproject.QueryHelper;
import com.evvalio.sds.exception.DuplicateDBObjectException;
import com.evvalio.sds.exception.InvalidArgumentException;
import com.evvalio.standardinfrastructure.database.CursoredStreamIterator;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowData;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowServices;
import com.evvalio.standardinfrastructure.workflow.Workflow;
import com.evvalio.standardinfrastructure.workflow.WorkflowException;

import java.math.BigDecimal;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.eclipse.persistence.expressions.Expression;
import org.eclipse.persistence.expressions.ExpressionBuilder;
import org.eclipse.persistence.queries.CursoredStream;
import org.eclipse.persistence.queries.ReadAllQuery;
import org.eclipse.persistence.sessions.Session;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
* This class provides helper functions for a Bureau Delivery Batch
*/

public class BureauDeliveryBatchHelper
{
  // Class Variables 
  // ================================================================================= 
  private static final Logger logger = Logger.getLogger(BureauDeliveryBatchHelper.class);
  

  // Class Methods 
  // =================================================================================
  
  
  
  /**
  * Create a new batch for the specified request
  * 
  *     @param request - the request that requires a new batch
  *     @param maxPackagesPerBatch - maximum number of packages for the new batch
  * @param uow - the unit of work
 * @throws InvalidArgumentException 
  */
public static BureauDeliveryBatch create(BureauDeliveryRequest request, int maxPackagesPerBatch, UnitOfWork uow)
     throws InvalidArgumentException
  {
    logger.trace("create(): RequestOID=" + request.getOID());
    
    BureauDeliveryBatch batch = null;
    batch = new BureauDeliveryBatch(request, maxPackagesPerBatch);
    batch = (BureauDeliveryBatch) uow.registerNewObject(batch);
    
    return batch;
  }
  
  
  
  /**
  * Locate a BureauDeliveryBatch object from the database by searching for the specified OID
  * 
  * There should only ever be one object.
  * 
  *     @param oid The oid of the BureauDeliveryBatch to be retrieved
  *     @param uow The unit of work for the database transaction
  *     @return BureauDeliveryBatch object
  *     @throws DuplicateDBObjectException
  */
  public static BureauDeliveryBatch locate(UnitOfWork uow, BigDecimal oid) 
    throws DuplicateDBObjectException
  {
    BureauDeliveryBatch batch = null;
    
    // Create the search expression to use on the table
    //
    ExpressionBuilder builder = new ExpressionBuilder();
    Expression queryExp = builder.get("m_primaryKey").equal(oid.longValue());
     
    
    // There should only be one object as the oid is the primary key, but just for safety
    // we will check for duplicates anyway
    // 
    Vector batches = uow.readAllObjects(BureauDeliveryBatch.class, queryExp);
         
    if (batches.size() > 1) 
    {
      String message = "Found multiple BureauDeliveryBatches with OID= " + oid;
      logger.error(message);
      throw new DuplicateDBObjectException(message);
    } 
    else if (batches.isEmpty()) 
    {
      batch = null;
    }
    else
    {
      batch = (BureauDeliveryBatch) batches.elementAt(0);
    }
    
    return batch;
  }
  
  
  
  /**
   * Find all batches for this request
   * 
   * @param uow The unit of work for the database transaction
   * @param request The request whose batches are to be found
   * @return Iterator over the batches, or null if no request is given
   */ 
  
  public static CursoredStreamIterator locateAll(UnitOfWork uow, BureauDeliveryRequest request)
  {
    logger.trace("locateAll(for request): request=" + ((request != null) ? request.getOID().toString() : null));
    
    if (request == null)
    {
      logger.error("Request is NULL, can't locate associated batches.");
      return null;
    }
    
    // Set up the expression and ReadAllQuery for the search
    //
    ExpressionBuilder builder = new ExpressionBuilder();
    Expression exp = builder.get("m_deliveryRequestOID").equal(request.getOID().longValue());

    ReadAllQuery query = new ReadAllQuery(BureauDeliveryBatch.class, exp);
    query.useCursoredStream();
    QueryHelper.setCacheOptionsOnQuery(query);
    
    return new CursoredStreamIterator((CursoredStream) uow.executeQuery(query));
  }
  
  
    
  /**
  * Locate all BureauDeliveryBatch Objects that are not populating, complete or cancelled
  * @param session The session for the database query
  * @return Vector
  */
  public static Vector locateAllOutstanding(Session session)
  {
    logger.trace("Enter locateAllOutstanding()");
    Vector batches = null;
    
    // Create the search expression
    //  
    ExpressionBuilder builder = new ExpressionBuilder();
    Expression notPopulatingExp = builder.get("m_state").notEqual(BureauDeliveryBatchState.POPULATING);
    Expression notCompleteExp = builder.get("m_state").notEqual(BureauDeliveryBatchState.COMPLETE);
    Expression notCancelledExp = builder.get("m_state").notEqual(BureauDeliveryBatchState.CANCELLED);
    Expression queryExp = notPopulatingExp.and(notCompleteExp.and(notCancelledExp));
  
    
    ReadAllQuery query = new ReadAllQuery(BureauDeliveryBatch.class, queryExp);
    QueryHelper.setCacheOptionsOnQuery(query);
    
    // Execute the read all query
    //
    
    batches = (Vector) session.executeQuery(query);
    return batches;
  }
  
  
  /**
   * Create an array of any outstanding workflows of this type that are in the database,
   * so that they can be resumed.
   */
  
  public Workflow[] findPendingWorkflows() throws WorkflowException 
  {
    UnitOfWork uow = WorkflowServices.getUnitOfWork();
    Vector v = locateAllOutstanding(uow);
      
    Workflow[] wf = new Workflow[v.size()];
      
    for(int i = 0; i < v.size(); i++) 
    {
      wf[i] = (Workflow)v.get(i);
    }  

    return wf;
  }
  
  
  
  /**
   * This method is called when all packages have been assigned to the batch. At this point, the batch is transitioned out of
   * POPULATING state and pushed to the workflow engine.
   * 
   * @param batch The batch object to pass into workflow, or delete if no packages have been allocated to it
   * @param uow unit of work for the current database transaction
   * @param workflowEngine The workflow engine
   */
  public static void passBatchToWorkflow(BureauDeliveryBatch batch, UnitOfWork uow, WorkflowData workflowEngine) 
  {
    // If there are packages in this batch then start it into normal processing.
    // Else, delete this batch from the database.
    //
    if (!batch.isEmpty()) 
    {
      batch.setPkgAllocationComplete();
      workflowEngine.spawnWorkflow(batch);
    } 
    else 
    {
      logger.trace("Batch with no packages found - deleting. Details: " + batch.toString());
      uow.deleteObject(batch);
    }
  }

  /**
  * Count all batches for this request
  * 
  * @param uow The unit of work for the database transaction
  * @param request The request whose batches are to be counted
  * @return Number of batches, or 0 if no request is given
  */
 public static int countAll(UnitOfWork uow, BureauDeliveryRequest request)
 {
   logger.trace("countAll(for request): request= " + ((request != null) ? request.getOID().toString() : null));
   
   if (request == null)
   {
     logger.error("Request is NULL, can\'t locate associated batches.");
     return 0;
   }
   
   // Set up the expression and ReadAllQuery for the search
   //
   ExpressionBuilder builder = new ExpressionBuilder();
   Expression exp = builder.get("m_deliveryRequestOID").equal(request.getOID().longValue());

   return uow.readAllObjects(BureauDeliveryBatch.class, exp).size();
   
 }

}
