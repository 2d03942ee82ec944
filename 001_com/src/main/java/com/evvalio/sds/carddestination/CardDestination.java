package com.evvalio.sds.carddestination;

import com.evvalio.sds.carddestination.exception.DuplicateCardDestinationException;
import com.evvalio.sds.carddestination.exception.NoPackagesException;
import com.evvalio.sds.databaseproject.QueryHelper;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.DeliveryPackageHelper;
import com.evvalio.sds.deliverypackage.DeliveryPackageResult;
import com.evvalio.sds.deliverypackage.DeliveryPackageState;
import com.evvalio.sds.deliverypackage.DeliveryVisitor;
import com.evvalio.sds.deliverypackage.exception.CancelPackageException;
import com.evvalio.sds.deliverypackage.exception.CardTerminalException;
import com.evvalio.sds.deliverypackage.exception.DuplicateDeliveryPackageException;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.deliverypackage.exception.InvalidDeliveryPackageException;
import com.evvalio.sds.deliverypackage.exception.VisitFailedException;
import com.evvalio.sds.destination.CommonDestinationGroupImpl;
import com.evvalio.sds.destination.CommonDestinationImpl;
import com.evvalio.sds.destination.DestinationHolder;
import com.evvalio.sds.destination.DestinationListener;
import com.evvalio.sds.destination.DestinationResult;
import com.evvalio.sds.destination.exception.DeliverPackagesException;
import com.evvalio.sds.destination.exception.DeliveryInProgressException;
import com.evvalio.sds.destination.exception.InvalidCardIdException;
import com.evvalio.sds.exception.InvalidArgumentException;
import com.evvalio.sds.exception.InvalidStateException;
import com.evvalio.standardinfrastructure.database.CursoredStreamIterator;
import com.evvalio.standardinfrastructure.multiissuer.Area;
import com.evvalio.standardinfrastructure.multiissuer.Scope;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.eclipse.persistence.expressions.Expression;
import org.eclipse.persistence.expressions.ExpressionBuilder;
import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.ValueHolderInterface;
import org.eclipse.persistence.queries.CursoredStream;
import org.eclipse.persistence.queries.ReadAllQuery;
import org.eclipse.persistence.sessions.Session;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * CardDestination represents the smart card once it has been delivered to with SDS Delivery Packages.
 * 
 * <br>
 * Sub-class of CommonDestinationImpl
 */
public class CardDestination extends CommonDestinationImpl
{
    
    //==============================================
    // PRIVATE VARIABLES
    //==============================================
    private static Logger logger = Logger.getLogger(CardDestination.class);
    
    /** Number of Milliseconds per second. **/
    public static final int MILLISECONDS_PER_SECOND = 1000;
    
    /** String representation of the Card Id on the Smart Card itself. */
    private String m_cardId = null;

    /** Estimated Delivery Time for installing all of the packages. */
    private int m_estimatedDeliveryTime = 0;
    
    /** Total number of Delivery Elements. */
    private int m_totalDeliveryElements = 0;
    /** Number of completed Delivery Elements. */
    private int m_completedElements = 0;
    /** Number of failed Delivery Elements. */
    private int m_failedElements = 0;

    /** Listener object. */
    private DestinationListener m_destinationListener = null;
   
    /**
     * The package that is currently being delivered by this card destination.
     */
    private ValueHolderInterface m_currentPackage = new ValueHolder();

    //==============================================
    // PUBLIC METHODS
    //==============================================

    public static CardDestination locateByCardId
    (
        UnitOfWork uow,
        String cardScope,
        String cardId
    )
        throws DuplicateCardDestinationException
    {
        CardDestination dest = null;
        // Select destinations by card id, optionally restricted to the scope.
        ExpressionBuilder builder = new ExpressionBuilder();
        Expression cardIdExp = builder.get("m_cardId").equal(cardId);
        if(cardScope!=null){
        	Expression scopeExp = builder.get("m_area").get("scope").get("name").equal(cardScope);
        	cardIdExp = cardIdExp.and(scopeExp);        	
        }
        // Run the query and return the CardDestination objects that match it.
        Vector destinations = uow.readAllObjects(CardDestination.class, cardIdExp);
        
        // Two or more matches throw, and no match returns null. Without a scope, matches from
        // every scope count, so one card id used in two scopes is reported as a duplicate.
        if(destinations.size() > 1)
        {
            String message = "Found multiple CardDestinations with cardId=" + cardId;
            throw new DuplicateCardDestinationException(message);
        }
        if(destinations.isEmpty())
        {
            dest = null;
        }
        else
        {
            dest = (CardDestination) destinations.elementAt(0);
        }
        return dest;
    }
    
