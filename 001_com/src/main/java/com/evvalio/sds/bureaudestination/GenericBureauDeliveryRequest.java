package com.evvalio.sds.bureaudestination;

import com.evvalio.sds.bureaudestination.exception.BatchHelperFactoryException;
import com.evvalio.sds.bureaudestination.exception.BatchPopulateException;
import com.evvalio.sds.bureaudestination.exception.BatchRetrieverDispatcherFactoryException;
import com.evvalio.sds.bureaudestination.exception.BureauNotifierFactoryException;
import com.evvalio.sds.bureaudestination.exception.DeliveryPackageGroupException;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.DeliveryPackageHelper;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.deliverypackage.exception.InvalidArgumentException;
import com.evvalio.sds.deliverypackage.exception.InvalidDeliveryPackageException;
import com.evvalio.sds.destination.DestinationListener;
import com.evvalio.sds.destination.DestinationManager;
import com.evvalio.sds.destination.DestinationResult;
import com.evvalio.sds.destination.exception.DeliverPackagesException;
import com.evvalio.sds.destination.exception.DeliveryInProgressException;
import com.evvalio.sds.destination.exception.InvalidDestinationIdException;
import com.evvalio.sds.exception.DBObjectAlreadyExistsException;
import com.evvalio.sds.exception.DuplicateDBObjectException;
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStore;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowData;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowReturn;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowServices;
import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.standardinfrastructure.workflow.Workflow;
import com.evvalio.standardinfrastructure.workflow.WorkflowException;
import com.evvalio.standardinfrastructure.workflow.WorkflowWithSubTxns;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.eclipse.persistence.expressions.Expression;
import org.eclipse.persistence.expressions.ExpressionBuilder;
import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.ValueHolderInterface;
import org.eclipse.persistence.queries.DataReadQuery;
import org.eclipse.persistence.queries.SQLCall;
import org.eclipse.persistence.sessions.DatabaseRecord;
import org.eclipse.persistence.sessions.Session;
import org.eclipse.persistence.sessions.UnitOfWork;

public class GenericBureauDeliveryRequest implements BureauDeliveryRequest
{
   private static Logger log = Logger.getLogger( GenericBureauDeliveryRequest.class );
   /**
    * Used when the system property bureauDeliveryRequest.deliveryPackagesPerCommit is absent or
    * not an integer.
    */
   public static final int DEFAULT_PACKAGES_PER_COMMIT = 100;
   /**
    * Read once when the class loads; only the exact value "true" turns it on.
    */
   private static final boolean ONEBATCH_ONEFILE
        = (System.getProperty("ONEBATCH.ONEFILE") != null) &&
           System.getProperty("ONEBATCH.ONEFILE").equals("true");
   
   private BigDecimal m_primaryKey;
   
   /**
    * Held through a ValueHolder; getBureauDestination() and getBureau() both cast its value to
    * BureauDestination.
    */
   private ValueHolderInterface m_bureauDestination = new ValueHolder();
   
   // Stores # of packages aborted by this request
   private int m_packagesFailed = 0;
  
   //Request State
   private int m_state = 0;
   
   // # of accepted packages per database commit
   private int m_packagesPerCommit = Integer.getInteger(
                                 "bureauDeliveryRequest.deliveryPackagesPerCommit", DEFAULT_PACKAGES_PER_COMMIT);
   
   // Id of the delivery client that requested delivery; used to notify the client once complete.
   private int m_deliveryClientId = 0;
   
   // Time the request started preparing batches - only packages created before this time are added.
   private Timestamp m_requestTime = null;

    // The workflow that we are a part of.
    private Workflow m_parentWorkflow = null;
    
    // number of packages delivered
    private int m_packagesDelivered = 0;
    
    /**
     * Incremented each time populate() adds a package to a batch; nothing here decrements it.
     */
    private int m_packagesWaiting = 0;
    
    // The current batch we are building up - if any.
    protected BureauDeliveryBatch m_batch = null;
    
    /**
     * Set only for direct-bureau requests. It restricts the package query, prefixes state-change
     * log lines, and serves as the tracking id.
     */
    private String m_packageId = null;
   
    /** Name of the named query locating an in-progress request */

    public static final String LocateInProgressQueryName = "GenericBureauDeliveryRequest_LocateInProgress";
    
    /**
     * Creates a new request for a batch bureau and registers it in the UnitOfWork.
     * Throws DeliveryInProgressException if a request is already in progress for the destination.
     * 
     * @param destination	the bureau to deliver to
     * @param deliveryClientId	id of the requesting delivery client
     * @param uow	UnitOfWork to register the new request in
     * @param packageId	not used for batch bureaus
     * @return the registered request
     * @throws InvalidDestinationIdException
     * @throws DuplicateDBObjectException
     * @throws DBObjectAlreadyExistsException
     * @throws DeliveryInProgressException
     */
    public static GenericBureauDeliveryRequest create( BatchBureau destination, short deliveryClientId, UnitOfWork uow, String packageId )
      throws InvalidDestinationIdException, DuplicateDBObjectException, DBObjectAlreadyExistsException,
      DeliveryInProgressException
    {
        if ( log.isTraceEnabled() )
        {
            log.trace( "GenericBureauDeliveryRequest.create(): DestinationId=" + destination.getDestinationId() + ",ClientId=" + deliveryClientId );
        }
        
        if ( destination == null )
            throw new InvalidDestinationIdException( "Invalid or null Destination or DestinationId Specified" );

        // There should be at most ONE in progress DeliveryRequest for any destination at any
        // specific time.  Therefore if a currently un-completed GenericBureauDeliveryRequest exists
        // we will throw back an exception.
        if( GenericBureauDeliveryRequest.locateInProgress( uow, destination.getScope().getName(), destination.getDestinationId() ) )
            throw new DeliveryInProgressException( "Delivery already in progress for Bureau: " + 
                                            destination.getDestinationId() + " in Scope: " + destination.getScope().getName() );
        
        // No current request exists.  Create a new one.
        GenericBureauDeliveryRequest request = new GenericBureauDeliveryRequest( destination, deliveryClientId, null );
        // registerNewObject returns the unit-of-work copy. That copy, not the instance just
        // constructed, is what gets changed and committed.
        request = ( GenericBureauDeliveryRequest )uow.registerNewObject( request );

        return request;
        
    }
    
    /**
     * Each direct-bureau request carries its own packageId, which restricts the package query in
     * getUnallocatedDirectPackages().
     */
    public static GenericBureauDeliveryRequest create( DirectBureau destination, short deliveryClientId, UnitOfWork uow, String packageId )
      throws InvalidDestinationIdException, DuplicateDBObjectException, DBObjectAlreadyExistsException
    {
        if ( log.isTraceEnabled() )
        {
            log.trace( "GenericDirectBureauDeliveryRequest.create(): DestinationId=" + destination.getDestinationId() + ",ClientId=" + deliveryClientId );
        }
       
        if ( destination == null )
            throw new InvalidDestinationIdException( "Invalid or null Destination or DestinationId Specified" );
        
        // Create a new request.
        GenericBureauDeliveryRequest request = new GenericBureauDeliveryRequest( destination, deliveryClientId, packageId );
        request = ( GenericBureauDeliveryRequest )uow.registerNewObject( request );

        return request;
        
    }

