package com.evvalio.sds.bureaudestination;

import com.evvalio.sds.bureaudestination.exception.BatchHelperFactoryException;
import com.evvalio.sds.bureaudestination.exception.DeliveryPackageGroupException;
import com.evvalio.sds.bureaudestination.exception.FatalBatchBuildException;
import com.evvalio.sds.configbeans.BatchBureauBean;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.DeliveryPackageHelper;
import com.evvalio.sds.deliverypackage.DeliveryPackageResult;
import com.evvalio.sds.deliverypackage.DestSpecificDataStoreElement;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.deliverypackage.exception.InvalidArgumentException;
import com.evvalio.sds.deliverypackage.exception.InvalidDeliveryPackageException;
import com.evvalio.sds.deliverypackage.exception.VisitFailedException;
import com.evvalio.sds.destination.Destination;
import com.evvalio.sds.destination.DestinationListener;
import com.evvalio.sds.destination.DestinationManager;
import com.evvalio.sds.destination.exception.CardNotAvailableException;
import com.evvalio.sds.destination.exception.DeliverPackagesException;
import com.evvalio.sds.destination.exception.DeliveryInProgressException;
import com.evvalio.sds.destination.exception.InvalidDestinationIdException;
import com.evvalio.sds.destination.exception.MultipleDestinationIdException;
import com.evvalio.sds.exception.DBObjectAlreadyExistsException;
import com.evvalio.sds.exception.DuplicateDBObjectException;
import com.evvalio.standardinfrastructure.configbeans.IllegalConstructionException;
import com.evvalio.standardinfrastructure.distributedworkflow.DistributedWorkflow;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowEngineBean;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowServices;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowStub;
import com.evvalio.standardinfrastructure.multiissuer.Area;
import com.evvalio.standardinfrastructure.multiissuer.AreaNotFoundException;
import com.evvalio.standardinfrastructure.multiissuer.Scope;
import com.evvalio.standardinfrastructure.multiissuer.ScopeNotFoundException;
import com.evvalio.standardinfrastructure.security.KeySecurityData;
import com.evvalio.standardinfrastructure.security.MIEncryptedKey;
import com.evvalio.standardinfrastructure.security.SecurityData;
import com.evvalio.standardinfrastructure.security.SecurityDataSet;
import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.standardinfrastructure.versioning.VersionableHelper;

import java.math.BigDecimal;
import java.util.Iterator;

import org.eclipse.persistence.sessions.Session;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * The <code>BatchBureau</code> class is the Bureau technology interface.
 * <p>
 * Bureau technologies are categorized as batch or direct technology.
 * This class serves as the base class for batch bureaus.
 */
public class BatchBureau extends BureauDestination
{
  /**
   * The 1000 default holds only for instances not populated from a bean; populateFields overwrites
   * it.
   */
  private int          m_maxDPsPerFile  = 1000;
  private boolean      m_keysRequiredInDP;
  /**
   * Holds the OID used by getSecurityData for lazy loading; setSecurityData clears it.
   */
  private BigDecimal   m_securityDataOID = null;// stored Oid for the security data
  private SecurityDataSet m_securityData = null;    // security data object
  private BatchBuilder m_builder = null;