    public static CardDestination locate
    (
        UnitOfWork uow,
        String scope,        
        String destinationId
    )
        throws DuplicateCardDestinationException
    {
        String title = "CardDestination.locate(): ";
        CardDestination dest = null;
        // Select destinations by destination id, optionally restricted to the scope.
        ExpressionBuilder bldr = new ExpressionBuilder();
        Expression destIdExp = bldr.get("m_destinationId").equal(destinationId);
        if(scope!=null){
        	Expression scopeExp = bldr.get("m_area").get("scope").get("name").equal(scope);
        	destIdExp = destIdExp.and(scopeExp);        	        	
        }
        
        Vector destinations = uow.readAllObjects(CardDestination.class, destIdExp);

        // Without a scope, destinations from every scope are matched, so the same destination id
        // in two scopes raises the duplicate error.
        if(destinations.size() > 1)
        {
            String message = "Found multiple Card Destinations in Scope : " + scope + ", with Id = " + destinationId;
            Message.alarm("ERROR " + message);
            logger.error(title + message);
            throw new DuplicateCardDestinationException(message);
        }
        if(destinations.isEmpty())
        {
            dest = null;
        }
        else
        {
            dest = (CardDestination) destinations.elementAt(0);
        }
        return dest;        
    }
    
    /**
     * Return an iterator of CardDestinations from a Holder.
     * 
     * @param uow Session to operate on.
     * @param holder Holder to retrieve destinations from.
     * @return Iterator for all card destinations in the Holder.
     */
    public static Iterator locateAll
    (
        UnitOfWork uow,
        DestinationHolder holder      
    )
        throws InvalidArgumentException
    {

        if (logger.isTraceEnabled())
        {
            logger.trace("CardDestination.locateAll(): holderId=" + (holder != null ? holder.getHolderId() : null));
        }
        if(holder == null){
            throw new InvalidArgumentException("Invalid holder, holder is null");
        }
        ExpressionBuilder builder = new ExpressionBuilder();
        // Limit the queries to only read destinations matching the holder
        Expression exp =
            builder.get("m_parent").equal((CommonDestinationGroupImpl)holder);

        // Do the query, using a cursored stream for super-large query sets.
        ReadAllQuery query = new ReadAllQuery(CardDestination.class, exp);
        // A cursored stream avoids loading every destination at once.
        query.useCursoredStream();
        QueryHelper.setCacheOptionsOnQuery(query);
        
        // The query runs on the parent session, so the destinations returned are not registered in
        // this unit of work. Callers must register them before changing them.
        Session session = uow.getParent();
        return new CursoredStreamIterator((CursoredStream)session.executeQuery(query));
        
    }
    
    //==============================================
    // CONSTRUCTORS
    //==============================================
    public CardDestination()
    {
    }

    public CardDestination
    (
        DestinationHolder holder,
        Area area,        
        String cardId
    )
        throws InvalidCardIdException
    {
        super(cardId, area, 1, holder);
        // The holder must be non-null, because its id is read here. The cardId null check below
        // runs only after super and makeDestinationID have already received it.
        m_destinationId=OnLineCardDestination.makeDestinationID(holder.getHolderId(), cardId);
        setHolder(holder);
        if (cardId != null)
        {
            m_cardId = cardId;
        }
        else
        {
            throw new InvalidCardIdException("Card Id is NULL");
        }
    }

    //==============================================
    // STATIC METHODS
    //==============================================
    /**
     * Creates a new CardDestination.
     * 
     * @param holder DestinationHolder.
     * @param area Scope for this destination.
     * @param cardId CardId for this Package.
     * @param unitOfWork Database.
     * 
     * @throws InvalidCardIdException Invalid card id.
     * @throws DuplicateCardDestinationException Duplicate Card Destination.
     */
    public static
    CardDestination create
    (
        DestinationHolder holder, 
        Area area, 
        String cardId, 
        UnitOfWork unitOfWork
    )
        throws InvalidCardIdException,
               DuplicateCardDestinationException
    {   
    	String scope = null;
    	if(area != null && area.getScope() != null){
    		scope = area.getScope().getName();
    	}
        // Duplicates are judged by card id, so a second holder cannot get a destination for a card
        // id that already exists in the scope.
        CardDestination dest = CardDestination.locateByCardId(unitOfWork, scope, cardId);
        if (dest != null)
        {
            dest = null;
            throw new DuplicateCardDestinationException("Duplicate CardDestination with cardId=" + cardId);
        }        
        dest = new CardDestination(holder, area, cardId);
        // The object registered with the unit of work is the one returned, and it is kept.
        dest = (CardDestination)unitOfWork.registerNewObject(dest);
        
        return dest;
    }