    /**
     * Locates a BureauDeliveryRequest identified by scope and destinationId - at most one should be found
     * 
     * @param session	Session to acquire data from
     * @param scope	scope of the destination, may be null
     * @param destinationId	id of the destination
     * @return the request found, or null if none
     * @throws DuplicateDBObjectException if more than one request is found
     */
    public static GenericBureauDeliveryRequest locate( Session session, String scope, String destinationId )
      throws  DuplicateDBObjectException
    {
        String title = "GenericBureauDeliveryRequest:locate(): ";
        if ( log.isTraceEnabled() )
        {
            log.trace( title + "Scope = " + scope + "Destination id = " + destinationId );
        }
        GenericBureauDeliveryRequest request = null;

        ExpressionBuilder builder = new ExpressionBuilder();
        
		Expression queryExp = builder.get("m_bureauDestination").get("m_destinationId").equal(destinationId);
		
		if( scope != null )
        {
            Expression scopeExp = builder.get("m_bureauDestination").get("m_area").get("scope").get("name").equal( scope );
            queryExp = queryExp.and( scopeExp );
        }
        else
        {
            log.warn( title + " - No SCOPE Specified - Destination may not be unique" );
        }
		
		// With a null scope, the match is on destination id alone across all scopes, so more than
		// one row is possible.
		Vector requests = ( Vector )session.readAllObjects( GenericBureauDeliveryRequest.class, queryExp );
		
		// Check for multiple matches
		if ( requests.size() > 1 ) 
		{
			String message = "Found multiple GenericBureauDeliveryRequests with BureauDestinationId=" + destinationId;
			throw new DuplicateDBObjectException( message );
		}
		
		// Create return value
		if ( requests.isEmpty() )
			request = null;
		else
			request = ( GenericBureauDeliveryRequest )requests.elementAt( 0 );

		return request;
		
    }    
    /**
     * Counts requests for the destination and scope whose state is neither 7 nor 8 and whose
     * workflow stub is neither parked nor suspended. Values are bound to the #destinationID and
     * #scope markers by name.
     */
    public static DataReadQuery createLocateInProgressQuery( )
    {
        String RequestInProgressSQL =
            "select count(*) from WORKFLOW_STUBS w, AREAS a, SCOPES s, COMMON_DESTINATIONS d, BUREAU_DELIVERY_REQUESTS g where g.state not in (7, 8) " +
            "and w.parked = 0 " +
            "and w.suspended = 0 " +
            "and d.destination_id = #destinationID " +
            "and s.name = #scope " +
            "and g.bureau_destinations_oid = d.oid " +
            "and d.area_oid = a.oid " +
            "and a.scope_oid = s.oid " +
            "and w.workflow_oid = g.oid " +
            "and w.workflow_type = 'GenericBureauDeliveryRequest'";
        SQLCall call = new SQLCall( RequestInProgressSQL );
        
        DataReadQuery query = new DataReadQuery();
        query.setCall(call);
        
        // The argument order here must match the list built in locateInProgress(): destination id
        // first, then scope.
        query.addArgument("destinationID");
        query.addArgument("scope");
        query.bindAllParameters();

        return query;        
    }

    public static boolean locateInProgress( Session session, String scope, String destinationID )
    throws  DuplicateDBObjectException
    {
        String title = "GenericBureauDeliveryRequest:locateInProgress(): ";
        if ( log.isTraceEnabled() )
        {
            log.trace( title + "Scope = " + scope + "Destination id = " + destinationID );
        }
        
        List<Object> args = new ArrayList<Object>();
        args.add(destinationID);
        args.add(scope);

        @SuppressWarnings("unchecked")
        Collection<DatabaseRecord> records =  (Collection<DatabaseRecord>)session.executeQuery(GenericBureauDeliveryRequest.LocateInProgressQueryName, GenericBureauDeliveryRequest.class, args);
		
		// Check the count of in-progress requests
		if ( records != null && records.size() > 0 ) 
		{
            DatabaseRecord dr = records.iterator().next();
            if ( dr != null )
            {
                // The value is read by the column label "COUNT(*)", so the select list must keep
                // producing that label.
                Number i = (Number)dr.get( "COUNT(*)" );
                
                return ( (i != null) && (i.intValue() > 0) );
            }
		}
		
		// No rows, a null row, or a null count all count as nothing in progress.
		return false;
    }
    
    
    //locate all requests by scope and destination and optional state
    public static Vector locateAll( Session session, String scope, String destinationId, Integer state )
    throws  DuplicateDBObjectException
    {
        String title = "GenericBureauDeliveryRequest:locateAll(): ";
        if ( log.isTraceEnabled() )
        {
            log.trace( title + "Scope = " + scope + "Destination id = " + destinationId );
        }
        GenericBureauDeliveryRequest request = null;

        ExpressionBuilder builder = new ExpressionBuilder();
        
        Expression queryExp = builder.get("m_bureauDestination").get("m_destinationId").equal(destinationId);
        
        if( scope != null )
        {
            Expression scopeExp = builder.get("m_bureauDestination").get("m_area").get("scope").get("name").equal( scope );
            queryExp = queryExp.and( scopeExp );
        }
        else
        {
            log.warn( title + " - No SCOPE Specified - Destination may not be unique" );
        }
        
        // With a null state, requests in every state are returned.
        if( state != null )
            queryExp = queryExp.and(builder.get("m_state").equal(state.intValue()));
        
        Vector requests = ( Vector )session.readAllObjects( GenericBureauDeliveryRequest.class, queryExp );
        
        return requests;
        
    }    
    /**
     * This is the required no-arg constructor for persistent entity GenericBureauDeliveryRequest
     */
    public GenericBureauDeliveryRequest()
    {

    }

    /**
     * Create a new GenericBureauDeliveryRequest. 
     * NOTE: This should only to be called from within a UnitOfWork context 
     * 
     * @param  destination
     * @param  deliveryClientId
     * @param  packageId
     */
    public GenericBureauDeliveryRequest( BatchBureau  destination, short deliveryClientId, String packageId )
    {
        m_bureauDestination.setValue( destination );
        setDeliveryClientId( deliveryClientId );
        setPackageId( packageId );
    }     
    public GenericBureauDeliveryRequest( DirectBureau  destination, short deliveryClientId, String packageId )
    {
        m_bureauDestination.setValue( destination );
        setDeliveryClientId( deliveryClientId );
        setPackageId( packageId );
    }     

    
    /**
     * Get the primary key OID
     * @return OID
     */ 
    public BigDecimal getOID()
    {
    
        return m_primaryKey;
        
    }
    
    /*
     * Get the Destination from the request.
     */
    public BureauDestination getBureauDestination()
    {
         return ( BureauDestination )m_bureauDestination.getValue();
    }


    /**
     * Request cancellation; the request is cancelled the next time the workflow engine schedules it.
     */
    public void cancel()
    {
        if ( log.isTraceEnabled() )
        {  
            log.trace( "GenericBureauDeliveryRequest.cancel(): Request=" + this );
        }

        // cancel requested
        moveToState( BureauDeliveryRequestState.CANCELLING );
        
        log.trace( "BureauDeliveryRequest will be cancelled next time it is scheduled by the workflow engine." );
    }
    