  /////////////////////////////////////////////////////////////////////////////
  /**
   * Creates a delivery destination from a configuration bean.
   * @param uow  The engine Unit of Work.
   * @param bean The logical configuration of the Destination.
   * @return     The newly created destination record.
   * @throws ScopeNotFoundException
   * The specified scope does not exist
   * @throws AreaNotFoundException
   * The specified area does not exist
   * @throws IllegalConstructionException
   * Invalid destination configuration, or the destination already exists
   */
  public static Destination create(
      UnitOfWork uow,
      BatchBureauBean bean)
      throws
        ScopeNotFoundException,
        AreaNotFoundException,
        IllegalConstructionException
  {
    String title = "BatchBureau.create(): ";

    Message.trace(title + "Area = " + bean.getHeader().getAreaName()
        + ", Destination Id = " + bean.getId());

    Destination dest = null;
    Area area = null;

    try
    {
      // Scope and area are resolved before the duplicate check, so an unknown scope or area is
      // reported first, as its own exception.
      Scope scope = Scope.locate(uow, bean.getScopeName());
      area = Area.locate(uow, scope, bean.getHeader().getAreaName());
      dest = DestinationManager.locateDestination(uow, bean.getScopeName(), bean.getId());

      if (dest != null)
      {
        // This exception is not caught below, because only the destination-lookup exceptions are
        // handled there.
        throw new IllegalConstructionException(
            "Destination with specified Id Already Exists : "
            + bean.getId()
            + ", in Area : "
            + bean.getHeader().getAreaName());
      }
    }
    catch (MultipleDestinationIdException mdie)
    {
      Message.alarm("Duplicate Destination Found with destinationId = "
       + bean.getId());
      throw new IllegalConstructionException(
           "Duplicate Destination Found with destinationId = "
       + bean.getId());
    }
    catch (InvalidDestinationIdException idie)
    {
      // An invalid id is treated as meaning no destination exists yet, so creation goes ahead.
      dest = null;
    }

    // The constructor runs populateFields, so a missing security data set, or one from another
    // scope, stops creation before anything is registered.
    dest = new BatchBureau(uow, area, bean);
    // Callers get the instance returned by the unit of work, so it is included in that unit's
    // commit.
    dest = (BureauDestination)uow.registerNewObject(dest);

    return dest;
  }


  /** Helper method to populate Bureau fields. A security data set in the bureau scope is required. */
  private void populateFields(
      UnitOfWork uow,
      BatchBureauBean bean)
      throws IllegalConstructionException
  {
    m_destinationType = bean.getDestinationType();
    m_maxDPsPerFile = bean.getMaxDeliveryPackagesPerFile();
    m_keysRequiredInDP = bean.getKeysRequiredInDP();
    m_messageDeliveryMode = bean.getMessageDeliveryMode();

    if (bean.getSecurityDataSet() != null)
    {
      String beanScope = bean.getScopeName();
      String dataScope = bean.getSecurityDataSet().getScopeName();

      if (beanScope.equals( dataScope ))
      {
        // The set is located by id within the scope of the bureau's area, not by the scope name
        // taken from the bean.
        setSecurityData(m_area.getScope(), bean.getSecurityDataSet().getId(), uow);
        return;
      }
    }
    // This is reached both when the bean has no security data set and when the set's scope differs
    // from the bean's scope. The fields above are already assigned by then, so a rejected
    // emergencyEdit leaves them changed.
    throw new IllegalConstructionException(
      "Bureau:" + m_destinationId + " Security Data Set:" + bean.getSecurityDataSet()
      + " is not in the same scope as Bureau scope:" + bean.getScopeName());
  }


  /**
   * Default constructor.
   */
  public BatchBureau() { }

  /**
   * Private constructor.
   * @param uow   The engine Unit of Work.
   * @param area  The area to which the bureau is assigned.
   * @param bean  The configuration information for this entity.
   */
  private BatchBureau(
       UnitOfWork        uow,
       Area              area,
       BatchBureauBean   bean)
       throws IllegalConstructionException
  {
    super(bean.getId(), area, bean.getDestinationType());
    populateFields(uow, bean);
  }

  /**
   * Re-populates the bureau fields from a configuration bean.
   * @param uow   The engine Unit of Work.
   * @param bean  The configuration information for this entity.
   * @throws IllegalConstructionException
   * Invalid destination configuration
   */
  public void emergencyEdit( UnitOfWork uow, BatchBureauBean bean )
       throws IllegalConstructionException
  {
    populateFields(uow, bean);
  }

  public void modifyInfoFields( BatchBureauBean bean )
       throws IllegalConstructionException
  {

  }