    /**
     * Creates a new CardDestination.
     * 
     * @param holder DestinationHolder.
     * @param area Scope for this destination.
     * @param cardId CardId for this Package.
     * @param unitOfWork Database.
     * 
     * @throws InvalidCardIdException Invalid card id.
     * @throws DuplicateCardDestinationException Duplicate Card Destination.
     */
    
    public static
    CardDestination createByDestinationID
    (
        DestinationHolder holder, 
        Area area, 
        String cardId, 
        UnitOfWork unitOfWork
    )
        throws InvalidCardIdException,
               DuplicateCardDestinationException
    {   
    	String scope = null;
    	if(area != null && area.getScope() != null){
    		scope = area.getScope().getName();
    	}

        String destinationID = OnLineCardDestination.makeDestinationID(holder.getHolderId(), cardId);
        
        // Duplicates are judged by the destination id made from the holder id and the card id, not
        // by the card id alone.
        CardDestination dest = CardDestination.locate(unitOfWork, scope, destinationID);
        if (dest != null)
        {
            dest = null;
            throw new DuplicateCardDestinationException("Duplicate CardDestination with destinationID=" + destinationID);
        }        
        dest = new CardDestination(holder, area, cardId);
        dest = (CardDestination)unitOfWork.registerNewObject(dest);
        
        return dest;
    }

    //==============================================
    // PROTECTED METHODS
    //==============================================
     
    /**
     * Determines if the delivery package passed in can be submitted to this 
     * destination or not.
     * 
     * @param pkg package to check.
     * @param batchOID Batch Oid associated with the package.
     * @param uow Unit of work.
     *            
     * @throws InvalidDeliveryPackageException if the package card id is null or does not match this destination's card.
     */
    @Override
    protected void isValidForSubmit
    (
        DeliveryPackage pkg,
        BigDecimal batchOID,
        UnitOfWork uow
    )
        throws InvalidDeliveryPackageException, 
               ExternalProblemException
    {
        String cardId = pkg.getCardId();
        // Card ids are matched ignoring case. A package without a card id is always rejected.
        if((cardId != null) && (cardId.equalsIgnoreCase(m_cardId)))
        {
            return;
        }
        throw new InvalidDeliveryPackageException("CardId is null or not matching this destinations card, dest(" + m_cardId + "),pkg(" + cardId + ")");
    }
    
    /**
     * Any work that has to be done to a delivery package after it has been staged but before control returns to the caller.
     * Card destinations need no additional handling.
     * 
     * @param dp package to do work on
     * @param priority Priority of the package to be submitted.
     */
    @Override
    protected synchronized
    void postSubmitHandling
    (
        DeliveryPackage dp, 
        int priority
    ) 
        throws InvalidDeliveryPackageException, 
        	   ExternalProblemException
    {
    }
    
    
    //================================================================================
    // DELIVER METHODS
    //================================================================================

    /**
     * Prepare this destination to deliver its delivery packages.
     * 
     * @param uow Database connection to work against.
     * 
     * @exception DeliveryInProgressException Delivery in progress exception.
     * @exception NoPackagesException no packages exception
     */
    public void prepareToDeliverPackages(UnitOfWork uow)
        throws DeliveryInProgressException, NoPackagesException
    {
        if (logger.isTraceEnabled())
        {
            logger.trace("CardDestination.prepareToDeliverPackages(): cardId=" + m_cardId);
        }

        //First check if this destination is currently delivering
        if (isDelivering(uow)) throw new DeliveryInProgressException("*** Delivery is already in progress ***");

        //Get/Set the package now instead of waiting until deliverPackages().
        DeliveryPackage currentPackage = getNextDeliverablePackage(uow);
        // The package is stored as current before it is encoded, so deliverPackages uses it
        // without looking it up again.
        setCurrentPackage(currentPackage);

        if (currentPackage != null)
        {
            // Prepare (i.e. encode) the package for delivery
            currentPackage.prepareToDeliver(uow);
            // Setup Package Statistics
            m_estimatedDeliveryTime = 0;
            m_totalDeliveryElements = 0;
            m_completedElements = 0;
            m_failedElements = 0;
            // The totals cover every package of this destination, not just the current one. They
            // are counted before cancelExpiredPackages runs, so packages cancelled below are still
            // included.
            m_totalDeliveryElements = getTotalDeliveryElements(uow);
            m_estimatedDeliveryTime = getEstimatedDeliveryTime(uow);
            
            // Cancel any packages that are beyond their "must-install-before" date.
            cancelExpiredPackages(uow);
        }
        else
        {
            //There's no more packages to be delivered
            throw new NoPackagesException("There are no packages to be delivered.");
        }
    }