    /**
     * Log the state change and move to the new state.
     */
    private void moveToState( int stateCode )
    {
        logStateTransition( stateCode );
        
        // The transition is logged before m_state changes, so the log line names the target state.
        m_state = stateCode;
    }
    
    /**
     * Get up to maxRows unallocated packages for this destination
     */
    private Iterator getUnallocatedPackages( UnitOfWork uow, int maxRows, Boolean ascendingOrder )
    throws WorkflowException
    {
        Iterator iter = null;
        if ( getBureauDestination() == null )
        {
            log.trace( "m_bureauDestination is Null************************" );
        }
        try
        {
            // The query runs against the parent session, so the packages returned are not
            // registered in this unit of work; callers register each one before changing it.
            iter = DeliveryPackageHelper.locateAll( uow.getParent(), getBureauDestination(), 
                    null, null, new Integer( 0 ), m_requestTime, ascendingOrder, true, null, maxRows );
        }
        catch( InvalidArgumentException e )
        {
            throw new WorkflowException( "Failed to query packages: " + e );
        }
        return iter;
    }
    
    private Iterator getUnallocatedDirectPackages( UnitOfWork uow )
    throws WorkflowException
    {
        Iterator iter = null;
        if ( getBureauDestination() == null )
        {
            log.trace( "m_bureauDestination is Null************************" );
        }
        try
        {
            // At most m_packagesPerCommit rows, restricted to this request's packageId.
            iter = DeliveryPackageHelper.locateAll( uow.getParent(), getBureauDestination(), 
                    null, null, new Integer( 0 ), m_requestTime, true, true, m_packageId, m_packagesPerCommit );
        }
        catch( InvalidArgumentException e )
        {
            throw new WorkflowException( "Failed to query packages: " + e );
        }
        return iter;
    }
    
    /*
     * Find DPs that match the batch criteria of the given package
     */
    private Iterator getPackagesLike( DeliveryPackage  pkg, UnitOfWork  uow, int maxPackages )
      throws InvalidDeliveryPackageException, WorkflowException
    {
        Iterator  iter = null;

        
        try
        {
            // maxPackages is the per-file limit, so one query yields at most one file's worth of
            // similar packages.
            iter = DeliveryPackageHelper.locateAll( uow.getParent(), getBureauDestination(), 
                                                    pkg.getScope(),
                                                    getBatchCriteria( uow, pkg ), 0, m_requestTime, m_packageId, maxPackages );
        
        }
        catch ( InvalidArgumentException  e )
        {
              throw new WorkflowException( "Unable to locate DPs: " + e.getMessage( ) );
        }
        
        return iter;
        
    }  
    
    /**
     * Get the batching criteria (Destination Specific Elements) for this package against this destination,
     * so we can isolate delivery packages with the same destination-specific attributes.
     * Business product and stock reference are only added for production packages.
     * 
     * @param uow our unit of work in which this call was made
     * @param pkg the package to take the criteria from
     * @throws InvalidDeliveryPackageException if a required element is missing
     * @return DataStore with all valid destination Specific elements for the criteria
     */
    public DataStore getBatchCriteria( UnitOfWork  uow, DeliveryPackage  pkg )
      throws InvalidDeliveryPackageException
    {
        DataStore  destSpecItems = new SimpleTransDataStore( );
        DataStoreElement dse = null;
        
        // Both elements are mandatory; a missing one throws before the Production test below.
        addDestSpecQueryElement( uow, destSpecItems, pkg, "MessageStatus" );
        addDestSpecQueryElement( uow, destSpecItems, pkg, "RequestType" );
        
        dse = pkg.getDestinationSpecificData( uow, "MessageStatus" );

        // The match on "Production" ignores case. A non-String value fails the cast with a
        // ClassCastException, which workflowMessage() turns into a retry.
        if ( ( dse != null ) && ( dse.getValue() != null ) 
            && ( (( String )dse.getValue()).equalsIgnoreCase( "Production" ) ) )
        {
            addDestSpecQueryElement( uow, destSpecItems, pkg, "BusinessProduct" );
            addDestSpecQueryElement( uow, destSpecItems, pkg, "StockReference" );
        }

        return destSpecItems;    
       
    }   
    
    /** 
     * Adds the named destination-specific element of the package to the store.
     * @param uow our unit of work in which this call was made
     * @param store DataStore to populate
     * @param pkg	Package to get destination-specific data element from.
     * @param elementName	the name of the destination specific element to retrieve.
     * @exception InvalidDeliveryPackageException if the data item cannot be found
     */
    private void addDestSpecQueryElement( UnitOfWork  uow, DataStore  store, DeliveryPackage  pkg,
                                            String  elementName )
      throws InvalidDeliveryPackageException
    {
        int  cnt = 0;
        DataStoreElement  element = pkg.getDestinationSpecificData( uow, elementName );
        
        if ( element != null )
        {
            store.addElement( element );
        }
        else
        {
            throw new InvalidDeliveryPackageException( "Package Missing Destination Data Element, name=\"" + elementName
                                                       + "\", Package OID = " + pkg.getPrimaryKey().longValue() );
        }
    }    
    
    
    private void abortPackage( UnitOfWork  uow, DeliveryPackage  pkg, String  reason )
    {
        // Move DeliveryPackage onto Abort State
        pkg = ( DeliveryPackage )uow.registerExistingObject( pkg );
        pkg.abort( uow, reason );
          
        m_packagesFailed++;
    }
    
    
    public int getState ()
    {
        return m_state;
    }
    
    
    public BureauDestination getBureau( )
    {
        return ( BureauDestination )m_bureauDestination.getValue();
    }
    
    public Iterator getBatches( UnitOfWork uow )
    {
        return BureauDeliveryBatchHelper.locateAll( uow, this );
    }
    
    public int getBatchSize( UnitOfWork uow )
    {
        return BureauDeliveryBatchHelper.countAll( uow, this );
    }
    
    /**
     * sendClientNotification - notify client of delivery status
     * @param    msg   - status Message
     * @param    result
     */
    public void sendClientNotification( UnitOfWork uow, String msg, int result )
    {
        try
        {

            // A destination without a scope is reported with a null scope rather than failing.
            String scope = getBureauDestination().getScope() != null ? getBureauDestination().getScope().getName() : null;
            DestinationResult results = 
                new DestinationResult( getDeliveryClientId(), getBureauDestination().getDestinationId(), scope, null, result, null, msg );
            notifyDestinationClient( uow, results );          
            // The destination is told the request is complete even when no listener was found. Any
            // exception from either call raises an alarm and is not rethrown.
            getBureauDestination().deliveryRequestComplete(uow, this, results);
        }
        catch(Exception e )
        {  
            Message.alarm( "Unable to notify client of Batch Completion - DatabaseError: " + e + " Batch notification msg: " + msg );
        }
    }

