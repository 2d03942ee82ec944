package com.evvalio.sds.bureaudestination;

import com.evvalio.sds.bureaudestination.exception.DeliveryPackageGroupException;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.destination.exception.DeliverPackagesException;
import com.evvalio.standardinfrastructure.distributedworkflow.DistributedWorkflow;
import com.evvalio.standardinfrastructure.workflow.WorkflowWithSubTxns;

import java.math.BigDecimal;

import org.eclipse.persistence.sessions.UnitOfWork;

/** 
 * Interface for BureauDeliveryRequest class
 * <p>
 * 	Delivery requests for bureau destinations are constructed as workflow instances, rather than as normal data table 
 *  instances.
 *
 */
public interface BureauDeliveryRequest extends WorkflowWithSubTxns, DistributedWorkflow {
  
   /**
    * Get request unique id
    * @return Request Id as BigDecimal
    */
   BigDecimal getOID();

   /**
    * Get the target Bureau for the delivery
    * @return Bureau Destination 
    */
   BureauDestination getBureau();

   /**
    * Get a new builder for the request.
    * 
    * @param pkg - the next delivery package to spawn
    * 	 @param noFileBuild true if only the DeliveryPackage may be used
    *    @param batchOid
    * @return Builder to use for the batch
    * @throws DeliveryPackageGroupException
    * @throws DeliverPackagesException
    * @throws ExternalProblemException
    */
   BatchBuilder getBuilder(DeliveryPackage pkg, boolean noFileBuild, BigDecimal batchOid)
	throws DeliveryPackageGroupException, DeliverPackagesException, ExternalProblemException;

   /**
    * Get the dispatcher to use for the request.
    * @param uow - the unit of work for the dispatching
    * @return Dispatcher to use for the batch
    */
   BatchDispatcher getDispatcher(UnitOfWork uow) throws DeliverPackagesException;
   
   /**
    * Get the notifier to use for the request.
    * @param uow - the unit of work for the notification
    * @return The notifier to use for the batch
    */
   BureauNotifier getNotifier(UnitOfWork uow);
   
   /**
    * @return The current Workflow state
    */
   int getState();
   
   /**
    * Indicate that the broker should cancel all outstanding deliveries for this 
    * request.
    */
   void cancel();
   
   /**
    * Set the number of packages that have been delivered by the current batch.
    * @param numPackagesDelivered
    */
   void setPackagesDelivered(int numPackagesDelivered);
   

   /**
    * @return The number of packages that have been delivered from the current batch.
    */
   int getPackagesDelivered();
   
   
}