    /**
     * Deliver the next group of delivery packages that are ready to be
     * delivered.
     * 
     * @param deliveryVisitor Delivery callback.
     * @param uow Database connection to work against.
     * @throws DeliveryInProgressException Delivery in progress exception.
     * @throws NoPackagesException No packages to deliver exception.
     * @throws ExternalProblemException External problem.
     * @throws DeliverPackagesException Generic delivery error.
     */
    public DestinationResult deliverPackages
    (
        DeliveryVisitor deliveryVisitor,
        UnitOfWork uow
    )
        throws DeliveryInProgressException, 
               NoPackagesException,
               ExternalProblemException, 
               DeliverPackagesException,
               CardTerminalException
    {
    	    	
        if(logger.isTraceEnabled())
        {
            logger.trace("CardDestination.deliverPackages(): cardId="+m_cardId);
        }
        if(deliveryVisitor==null){
        	throw new DeliverPackagesException("No Delivery Visitor Supplied.");
        }

        // Send an initial progress notification before any element is completed.
        if(m_completedElements<=0){
        	sendProgressNotification();
        }
 
        DestinationResult destResult = null;         
        boolean continueDelivery = false;        
        // The loop body runs once per call, because continueDelivery is only ever assigned false.
        // Each call delivers at most one package.
        do{
        	continueDelivery = false;
        	//get current package
        	DeliveryPackage currentPackage = getCurrentPackage();
        	//if NULL retrieve the next package in chain
        	if(currentPackage == null){
        		currentPackage = getNextDeliverablePackage(uow);
        		setCurrentPackage(currentPackage);
        		//if current package is provided, prepare it to deliver ( encode )
	            if (currentPackage != null)
	            {
	                currentPackage.prepareToDeliver(uow);
	            }        		
        	}

	        if(currentPackage==null)
	        {
	            throw new NoPackagesException("There are no packages to be delivered.");
	        }
	        if(logger.isTraceEnabled())
	        {
	            logger.trace("CardDestination.deliverPackages(): Delivering Package:"+currentPackage);
	        }
            
	        //BEGIN CARD INTERACTION
	        DeliveryPackageResult pkgResult = null;
	        try
	        {
	            pkgResult = currentPackage.deliver(deliveryVisitor,uow);
	        }
	        catch(VisitFailedException e)
	        {
	        	logger.error("CardDestination.deliverPackages(): cardId="+m_cardId+", Failed Delivery of DP: "+e);
	        	// A failed visit is turned into an abort result, so the result is still recorded
	        	// and the package cleaned up. Any other exception from deliver propagates and
	        	// leaves the package set as current.
	        	pkgResult = currentPackage.abort(uow,e.getMessage());
	        }
	        
	        // When no result comes back, nothing is recorded, the current package is kept and the
	        // method returns null.
	        if (pkgResult != null)
	        {
	        	
	            Message.event("Package Delivery Complete, "+pkgResult);
	            try
	            {
	                // The package is moved to delivering before its results are stored. Argument
	                // and state errors from either call are only logged, and the listener and
	                // cleanup below still run.
	                currentPackage.setToDelivering();
	                Message.event("CardDestination.deliverPackages() - currentPackage set to Delivering");
	                currentPackage.results(uow,pkgResult);
	            }
	            catch(com.evvalio.sds.deliverypackage.exception.InvalidArgumentException iae)
	            {
	                logger.error("InvalidArgumentException iae",iae);
	            }
	            catch(InvalidStateException ise)
	            {
	                logger.error("InvalidStateException iae",ise);
	            }
	    			
	            
	            String scope =  null;
	            if(getScope()!=null){
	            	scope = getScope().getName();
	            }
	    		// The result code is always 0 here, and the scope name is null when this
	    		// destination has no scope.
	    		destResult = new DestinationResult((short) 0, m_destinationId,scope, m_cardId, pkgResult);
	    	    Message.event("Card Destination Delivery Complete, "+destResult);	    	   
	            
	            destResult.setDeliveryPackageResult(pkgResult);
	            
	            if(m_destinationListener!=null){
	                m_destinationListener.deliveryComplete(uow,m_destinationId,destResult);
	            }
	            
	            //cleanup last package
	            cleanupPackage(currentPackage,uow);
	            setCurrentPackage(null);
	        }
        }while(continueDelivery);        
        return destResult;
    }   