    private boolean notifyDestinationClient( UnitOfWork uow, DestinationResult results )
    {
        log.trace( "GenericBureauDeliveryRequest.notifyDestinationClient(): Notify delivery requestor..." );
        boolean notified = false;

        DestinationListener observer = null;
        
        try
        {
            // Obtain the destination listener from the DestinationManager
            DestinationManager dmgr = DestinationManager.getInstance();
            observer = dmgr.getDefaultDestinationListener( getDeliveryClientId(), uow );
        }
        catch(Exception e)
        {
            log.error( "Exception caught: ", e );
        }
        
        if ( observer != null )
        {
            // Pause briefly before notifying for direct deliveries
            if ( ((BureauDestination)m_bureauDestination.getValue()).isDirectDelivery() )
            {

                try
                {
                    Thread.currentThread();
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                { // ignored
                }

            }
            
            observer.deliveryPosted( uow, ((BureauDestination)m_bureauDestination.getValue()).getDestinationId(), results );
            notified = true;
        }
        else
        {
            log.error( "Unable to locate destination listener for clientId=" + getDeliveryClientId() + ", can not notify of delivery status" );
        }
        return notified;
    }
    
    /**
     * Prepare for the next batch.
     */
    private void prepareNextBatch( UnitOfWork  uow )
      throws  WorkflowException
    {
        log.trace( "prepareNextBatch() - enter" );
        // Sets the batch-request time. We will only consider packages that are older than this time.
        if ( m_requestTime == null )
        {
            m_requestTime = new Timestamp( System.currentTimeMillis() );
        }
        try
        {
            if ( getBureauDestination() instanceof BatchBureau )
            {
                // A single-row probe decides whether any package is left before a batch row is
                // created. When none is left, the request ends without an empty batch.
                Iterator iter = getUnallocatedPackages( uow, 1, null );
                if ( iter.hasNext() )
                {
                    m_batch = BureauDeliveryBatchHelper.create( this, ( ( BatchBureau )getBureauDestination() ).getMaxDPsPerFile(), uow );
                    // query packages
                    moveToState( BureauDeliveryRequestState.ALLOCATING_PACKAGES_TO_BATCH );
                }
                else
                {                
                    // completed
                    moveToState( BureauDeliveryRequestState.COMPLETE );
                }
            }
            else if (getBureauDestination() instanceof DirectBureau && ( ( DirectBureau )getBureauDestination() ).getMaxDPsPerFile() == 1)
            {
                m_batch = BureauDeliveryBatchHelper.create( this, ( ( DirectBureau )getBureauDestination() ).getMaxDPsPerFile(), uow );
                moveToState( BureauDeliveryRequestState.ALLOCATING_PACKAGES_TO_BATCH );
            }
            else if (getBureauDestination() instanceof DirectBureau && ( ( DirectBureau )getBureauDestination() ).getMaxDPsPerFile() > 1)
            {
                Iterator iter = getUnallocatedPackages( uow, 1, null );
                if ( iter.hasNext() )
                { 
                    m_batch = BureauDeliveryBatchHelper.create( this, ( ( DirectBureau )getBureauDestination() ).getMaxDPsPerFile(), uow );
                    moveToState( BureauDeliveryRequestState.ALLOCATING_PACKAGES_TO_BATCH );
                }
                else
                {                
                    moveToState( BureauDeliveryRequestState.COMPLETE );
                }
            }
            
        }
        catch ( com.evvalio.sds.exception.InvalidArgumentException e )
        {
            throw new WorkflowException( "Unable to create batch, terminating delivery: " + e.getMessage( ) );
        }
        
        log.trace( "prepareNextBatch() - exit" );
    }
    
    /**
     * allocate packages to the batch.
     */
    private void allocatePackagesToBatch( UnitOfWork  uow, WorkflowData workflowEngine )
      throws  WorkflowException
    {
        log.trace( "allocatePackagesToBatch() - enter" );
        boolean  complete = false;
        Iterator  pkgIter = null;
        // With no current batch there is nothing to fill. Returning to PREPARING_NEXT_BATCH lets
        // the probe decide whether a new batch is needed.
        if ( m_batch == null )
        {
            log.debug( "In allocatePackagesToBatch() but there is no batch, move back to prepare next batch..." );
            // prepare next batch
            moveToState( BureauDeliveryRequestState.PREPARING_NEXT_BATCH );
            log.trace( "allocatePackagesToBatch() - return1" );
            return;
        }
        // If the batch already holds packages, its first package serves as the template for what
        // else may join it. This lets a part-filled batch resume across steps. Only an empty batch
        // falls back to probing for one unallocated package.
        Iterator batchPackagesIter = m_batch.getFirstPackage( uow );
        // Assertions run only with -ea; the null test below also covers the case when they are
        // off.
        assert batchPackagesIter != null : "Subsequent code assumes a non-null value for batchPackagesIter";
        if ( log.isDebugEnabled() )
        {
          log.debug( "The batch has packages? : " 
            + ( batchPackagesIter != null ? new Boolean( batchPackagesIter.hasNext() ) : batchPackagesIter ) );
        }
        Iterator unallocatedIter = null;

        DeliveryPackage  pkg = null;        
        if ( batchPackagesIter == null || !batchPackagesIter.hasNext() )
        {
            log.trace( "getting unallocated packages" );
            unallocatedIter = getUnallocatedPackages( uow, 1, null );
            if ( log.isDebugEnabled() )
            {
              log.debug( "unallocated packages?: "
                + ( unallocatedIter != null ? new Boolean( unallocatedIter.hasNext() ) : unallocatedIter ) );
            }
        }
        // The loop normally runs once, because complete is set below whatever happens. It repeats
        // only when a package is aborted as invalid. The next candidate then comes from the same
        // iterator; once that is exhausted, pkgIter stays null and no packages are added.
        while ( !complete )
        {
            pkgIter = null; // reset
            try
            {
                if ( unallocatedIter == null )
                {
                    if ( batchPackagesIter.hasNext() )
                    {
                        log.trace( "getting next package from batch" );
                        pkg = ( DeliveryPackage )batchPackagesIter.next();
                    }
                    else
                    {
                        log.trace( "allocation complete 1" );
                        complete = true;
                    }
                }
                else if ( unallocatedIter.hasNext() )
                {
                    log.trace( "getting next unallocated package" );
                    pkg = ( DeliveryPackage )unallocatedIter.next();
                }
                else
                {
                    log.trace( "allocation complete 2" );
                    complete = true;
                }
    
                if ( !complete && ( getBureauDestination() instanceof BatchBureau || getBureauDestination() instanceof DirectBureau ) )
                {
                    log.trace( "getting packages like this one..." );
                    // Packages come from a parent-session query and must be registered in this
                    // unit of work before they are changed.
                    pkg = ( DeliveryPackage )uow.registerExistingObject( pkg );
                    // Pull other DPs that meet our criteria...
                    pkgIter = getPackagesLike( pkg, uow, getBureauDestination() instanceof BatchBureau
                        ? ( (BatchBureau) getBureauDestination() ).getMaxDPsPerFile()
                        : ( (DirectBureau) getBureauDestination() ).getMaxDPsPerFile() );
                    if ( log.isDebugEnabled() )
                    {
                      log.debug( "retrieved similar packages" 
                        + ( pkgIter != null ? new Boolean( pkgIter.hasNext() ) : pkgIter ) );
                    }
                }
                log.trace( "allocation complete 3" );
                complete = true;
            }
            catch ( InvalidDeliveryPackageException e )
            {
                log.warn( "Aborting package", e );
                abortPackage( uow, pkg, "Invalid package: " + e.getMessage() );
            }
        } // end while
        
        // The branch must match the one taken in prepareNextBatch(). With one package per file,
        // only the template package itself is added.
        if ( getBureauDestination() instanceof BatchBureau )
        {
            log.trace( "Batch bureau, adding packages to batch" );
            addPackagesToBatch( pkgIter, uow, workflowEngine );
        }
        else if ( getBureauDestination() instanceof DirectBureau 
               && ( ( DirectBureau ) getBureauDestination() ).getMaxDPsPerFile() == 1 )
        {
            log.trace( "Direct bureau and max DPs per file == 1, adding single package to batch" );        
            addPackagesToBatch( pkg, uow, workflowEngine );
        }
        else if ( getBureauDestination() instanceof DirectBureau 
               && ( ( DirectBureau ) getBureauDestination() ).getMaxDPsPerFile() > 1 )
        {
            log.trace( "Direct bureau and max DPs per file > 1, adding packages to batch" );
            addPackagesToBatch( pkgIter, uow, workflowEngine );
        }        
        log.trace( "allocatePackagesToBatch() - exit" );
    }
    private void allocateDirectPackagesToBatch( UnitOfWork  uow, WorkflowData workflowEngine )
    throws  WorkflowException
    {
        if ( m_batch == null )
        {
            log.trace( "In allocatePackagesToBatch() but there is no batch, move back to prepare next batch..." );
            moveToState( BureauDeliveryRequestState.PREPARING_NEXT_BATCH );
            return;
        }

        Iterator unallocatedIter = null;

        DeliveryPackage  pkg = null;        
    
        unallocatedIter = getUnallocatedDirectPackages( uow );
    
        // pkg ends up holding the last package returned. Only that one is added; others are left
        // for later passes.
        while ( unallocatedIter.hasNext() )
        {
            pkg = ( DeliveryPackage )unallocatedIter.next();
        }
        
        // This batch was created without checking for packages first. If none turn up, it is
        // deleted here and the request ends.
        if ( pkg == null )
        {
            // no more packages - drop the empty batch, the request is complete
            uow.deleteObject( m_batch );
            m_batch = null;
            moveToState( BureauDeliveryRequestState.COMPLETE );
            return;
        }
        addPackagesToBatch( pkg, uow, workflowEngine );
    }
    
    /**
     * Try to add this list of packages to the batch
     */
    private void addPackagesToBatch( Iterator  iter, UnitOfWork  uow, WorkflowData  workflowEngine )
    {
        log.trace( "addPackagesToBatch() - enter" );
        String title = "addPackagesToBatch(): ";
        try
        {
            // The refresh rereads the batch from the database after registering it, so populate()
            // works on the stored batch rather than on a copy held from an earlier step.
            m_batch = ( BureauDeliveryBatch )uow.registerExistingObject( m_batch );
            m_batch = ( BureauDeliveryBatch )uow.refreshObject( m_batch );
            DeliveryPackage  pkg = null;
            int packagesProcessed = 0;
            boolean deliveryIterHasNext = false;
            if ( log.isDebugEnabled() )
            {
                log.debug( "package iterator has next?: " + ( iter != null ? new Boolean( iter.hasNext() ) : iter ) );
                log.debug( "packages per commit: " + m_packagesPerCommit );
            }
            
            // The loop stops at the first of three conditions: no iterator, no more packages, or
            // the per-commit cap. hasNext() is stored before the cap is tested, so when the cap
            // ends the loop, deliveryIterHasNext is still true. With a cap of 100 and 150
            // candidates, 100 packages are taken, the loop exits with deliveryIterHasNext true,
            // and packagesProcessed reads 101 because of the post-increment.
            while ( ( iter != null ) && ( deliveryIterHasNext = iter.hasNext() ) && ( packagesProcessed++ < m_packagesPerCommit ) )
            {
                log.trace( "getting next package..." );
                pkg = ( DeliveryPackage )iter.next();                

                // Only take packages created before the request time recorded in this DeliveryRequest.
                if ( pkg.getDeliveryPackageCreatedDate().getTime() < m_requestTime.getTime() )
                {
                    pkg = ( DeliveryPackage )uow.registerExistingObject( pkg );
                    pkg = ( DeliveryPackage )uow.refreshObject( pkg );
                    if ( !m_batch.populate( pkg ) )
                    {
                        // Delivery Package added to the batch
                        log.trace( "added current package to batch" );
                        m_packagesWaiting++;
                        
                    }
                }
            } // end while
            log.trace( "finished iterating over packages" );
            if ( log.isDebugEnabled() )
            {
              log.debug( "package iterator has next?: " + ( iter != null ? new Boolean( iter.hasNext() ) : iter ) );
              log.debug( "packages processed: " + packagesProcessed );
              log.debug( "batch is full?: " + m_batch.isFull() );
              log.debug( "batch is empty?: " + m_batch.isEmpty() );
            }
            // pass batch to engine only if full, or non-empty with no more packages
            if ( m_batch.isFull() || !( deliveryIterHasNext || m_batch.isEmpty() ) )
            {
                if ( log.isTraceEnabled() )
                {
                    log.trace( title + "Batch is full/complete, passing to workflow engine." );
                }

                // Batch bureaus only change state here; the batch is handed over on the following
                // step by passBatchToWorkflow(). Direct bureaus hand the batch over within this
                // same step.
                if ( getBureauDestination() instanceof BatchBureau )
                {
                    // batch ready to be passed to the workflow
                    moveToState( BureauDeliveryRequestState.PASS_BATCH_WORKFLOW );
                }
                else if ( getBureauDestination() instanceof DirectBureau && ( ( DirectBureau )getBureauDestination() ).getMaxDPsPerFile() == 1 ) 
                {
                    // With one package per file, a direct request ends after a single batch.
                    moveToState( BureauDeliveryRequestState.COMPLETE ); 
                    log.trace( "passing batch to workflow" );
                    BureauDeliveryBatchHelper.passBatchToWorkflow( m_batch, uow, workflowEngine );
                }
                else if ( getBureauDestination() instanceof DirectBureau && ( ( DirectBureau )getBureauDestination() ).getMaxDPsPerFile() > 1 )
                {
                    moveToState( BureauDeliveryRequestState.PREPARING_NEXT_BATCH );
                    log.trace( "passing batch to workflow" );
                    BureauDeliveryBatchHelper.passBatchToWorkflow( m_batch, uow, workflowEngine );
                }
            }
            else
            {
                // No more packages and the batch stayed empty - drop the batch
                if ( !deliveryIterHasNext && m_batch.isEmpty() )

                {
                    if ( log.isTraceEnabled() )
                    {
                        log.trace( title 
                            + "There seem to be no more DPs to deliver, but we have an empty batch, "
                            + "removing empty batch and moving to PREPARE_NEXT_BATCH to complete." );
                    }
                    // For direct bureaus with more than one package per file, an empty batch is
                    // not the end. The request goes back to PREPARING_NEXT_BATCH, where the
                    // one-row probe decides whether to complete.
                    if ( getBureauDestination() instanceof BatchBureau )
                    {
                        moveToState( BureauDeliveryRequestState.COMPLETE );
                    }
                    else if ( getBureauDestination() instanceof DirectBureau && ( ( DirectBureau )getBureauDestination() ).getMaxDPsPerFile() == 1 ) 
                    {
                        moveToState( BureauDeliveryRequestState.COMPLETE ); 
                    }
                    else if ( getBureauDestination() instanceof DirectBureau && ( ( DirectBureau )getBureauDestination() ).getMaxDPsPerFile() > 1 )
                    {
                        moveToState( BureauDeliveryRequestState.PREPARING_NEXT_BATCH );
                    }

                    // removeBatch
                    log.trace( "deleting batch" );
                    uow.deleteObject( m_batch );
                    m_batch = null;
                }
            }
        }
        catch( BatchPopulateException e )
        {
            // Potentially we could have called passBatchToWorkflow twice - render a warning.
            // If our current batch is empty assume it was put onto the workflow engine and allow another one to be created.
            if ( !m_batch.isEmpty() )
            {
                Message.alarm( "BatchPopulateException occurred - batch (" + m_batch.toString()
                               + ") is in an unexpected state not dispatching in case we already have!! "
                               + "Workflow engine should manage this batch. ...continuing.  Exception: " + e.getMessage( ) );
                
            }
            else
            {
                log.error( "BatchPopulateException occurred - re-trying", e );
            }
        }
        if ( m_batch != null )
        {
            if ( log.isTraceEnabled() )
            {
                log.trace( title + "Added to batch "
                           + m_batch.getBatchId() + ", Current Size: "
                           + m_batch.numberOfPackagesInBatch() );
            }
        }
        log.trace( "addPackagesToBatch() - exit" );
    }
    
    
    /*
     * Pass this currently created batch of packages to the workflow engine for 
     * processing.
     */
    private void passBatchToWorkflow( UnitOfWork  uow, WorkflowData workflowEngine )
    {
        m_batch = ( BureauDeliveryBatch )uow.registerExistingObject( m_batch );
        m_batch = ( BureauDeliveryBatch )uow.refreshObject( m_batch );
        
        BureauDeliveryBatchHelper.passBatchToWorkflow( m_batch, uow, workflowEngine );
        
        // The ONEBATCH.ONEFILE property makes the request end after its first dispatched batch;
        // otherwise the next batch is prepared.
        if ( ONEBATCH_ONEFILE ) 
        {
            moveToState( BureauDeliveryRequestState.COMPLETE );
        }  
        else
        { 
            moveToState( BureauDeliveryRequestState.PREPARING_NEXT_BATCH );
            
        }
    }

    /**
     * Add this single package to the batch and pass the batch to the workflow engine
     */
    private void addPackagesToBatch( DeliveryPackage pkg, UnitOfWork  uow, WorkflowData  workflowEngine )
    {
        String title = "addPackagesToBatch() with DP: ";
        try
        {
            m_batch = ( BureauDeliveryBatch )uow.registerExistingObject( m_batch );
            m_batch = ( BureauDeliveryBatch )uow.refreshObject( m_batch );
            if ( log.isTraceEnabled() )
            {
                log.trace( "m_batch = " + m_batch + " packageid = " + pkg.getPackageId() );
            }
    
            pkg = ( DeliveryPackage )uow.registerExistingObject( pkg );
            if ( !m_batch.populate( pkg ) )
            {
                // Delivery Package added to the batch
                log.trace( "added single package to batch" );
                m_packagesWaiting++;
            }
            
            if ( log.isTraceEnabled() )
            {
                log.trace( title + "passing to workflow engine." );
            }
            // The state is set before the hand-over, and it is the same whether or not populate()
            // added the package.
            moveToState( BureauDeliveryRequestState.PREPARING_NEXT_BATCH ); // next package
            BureauDeliveryBatchHelper.passBatchToWorkflow( m_batch, uow, workflowEngine );

        }
        catch( BatchPopulateException e )
        {
            // Potentially we could have called passBatchToWorkflow twice - render a warning.
            // If our current batch is empty assume it was put onto the workflow engine and allow another one to be created.
            if ( !m_batch.isEmpty() )
            {
                Message.alarm( "BatchPopulateException occurred - batch (" + m_batch.toString()
                               + ") is in an unexpected state not dispatching in case we already have!! "
                               + "Workflow engine should manage this batch. ...continuing.  Exception: " + e.getMessage( ) );
                
            }
            else
            {
                log.error( "BatchPopulateException occurred - re-trying", e );
            }
        }
        if ( m_batch != null )
        {
            if ( log.isTraceEnabled() )
            {
                log.trace( title + "Added to batch "
                           + m_batch.getBatchId() + ", Current Size: "
                           + m_batch.numberOfPackagesInBatch() );
            }
        }
    }

    
    
    /**
     * Cancel the request - well also cancel all outstanding batches of this request...
     * 
     * @param uow our unit of work in which this call was made
     */
    private void cancelRequest( UnitOfWork  uow )
    {
        BureauDeliveryBatch  batch = null;
       
        if ( log.isTraceEnabled() )
        {
            log.trace( "Cancelling all batches of this request: requestOID=" + m_primaryKey );
        }
        
        // Every batch of this request is cancelled, whatever state it is in, before the request
        // itself becomes CANCELLED.
        Iterator  iter = getBatches( uow );
        
        while( ( iter != null ) && ( iter.hasNext() ) )
        {
            batch = ( BureauDeliveryBatch )iter.next();
            batch.cancelBatch( );
        }
        // cancelled
        moveToState( BureauDeliveryRequestState.CANCELLED );
    } 
    
    
    /**
     * Determine if the BureauDeliveryRequest is currently waiting for an event to occur.
     *
     * @return boolean indicating whether or not we are in a waiting state.
     */
    public boolean awaitingEvent()
    {
        // Bureau Delivery Request should not be handling events!
        return false;
    }
    
    public void moveToNextState()
      throws WorkflowException
    {
       // The engine must call moveToNextState(WorkflowData); this overload always fails.
       throw new WorkflowException( "Wrong implementation of moveToNextState() called" );
    
    }
    
    /**
     * Move to the next state of BureauDeliveryRequest processing. 
     * Prepare next batch - Create a new batch.  
     * Query packages - Run query to find which packages to add to current batch.
     * Batch complete - pass the batch to the workflow engine.
     * Completed - when no new/unassigned packages exist.
     */
    public void moveToNextState( WorkflowData workflowEngine )
      throws WorkflowException
    {
        if ( log.isTraceEnabled() )
        {  
            log.trace( "BureauDeliveryRequest [" + m_primaryKey + "] moves to nextState "
                       + BureauDeliveryRequestState.getDescription( m_state ) );
        }
        UnitOfWork  uow = WorkflowServices.getUnitOfWork();

        // One transition per engine call. BATCH_COMPLETED, CANCELLED and COMPLETE do nothing here,
        // and nothing in this switch leads out of BATCH_COMPLETED.
        switch ( m_state )
        {
            case BureauDeliveryRequestState.PENDING: // requested
                moveToState( BureauDeliveryRequestState.PREPARING_NEXT_BATCH );
                break;
    
            case BureauDeliveryRequestState.PREPARING_NEXT_BATCH: // prepare next batch
                prepareNextBatch( uow );
                break;
                
            case BureauDeliveryRequestState.ALLOCATING_PACKAGES_TO_BATCH: // query packages
                // Direct bureaus are tested first. A direct bureau with a per-file limit below 1
                // matches no branch, so the state stays unchanged.
                if ( getBureauDestination() instanceof DirectBureau &&
                     ((DirectBureau)getBureauDestination()).getMaxDPsPerFile() == 1 )
                {
                    allocateDirectPackagesToBatch( uow, workflowEngine );
                } 
                else if ( getBureauDestination() instanceof DirectBureau &&
                     ((DirectBureau)getBureauDestination()).getMaxDPsPerFile()  > 1 )
                {
                    allocatePackagesToBatch( uow, workflowEngine );
                } 
                else 
                if ( getBureauDestination() instanceof BatchBureau )
                {
                    allocatePackagesToBatch( uow, workflowEngine );
                }       
                break;
                
            case BureauDeliveryRequestState.BATCH_COMPLETED: // delivery complete
                break;
  
            case BureauDeliveryRequestState.CANCELLED: // cancelled
                break;
                
            case BureauDeliveryRequestState.CANCELLING: // cancel requested
                cancelRequest( uow );
                break;
                
            case BureauDeliveryRequestState.COMPLETE: // completed
                break;
                
            case BureauDeliveryRequestState.PASS_BATCH_WORKFLOW: // batch complete
                passBatchToWorkflow( uow, workflowEngine );
                break;
                
                              
            // An unknown state goes straight to CANCELLED. cancelRequest() is not run, so this
            // request's batches are left as they are.
            default:
                Message.alarm( "Bureau Delivery Request [" + toString() + "] is in an invalid state - CANCELLING" );
                moveToState( BureauDeliveryRequestState.CANCELLED );
        }
      
      
    }

    private void logStateTransition( int code )
    {        
        // For batch-bureau requests m_packageId is null, and the line starts with "null".
        log.info( m_packageId + ", moving to state " + BureauDeliveryRequestState.getDescription( code ) );
    }
    
    
    public boolean subTxnsInNextStateChange()
    {
        // none
        return false;
    }
    
    public boolean processSubTxn( WorkflowWithSubTxns subTxn )
      throws WorkflowException
    {
        // none
        return false;
    }
    
    /**
     * Get an array of resources that this workflow requires in order to proceed
     * from its current state.
     * @return String array containing names of various resources.
     **/
    public String[] getRequiredResources()
    {
        return new String[0];
    }
    
    /**
     * The request is complete once it is completed or cancelled.
     */
    public boolean isComplete()
    {
        // CANCELLING is not complete; the request still needs one more step to cancel its batches.
        return ( ( m_state == BureauDeliveryRequestState.COMPLETE ) ||
                 ( m_state == BureauDeliveryRequestState.CANCELLED ) );
    }
    
    /**
     * Get the primary key OID
     * @return OID
     */ 
    public BigDecimal getPrimaryKey()
    {
        return m_primaryKey;
    }
    
    /*
     * Return a strategy-specific create of a BatchBuilder.
     */
    public BatchBuilder getBuilder( DeliveryPackage  pkg, boolean noFileBuild, BigDecimal batchOID )
      throws DeliveryPackageGroupException, DeliverPackagesException, ExternalProblemException
    {
        BatchBuilder builder = null;
        
        try
        {
            // For any destination that is neither a BatchBureau nor a DirectBureau, null is
            // returned.
            if ( getBureauDestination() instanceof BatchBureau )
            {
                builder =  BatchHelperFactory.getInstance().createBatchBuilder( ( BatchBureau )getBureauDestination(), pkg, noFileBuild, batchOID );
            }
            else if ( getBureauDestination() instanceof DirectBureau )
            {
                builder =  BatchHelperFactory.getInstance().createBatchBuilder( ( DirectBureau )getBureauDestination(), pkg, noFileBuild, batchOID );
            }
            return builder;
        }        
        catch ( BatchHelperFactoryException e )
        {
            throw new ExternalProblemException( "createBuilder() failure: " + e.toString() );
        }
    }
    
    /*
     * Obtain the appropriate BatchDispatcher for this request.
     */
    public BatchDispatcher getDispatcher( UnitOfWork uow )
      throws DeliverPackagesException
    {
        BatchDispatcher dispatcher = null;
        
        try
        {
            dispatcher = BatchRetrieverDispatcherFactory.getInstance().getBatchDispatcher( getBureauDestination(), 
            		InboundFileType.DELIVERY_PACKAGE );
        
            // A null dispatcher is turned into an exception, so callers never receive null.
            if ( dispatcher == null )
            {
                throw new DeliverPackagesException( "Could not create a dispatcher." );
            }
    
            return dispatcher;
        }
        catch( BatchRetrieverDispatcherFactoryException e )
        {
            throw new DeliverPackagesException( "Could not create a dispatcher: " + e );
        }
    }


    /**
     * Get the appropriate BatchNotifier for this batch.
     */
    public BureauNotifier getNotifier( UnitOfWork  uow )
    {
        BureauNotifier  notifier = null;

        try
        {
            // Unlike sendClientNotification(), this requires a non-null scope. A factory failure
            // raises an alarm and returns null.
            notifier = BureauNotifierFactory.getInstance( ).createBureauNotifier(
                                                                       getBureauDestination().getScope().getName(),
                                                                       getBureauDestination().getDestinationId() );
        }
        catch ( BureauNotifierFactoryException e )
        {
            Message.alarm( "Unable to create notifier [" + this + "]:", e );
        }

        return notifier;
    }

    protected short getDeliveryClientId()
    {
        // The setter only accepts a short, so the cast never loses a value set through it.
        return ( short )m_deliveryClientId;
    }
    protected void setDeliveryClientId( short clientId )
    {
        m_deliveryClientId = clientId;
    }


    public long getPriority()
    {
        // Every request reports the same fixed priority.
        return 100;
    }


    /**
     * Process an event.
     * @param delivered number of packages delivered.
     * @param data event data, not used.
     */
    public void processEvent( int delivered, Object data )
    {
        // Delivered counts add up across events; each event moves the request to BATCH_COMPLETED.
        m_packagesDelivered += delivered;
        // delivery complete
        moveToState( BureauDeliveryRequestState.BATCH_COMPLETED );
    }

    /**
     * Set the workflow that we are a part of.
     */
    public void setParentWorkflow( Workflow workflow )
    throws WorkflowException
    {
        m_parentWorkflow = workflow;
    }
    
    public void setPackagesDelivered( int d )
    {
        m_packagesDelivered = d;
    }

    public int getPackagesDelivered()
    {
        return m_packagesDelivered;
    }

    /**
     * Get the Workflow that created us.  May be null in the case of a 
     * secondary workflow.
     */
    public Workflow getParentWorkflow()
    throws WorkflowException
    {
        return m_parentWorkflow;
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer( "GenericBureauDeliveryRequest: " );
        
        // Requires the bureau destination to be set.
        buf.append( "requestOID=" + m_primaryKey )
           .append( ",destinationId=" + getBureauDestination().getDestinationId() )
           .append( ",requestTime=" + m_requestTime )
           .append( ",deliveryClientId=" + getDeliveryClientId() )
           .append( ",failed=" + m_packagesFailed )
           .append( ",state=" + BureauDeliveryRequestState.getDescription( m_state ) );
            
        return buf.toString();
    }
    
        
  /**
   * Called by the workflow engine to advance this request to its next state.
   * @param workflowEngine the calling workflow engine data
   */
  public WorkflowReturn workflowMessage ( WorkflowData  workflowEngine )
  {
    log.trace( "workflowMessage() - enter" );
    if ( log.isDebugEnabled() )
    {
      log.debug( "Called by Workflow Engine - GenericBureauDeliveryRequest instance: " + this.hashCode() );
    }
    
    try
    {
            moveToNextState( workflowEngine );
        }
      catch ( WorkflowException  we )
          {
          log.trace( "workflowMessage() - return1" );
            // No exception reaches the engine. Each one becomes a retrying result, and m_state
            // keeps whatever value it held when the exception was thrown.
            return WorkflowReturn.createRetrying( 0, "Workflow exception caught", we ); 
        }
      catch ( ClassCastException we )
        {
        log.trace( "workflowMessage() - return2" );
          return WorkflowReturn.createRetrying( 0, "ClassCastException caught", we ); 
        }
      catch ( Exception we )
        {
        log.trace( "workflowMessage() - return3" );
          return WorkflowReturn.createRetrying( 0, "Exception caught", we ); 
        }

      // COMPLETE maps to completed and CANCELLED to failed. Every other state returns succeeded so
      // the engine calls again.
      if ( m_state == BureauDeliveryRequestState.COMPLETE )
        {
        log.trace( "workflowMessage() - return4" );
          return WorkflowReturn.createCompleted();
        }
      else if ( m_state == BureauDeliveryRequestState.CANCELLED )
        {
        log.trace( "workflowMessage() - return5" );
          return WorkflowReturn.createFailed();
        }
      
    log.trace( "workflowMessage() - return6" );
      return WorkflowReturn.createSucceeded();
    }
  
  /**
   * Called when an event is delivered to this item.  Events are not processed.
   */
  public WorkflowReturn workflowEvent ( WorkflowData  workflow, int eventNumber, Serializable data )
    {
    log.trace( "workflowEvent()" );
      if ( log.isDebugEnabled() )
      {
        log.debug( "Called by Workflow Engine - GenericBureauDeliveryRequest instance: " + this.hashCode() );
      }
      
    return WorkflowReturn.createSucceeded();
    }
  

  /**
   * Event that is delivered when (and if) the this workflow times out.
   */
  public WorkflowReturn workflowTimedOut ( WorkflowData  workflow )
    {
    log.trace( "workflowTimedOut()" );
      if ( log.isDebugEnabled() )
      {
        log.debug( "Called by Workflow Engine - GenericBureauDeliveryRequest instance: " + this.hashCode() );
      }
      // A timeout is always reported as a failure, whatever the current state.
      return WorkflowReturn.createFailed();
    }
      
  

/**
  * Notification of a joined workflow.
  * @param workflow This workflow's data.
  * @param componentSucceeded Did this join succeed?
  * @param componentData Data being joined to us.
  */
  public WorkflowReturn workflowJoin(WorkflowData workflow, boolean  componentSucceeded, WorkflowData componentData  )
    {
    log.trace( "workflowJoin()" );
      if ( log.isDebugEnabled() )
      {
        log.debug( "Called by Workflow Engine - GenericBureauDeliveryRequest instance: " + this.hashCode() );
      }
      
      return WorkflowReturn.createSucceeded();
    }
    
    

  /**
   * Called when we have completely joined.
   * @return Workflow status to assign to self.
   */
  public WorkflowReturn workflowFullyJoined(WorkflowData workflow)
    {
    log.trace( "workflowFullyJoined()" );
      if ( log.isDebugEnabled() )
      {
        log.debug( "Called by Workflow Engine - GenericBureauDeliveryRequest instance: " + this.hashCode() );
      }
      
      return WorkflowReturn.createSucceeded();
    }
  

  public void setWorkflowStubOID( BigDecimal oid )
    {
    log.trace( "setWorkflowStubOID()" );
      if ( log.isDebugEnabled() )
      {
        log.debug( "Called by Workflow Engine - GenericBureauDeliveryRequest instance: " + this.hashCode() );
      }
      // not used
    }



  public String getProfilingContext( WorkflowData workflowEngine )
    {
    log.trace( "getProfilingContext()" );
      if ( log.isDebugEnabled() )
      {
        log.debug( "Called by Workflow Engine - GenericBureauDeliveryRequest instance: " + this.hashCode() );
      }
    return "GenBurDel " + BureauDeliveryRequestState.getDescription( m_state );
    }



  public String getLoggingContext( WorkflowData workflowEngine )
    {
    log.trace( "getLoggingContext()" );
      if ( log.isDebugEnabled() )
      {
        log.debug( "Called by Workflow Engine - GenericBureauDeliveryRequest instance: " + this.hashCode() );
      }
    // getPrimaryKey() must be set by the time this is called, or toString() fails on null.
    return "GenBurDel[" + getPrimaryKey().toString() + "]";
  }


 /**
  * Whether or not resources should be locked on behalf of the workflow before calling its processor
  * @return Boolean indicating whether or not resources should be locked on behalf of the workflow before calling its processor.
  */
  public Boolean shouldLockWorkflow()
    {
    log.trace( "shouldLockWorkflow()" );
      if ( log.isDebugEnabled() )
      {
        log.debug( "Called by Workflow Engine - GenericBureauDeliveryRequest instance: " + this.hashCode() );
      }
      // The workflow should not be locked by default.
       return null;  
     }

  public String getPackageId()
  {
      return m_packageId;
  }
  
  public void setPackageId( String packageId )
  {
      m_packageId = packageId;
  }
  
  /**
   * <p>Get a string to track a particular instance of this workflow.</p>
   * <p>Return null to indicate we don't want to be stored.</p>
   * @return null, or a string to track us by.
   */
      
    public String getTrackingId()
    {
        log.trace( "getTrackingId()" );
        if ( log.isDebugEnabled() )
        {
          log.debug( "Called by Workflow Engine - GenericBureauDeliveryRequest instance: " + this.hashCode() );
        }
        // A tracking id is returned only for requests with a packageId, and only when the
        // ParkWorkflow property is exactly "false". If the property is absent, null is returned.
        // The property is read on every call.
        return  ( m_packageId != null && "false".equals(System.getProperty("ParkWorkflow"))) ? m_packageId : null;
    }

}