  public void discontinueExisting( BatchBureauBean bean )
       throws IllegalConstructionException {}

  //////////////////////////////////////////////////////////////////////////////
  /**
   * Constructs a logical configuration bean describing the bureau.
   * @param  uow The engine Unit of Work.
   * @return The configuration describing the current state of the bureau.
   * @throws IllegalConstructionException
   * Invalid destination configuration
   */
  public BatchBureauBean constructConfigBean(
       UnitOfWork uow)
       throws IllegalConstructionException
  {
    BatchBureauBean bean = new BatchBureauBean();

    bean.getHeader().setScopeName( m_area.getScope().getName() );
    bean.getHeader().setAreaName( m_area.getName() );
    bean.getHeader().setId( m_destinationId );

    bean.setDestinationType( m_destinationType );
    bean.setMaxDeliveryPackagesPerFile( m_maxDPsPerFile );
    bean.setKeysRequiredInDP( m_keysRequiredInDP );
    bean.setMessageDeliveryMode( m_messageDeliveryMode );

    // The security data set is returned as a version bean, so the result can be passed back
    // through populateFields.
    bean.setSecurityDataSet( VersionableHelper.createVersionBean(getSecurityData()));

    return bean;
  }

  /////////////////////////////////////////////////////////////////////////////
  /**
   * Handles destination-specific edit of pre-submission.
   * Allows for early detection of destination-specific processing errors.
   * @param deliveryPackage The Delivery Package being submitted.
   * @param batchOID The batch OID passed to the batch builder.
   * @param uow The engine Unit of Work.
   * @exception InvalidDeliveryPackageException The Delivery Package is invalid.
   * @exception ExternalProblemException An external error occurred.
   */
  @Override
  protected void
  isValidForSubmit(
          DeliveryPackage deliveryPackage,
          BigDecimal batchOID,
          UnitOfWork uow)
          throws InvalidDeliveryPackageException, ExternalProblemException
  {
    // When the factory does not generate records on submit, the package is accepted unchanged and
    // no record is attached.
    if(!BatchHelperFactory.getInstance().generateDpOnSubmit())
      return;

    // perform batch marker gen
    Message.trace("BatchBureau.isValidForSubmit(): performing up-front batch gen.");

    try
    {
      // The builder is created once, from the first package and batch OID seen. It is then reused
      // for every later submission on this bureau, so later batchOID values never reach it.
      if(m_builder == null)
       m_builder = getBuilder( deliveryPackage, batchOID );

      // use the builder to preprocess the packages synchronously with submission
      String dpBatchRecord = m_builder.buildRecord(deliveryPackage, uow);
     // Add DP Specific DS-Element with generated text for future use (builder/dispatchers)
     deliveryPackage.addDestinationSpecificData(new
        DestSpecificDataStoreElement("GeneratedBatchRecord", dpBatchRecord) );

      // This is reached only after the record has been built and attached. A build failure leaves
      // the package state unchanged and is reported as an invalid package.
      deliveryPackage.setToDelivering();
    }
    catch(VisitFailedException vfe)
    {
      throw new InvalidDeliveryPackageException(vfe.getMessage());
    }
    catch(FatalBatchBuildException fbbe)
    {
      throw new InvalidDeliveryPackageException(fbbe.getMessage());
    }
  }

  /**
   * initialize builder
   * */
  private BatchBuilder getBuilder(DeliveryPackage pkg, BigDecimal batchOID )
          throws ExternalProblemException, InvalidDeliveryPackageException
  {
    BatchBuilder builder = null;

    try
    {
        builder = BatchHelperFactory.getInstance().createBatchBuilder(this, pkg, true, batchOID);
    }
    catch(BatchHelperFactoryException bhfe)
    {
        // A factory failure is reported as an external problem, while group and delivery errors
        // are reported as faults in the package itself.
        throw new ExternalProblemException( "createBuilder() failure: " + bhfe.toString() );
    }
    catch( DeliveryPackageGroupException dpgex )
    {
       throw new InvalidDeliveryPackageException(dpgex.getMessage());
    }
    catch( DeliverPackagesException dpe )
    {
       throw new InvalidDeliveryPackageException(dpe.getMessage());
    }

    return builder;
  }