    /**
     * Cleanup all the package inforamtion in the last delivery attempt. 
     */
    public void terminateDeliverPackages
	(
		UnitOfWork uow
		
	)
	{
        // Reset package statistics...   
    	m_estimatedDeliveryTime = 0;
	    m_totalDeliveryElements = 0;
	    m_completedElements = 0;
	    m_failedElements = 0;

	    // The counters are reset and the current package is halted, but it stays set as current.
	    DeliveryPackage pkg = getCurrentPackage();
        if ( pkg!= null)
        { 
            pkg.halt();
        }

	}
    
    /**
     * Walk through the packages for a given card and remove all that were
     * delivered unless the package failed delivery, then cancel all 
     * other packages for that card.
     * 
     * @param uow UnitOfWork to operate on.
     */
    public void cleanupPackages
    (
        UnitOfWork uow        
    )
    {
        if (logger.isTraceEnabled())
        {
            logger.trace("CardDestination.cleanupPackages(): called, cardId=" + m_cardId);
        }
    
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        // The property is read on every call, so cleanup can be turned off while the process runs.
        if(Boolean.getBoolean("sds.carddestination.cleanuppackages.disabled") == true)
        {
    		    if(logger.isTraceEnabled())
                {
                    logger.trace("CardDestination.cleanupPackages(): CLEANUP DISABLED (property \"sds.carddestination.cleanuppackages.disabled\" is set).");
                } 
    		    return;
        }
        DeliveryPackage pkg;
    
        Iterator iter = getPackages(uow);
        pkg = null;
        while(iter.hasNext())
        {            
            //iterate to the next entry
            pkg = (DeliveryPackage)iter.next();
            // The package is registered in the unit of work so that the removal and state changes
            // are tracked there.
            pkg = (DeliveryPackage) uow.registerExistingObject(pkg); 
            cleanupPackage(pkg,uow);
        }
    }

    /**
     * Cleanup packages that have been delivered or are in error,
     *  from the destination. 
     * 
     * @param pkg
     * @param uow
     */
    public void cleanupPackage(
    	DeliveryPackage pkg,	//package to cleanup
    	UnitOfWork uow
    )
    {   
    	if (logger.isTraceEnabled())
        {
            logger.trace("CardDestination.cleanupPackage(): called, cardId=" + m_cardId);
        }
    	
    	// The same switch is checked here as well, because deliverPackages calls cleanupPackage
    	// directly.
    	if(Boolean.getBoolean("sds.carddestination.cleanuppackages.disabled") == true)
        {
    		    if(logger.isTraceEnabled())
                {
                    logger.trace("CardDestination.cleanupPackage(): CLEANUP DISABLED (property \"sds.carddestination.cleanuppackages.disabled\" is set).");
                } 
    		    return;
        }
            
        // State 3: delivered
        if(pkg.getState()==DeliveryPackageState.DELIVERED){
            //check for delivery success
            if(pkg.getDeliverySuccess()!=DeliveryPackageResult.SUCCESS){
                //delivery failed: cancel the remaining pending packages.
                logger.trace("Package FAILED delivery (Remove all remaining packages)");
                // A delivered package that did not succeed cancels every pending package of this
                // card, and is then removed itself.
                cancelPendingPackages(uow, "Package CANCELLED due to a previously failed package.");
            }
            if(logger.isTraceEnabled())
            {
                logger.trace("Removing Package (DELIVERED): "+pkg);                
            } 
            removePackage(pkg,uow);
        // States 4 and 5: cancelled or expired
        }else if(pkg.getState()==DeliveryPackageState.CANCELLED || pkg.getState()==DeliveryPackageState.EXPIRED){
            if(logger.isTraceEnabled())
            {
                logger.trace("Removing Package (CANCELLED or EXPIRED): "+pkg);                
            } 
            removePackage(pkg,uow);
        }
    }
    
    /**
     * Cancel all pending packages for this card.
     *              
     * @param uow UnitOfWork.
     * @param reason Reason for the cancel (stored into the package).
     */
    private void cancelPendingPackages
    (
        UnitOfWork uow,
        String reason        
    )
    {
        if(logger.isTraceEnabled())
        {
            logger.trace("CardDestination.cancelPendingPackages(): CardId: "+m_cardId);
        }
        DeliveryPackage pkg = null;
        Iterator iter = getPackages(uow);
        while(iter.hasNext())
        {
            try
            {
                //iterate to the next entry
                pkg = (DeliveryPackage)iter.next();  
                // A working copy is taken before the state check and the cancel, so both act on
                // the object the unit of work tracks.
                pkg = (DeliveryPackage) uow.registerExistingObject(pkg); 
                if(pkg.getState()==DeliveryPackageState.PENDING)
                {
                	if(logger.isTraceEnabled())
                    {
                        logger.trace(reason + ": Package: "+pkg);                
                    }	
                    //Cancel the cards other packages.
                    pkg.cancel(uow,true,DeliveryPackageResult.USER_CANCELLED,reason);
                    removePackage(pkg,uow);
                }            
            }
            catch(CancelPackageException e){
                // A package that cannot be cancelled raises an alarm, and the loop carries on with
                // the remaining packages.
                Message.alarm("Unable to Cancel Package: "+pkg+", error: "+e);          
            }
        }    	
    }    
  
    /**
     * Set card destination listener.
     * 
     * @param listener NULL if we are removing listener.
     */
    public void setDestinationListener(
        DestinationListener listener
    )
    {
        m_destinationListener = listener;
    }
     
    //================================================================================
    // CANCEL PACKAGE METHODS (public synchronized to protect table)
    //================================================================================
    
    /**
     * Cancel the packageId that has the following characteristics.<br><ul>
     * <li>It is the only package or the last package to be delivered
     * for the same scope and the card id associated with the package.<li>
     * <li>A package cancellation can be forced.<li>
     * @param packageId id of the package to cancel.
     * @param scope scope of the package to cancel.
     * @param forced true to force the cancellation.
     * @param uow  Database connection to work against.
     */
    @Override
    public synchronized void cancelPackage
    (
        String packageId,
        Scope scope,
        boolean forced,       
        UnitOfWork uow
    )
        throws CancelPackageException
    {

        DeliveryPackage lastPkg = getNewestPackage(uow);
        if(lastPkg==null){
            // The scope must be non-null, because every error message here dereferences it.
            throw new CancelPackageException("No packages staged, can't cancel packageId="+packageId+",scope="+scope.getName());            
        }

        // Only the package returned by getNewestPackage can be cancelled, and its id is compared
        // case-sensitively. A package that is no longer valid is always force-cancelled as an
        // expiry, whatever the forced flag says.
        if(lastPkg.getPackageId().equals(packageId))
        {
        	if(lastPkg.isValid()){
	        	lastPkg.cancel
	            (
	                uow,
	                forced,
	                DeliveryPackageResult.USER_CANCELLED,
	                "Package Cancelled as Requested by SDS User"
	            );
	        }else{
	        	lastPkg.cancel
	            (
	                uow,
	                true,
	                DeliveryPackageResult.EXPIRY_CANCELLED,
	                "Delivery Package has been Automatically Expired by the SDS"
	            );
	        }
            return;
        }
          
        // From this point the method always throws. The lookup only decides which message the
        // exception carries.
        DeliveryPackage pkg = null;
        try
        {
            pkg = getPackage(uow, packageId, scope);
        }
        catch(DuplicateDeliveryPackageException ddpe)
        {
            throw new CancelPackageException("Unable to cancel package: " + ddpe);
        }

        // The package is either not staged or not the last one to be delivered.
        if (pkg == null)
        {
            throw new CancelPackageException("Package not staged for card id=" + m_cardId
                                           + ", package id=" + packageId + ", scope=" + scope.getName());
        }
        else
        {
            throw new CancelPackageException("Package not LAST to be delivered for card id=" + m_cardId
                                           + ", package id=" + packageId + ", scope=" + scope.getName());
        }        
    }