  //////////////////////////////////////////////////////////////////////////////
  /**
   * Delivers all staged packages for the bureau.
   * @param requestor Identifies the invoking UI.
   * @param user      Identifies the invoking user.
   * @param uow       UnitOfWork for this thread.
   * @param priority  Priority of the delivery workflow.
   * @return WorkflowStub
   * @throws DeliveryInProgressException
   * @throws CardNotAvailableException
   * @throws DeliverPackagesException
   */
  @Override
  public WorkflowStub deliverPackages(
        DestinationListener requestor,
        short user,
        UnitOfWork uow,
        int priority)
        throws CardNotAvailableException,
               DeliveryInProgressException,
               DeliverPackagesException
  {
    String title = "BatchBureau.deliverPackages(): ";
    Message.trace(title + "Deliver all Staged Packages...");

    WorkflowStub bureauDeliveryRequestStub = null;

    try
    {
      // The query runs on the parent session, so it sees committed staged packages and not changes
      // pending in this unit of work. Only whether any row comes back is used.
      Iterator iter = DeliveryPackageHelper.locateAll(
          uow.getParent(), this, null, null,
          new Integer(0),
          null,
          Boolean.valueOf(false),// single msg pending mode N
          true,            // staged mode
          null,            // do not override losp key
          Integer.valueOf(1));

      // No workflow is created when nothing is staged. The method then returns null, and callers
      // must allow for that.
      if (iter.hasNext())
      {
        Message.trace(title + "Creating new delivery request ... ");

        DistributedWorkflow bureauDeliveryRequest =
          GenericBureauDeliveryRequest.create(
            this,
            user,
            uow,
            null);

        bureauDeliveryRequestStub =
          WorkflowEngineBean.createWorkflowStub(
             bureauDeliveryRequest,
            priority,
            null);
      }

      return bureauDeliveryRequestStub;
    }
    catch(InvalidArgumentException e)
    {
      throw new DeliverPackagesException(
           "Failed to perform query for available DPs: " + e.toString());
    }
    catch(InvalidDestinationIdException e)
    {
      throw new DeliverPackagesException(
        "Failed to create delivery request workflow (invalid destination id): " + e.toString());
    }
    catch(DuplicateDBObjectException e)
    {
      throw new DeliverPackagesException(
        "Failed to create delivery request workflow (duplicate db object): " + e.toString());
    }
    catch(DBObjectAlreadyExistsException e)
    {
      throw new DeliverPackagesException(
        "Failed to create delivery request workflow (duplicate db object): " + e.toString());
    }
  }

  /**
   * Cancels the specified Package in error and dumps the error to the tracer
   * @param batchUowParent the batchDispatch per thread unit of work
   * @param pkg a reference to a delivery package that failed validation
   * @param dispatchError the descriptive error text to be associated with this package
   * @exception DeliverPackagesException
   * Unexpected problem in cancelling the delivery package
   */
  public void
  cancelPackage( UnitOfWork  batchUowParent, DeliveryPackage pkg, String dispatchError )
  throws DeliverPackagesException
  {
    String title = "BatchBureau.cancelPackage(): ";

    try
    {
      Session batchSession = batchUowParent.getParent();
      // A separate unit of work is taken from the parent session, so the abort is committed on its
      // own rather than with the caller's batch unit of work.
      UnitOfWork batchUow = batchSession.acquireUnitOfWork();

      try
      {
          DeliveryPackage lockedPkg = (DeliveryPackage)batchUow.registerExistingObject(pkg);
          // lock mode 2: write lock
          lockedPkg = (DeliveryPackage)  batchUow.refreshAndLockObject(lockedPkg , (short) 2);

          // A null result means the write lock could not be taken, and the package is then not
          // aborted.
          if(lockedPkg == null)
          {
              Message.error(title + "Unable to acquire Lock on Delivery Package");
              throw new DeliverPackagesException(title + "Unable to acquire Lock on Delivery Package");
          }

          lockedPkg.abort(batchUow, dispatchError);

      }

      finally
      {
         // The commit runs even when the lock was not taken or abort threw, so anything registered
         // in this unit of work is still written. An exception from commit here replaces the one
         // already in flight.
         batchUow.commit();                   // commit db changes
      }
    }
    catch(Throwable ex)
    {
      // Every failure, including the lock failure thrown above, is rewrapped here as a new
      // DeliverPackagesException that carries only the text of the original.
      String detailMsg = title + "Unexpected Exception trying to delete bad " +
    	  "package: " + pkg.getPackageId() + " " + ex.toString();
      Message.error(detailMsg);
      throw new DeliverPackagesException( detailMsg );
    }
  }