    //================================================================================
    // DELIVERYLISTENER CALLBACK METHODS
    //================================================================================
    /**
     * Received when the individual delivery elements for a package are completed.
     * @param successful true if a single DeliveryElement has been sent successfully,
     * false for a failed element.
     */
    @Override
    public synchronized void deliveryElementComplete
    (
        boolean successful
    )
    {
        // Every element counts as completed and a failed one also counts as failed, so the failed
        // count never exceeds the completed count.
        m_completedElements++;
        if(!successful)
            m_failedElements++;
        sendProgressNotification();
    }

    private void sendProgressNotification()
    {
        if(m_destinationListener!=null)
        {
            //do this check to help with roundoff errors
            if(m_completedElements > m_totalDeliveryElements)
                m_totalDeliveryElements = m_completedElements;

            // Remaining seconds are the elements still open times the average seconds per element.
            // With 10 elements, 4 completed and 25 s estimated this is 6 * 2.5 = 15. With 3, 1 and
            // 10 s it is 2 * 3.33 = 6.67, and the ceil below reports 7. When the total is 0 the
            // division yields NaN, and the int cast turns NaN into 0.
            double remaining = (double)(m_totalDeliveryElements-m_completedElements) * (m_estimatedDeliveryTime/(double)m_totalDeliveryElements);
            m_destinationListener.deliveryProgress
            (
                m_totalDeliveryElements,
                m_completedElements,
                m_failedElements,
                (int)Math.ceil(remaining)
            );
        }
    }

    /**
     * Called when a Group, Holder or other parent destination has delivered
     * a copy of a package. Card destinations record nothing here.
     * @param uow Database connection to work against.
     * @param pkg the original package that was delivered.
     * @param result the deliver result that happened with the real package.
     * @param bureauindicator Flag to indicate if this the result from a bureau delivery.
     */
    @Override
    public synchronized void deliveryComplete
    (
    	UnitOfWork uow, 
    	DeliveryPackage pkg, 
    	DeliveryPackageResult result,
    	boolean bureauindicator
    )
    {
    }

    /**
     * Called when a Group, Holder or other parent destination has delivered
     * a copy of a package. Card destinations record nothing here.
     * @param uow Database connection to work against.
     * @param packageId the package that was delivered.
     * @param result the deliver result that happened with the real package.
     */
    public synchronized void deliveryComplete
    (
        UnitOfWork uow, 
        String packageId, 
        DeliveryPackageResult result
    )
    {
     }

    /**
     * Called when a package delivery is cancelled. Clears the current package
     * if it is the cancelled one.
     * @param uow Database connection to work against.
     * @param pkg the package that was cancelled.
     * @param result the result of the cancelled delivery.
     * @param explanation reason for the cancellation.
     */
    @Override
    public synchronized void deliveryCancelled
    (
        UnitOfWork uow, 
        DeliveryPackage pkg,
        DeliveryPackageResult result,
        String explanation
    )
    {
        String packageId = pkg.getPackageId();
        if(logger.isTraceEnabled()){
            logger.trace("CardDestination.deliveryCancelled(): packageId= "+packageId+",reason= "+result.getMessage());
        }
        DeliveryPackage currentPkg = getCurrentPackage();
        // Ids are compared ignoring case. Clearing the current package makes the next
        // deliverPackages look up a fresh one. The superclass handling runs afterwards either way.
        if(currentPkg != null && currentPkg.getPackageId().equalsIgnoreCase(packageId)){
        	setCurrentPackage(null);
        }
        super.deliveryCancelled(uow,pkg,result,explanation);
   }
    
    //================================================================================           
    // CARD INTERACTION METHODS
    //================================================================================
    
    /**
     * Get the String representation of the Card Id on the Smart Card itself.
     * @return the string
     */    
    public synchronized String getCardId()
    {
        return m_cardId;
    }
   
    /**
     * Get the card platform of the next package for this card, 0 if there is none.
     */
    public
    int getPlatform
    (
    	UnitOfWork uow        
    )
    {
    	// Returns 0 when this card has no next package.
    	int platform = 0;    	
        DeliveryPackage pkg = getNextPackage(uow);
        if(pkg!=null){
        	platform = pkg.getCardPlatform();
        }
    	return platform;
    }
   
    /**
     * Get the next deliverable package for this card.
     * 
     * @param uow UnitOfWork to operate on.
     * @return the next package for this card, null if there are no packages.
     */
    public DeliveryPackage getNextDeliverablePackage
    (
        UnitOfWork uow        
    )
    {
        return DeliveryPackageHelper.getNextDeliverablePackage(uow,this);
    }

    /**
     * Retrieve the next package for this card.
     * 
     * @param uow UnitOfWork to operate on.
     * @return the next package for this card, null if there are no packages.
     */
    public synchronized DeliveryPackage getNextPackage
    (
        UnitOfWork uow        
    )
    {
        DeliveryPackage pkg = null;
        try
        {
            pkg = DeliveryPackageHelper.getPackage(uow,this);
        }
        catch(com.evvalio.sds.deliverypackage.exception.InvalidArgumentException e)
        {
            // Lookup errors are logged and treated as no package, which isDelivering then reads as
            // not delivering.
            logger.error("CardDestination.getNextPackage(" + m_cardId + "): Unable to get packages: " + e);
            pkg = null;
        }
        return pkg;
    }
    
    /**
     * Retrieve the newest package for this card.
     * 
     * @param uow UnitOfWork to operate on.
     * @return the newest package for this card, null if there are no packages.
     */
    public synchronized DeliveryPackage getNewestPackage
    (
        UnitOfWork uow        
    )
    {
        DeliveryPackage pkg = null;
        try
        {
            // The first package returned by a query limited to one result is taken, or null when
            // there are none.
            Iterator iter = DeliveryPackageHelper.locateAll(uow, this, null, null, null, null, false, Integer.valueOf(1));
            if(iter.hasNext())
            {
                pkg = (DeliveryPackage) iter.next();
            }
        }
        catch(com.evvalio.sds.deliverypackage.exception.InvalidArgumentException e)
        {
            // Lookup errors are logged and treated as no package.
            logger.error("CardDestination.getNewestPackage(" + m_cardId + "): Unable to get packages: " + e);
            pkg = null;
        }
        return pkg;
    }
    
    
    /**
     * Is this destination currently delivering packages.
     *
     * @return true if currently delivering packages, false if not. 
     */
    @Override
    public synchronized boolean isDelivering(UnitOfWork uow)
    {
        boolean isDelivering = false;
        
        // Only the next package is checked. Other packages of this card are not consulted.
        DeliveryPackage workingPkg = getNextPackage(uow);
        if(workingPkg!=null)
            isDelivering = workingPkg.isDelivering();
        if(logger.isTraceEnabled()){
        	logger.trace("CardDestination.isDelivering(): cardId=" + m_cardId + ", isDelivering=" + isDelivering);
        }
        return isDelivering;
    }
    
    public DeliveryPackage getCurrentPackage()
    {
    	// The current package is held in a value holder rather than a plain field, so reads and
    	// writes go through getValue and setValue.
    	return (DeliveryPackage)m_currentPackage.getValue();
    }
    
    public void setCurrentPackage(DeliveryPackage currentPackage)
    {
        m_currentPackage.setValue(currentPackage);
    }
    
    /**
     * Get the total number of delivery elements for all of the delivery packages
     * for this card destination.
     * 
     * @param uow the current Database connection to work against.
     */
    private int getTotalDeliveryElements
    ( 
    	UnitOfWork uow
    	)
    {
        int total=0;

        Iterator iter = getPackages(uow);
        while(iter.hasNext())
        {
            // The element counts are summed as an int.
            total += ((DeliveryPackage)iter.next()).getNumberOfDeliveryElements();
        }
        return total;
    }
    
    /**
     * Get the estimated delivery time in seconds.
     */
    private int getEstimatedDeliveryTime
    ( 
    	UnitOfWork uow        
    )
    {
        //Estimated Time is returned in Milliseconds.
        long total=0;

        Iterator iter = getPackages(uow);
        while(iter.hasNext()){
            // Install times are summed as a long before the conversion to seconds.
            total += ((DeliveryPackage)iter.next()).getTimeToInstall();
        }
        //Convert the total to seconds before returning the int.
        return (int)Math.ceil(total/(double)MILLISECONDS_PER_SECOND);
    }
    
    @Override
    public String toString()
    { 
        StringBuffer buf = new StringBuffer("CardDestination: (" + super.toString()+")");
        buf.append(",cardId=" + m_cardId);
        return buf.toString();
    }   
    
}