  /**
   * Get the maximum number of delivery packages.
   * @return maximum number of delivery packages per file.
   */
  public int getMaxDPsPerFile()
  {
    return m_maxDPsPerFile;
  }

  /**
   * Get the Key Required flag.
   * @return is a key required in DP flag.
   */
  public boolean getKeysRequiredInDP()
  {
    return m_keysRequiredInDP;
  }

  //////////////////////////////////////////////////////////////////////////////
  /**
   * Generates string dump of bureau configuration data.
   * @return A dump of the bureau configuration.
   */
  @Override
  public String
  toString()
  {
    StringBuffer buf = new StringBuffer("BatchBureau: " + "(" + super.toString() + ")\n");
    buf.append("DestinationId=" + m_area.getScope().getName() + "|" + m_destinationId);
    buf.append("\nMax DPs per File = " + m_maxDPsPerFile + "\n");
    buf.append("PDK=");
    return buf.toString();
  }

  /**
   * Extracts the named key from the bureau security data collection.
   * @param name  The key name.
   * @return      The key.
   */
  public MIEncryptedKey getNamedKey(String name)
  {
    MIEncryptedKey key = null;
    SecurityData sData =
        getSecurityData().getSecurityData( name );
    // Null is returned both when no item has this name and when the item is not a key. Only the
    // second case raises an alarm.
    if (sData != null)
    {
      if (sData instanceof KeySecurityData)
      {
        key = ((KeySecurityData)sData).getKey();
      }
      else
      {
      	Message.alarm( "Bureau Security Data Item " + name + " must be of type KEY!" );
      }
    }
    return key;
  }

  private void setSecurityData( Scope dataScope, String dataId, UnitOfWork uow )
  {
    m_securityData = SecurityDataSet.locate( uow, dataScope, dataId );
    // Clearing the OID makes the located set the only source, so getSecurityData does not reload
    // it by OID afterwards.
    m_securityDataOID = null;
  }

  private SecurityDataSet getSecurityData()
  {
    // The set is reloaded lazily by its stored OID through the current workflow unit of work. Null
    // is returned when neither the set nor its OID is held.
    if ((m_securityData == null) && (m_securityDataOID != null))
    {
      m_securityData =
          SecurityDataSet.locate( WorkflowServices.getUnitOfWork(), m_securityDataOID );
    }
    return m_securityData;
  }

  
  /**
   * BatchBureau nothing to do for post submit handling.
   * @param dp
   * @param priority
   */
  @Override
  protected void postSubmitHandling( DeliveryPackage dp, int priority )
          throws InvalidDeliveryPackageException, ExternalProblemException
  {
  }

  /**
   * BatchBureau does nothing on DP completion.
   * @param uow
   * @param pkg
   * @param result
   * @param bureauindicator
   */
  @Override
  public void deliveryComplete(UnitOfWork uow, DeliveryPackage pkg, DeliveryPackageResult result, boolean bureauindicator)
  {
  }
}//end class
