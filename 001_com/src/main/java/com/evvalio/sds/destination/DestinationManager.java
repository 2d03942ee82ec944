package com.evvalio.sds.destination;

import com.evvalio.sds.bureaudestination.BatchBureau;
import com.evvalio.sds.bureaudestination.BureauDestination;
import com.evvalio.sds.bureaudestination.DirectBureau;
import com.evvalio.sds.carddestination.OnLineCardDestination;
import com.evvalio.sds.client.ClientInfo;
import com.evvalio.sds.deliverypackage.BufferedDeliveryPackageListener;
import com.evvalio.sds.destination.exception.InvalidDestinationIdException;
import com.evvalio.sds.destination.exception.InvalidDestinationListenerException;
import com.evvalio.sds.destination.exception.InvalidPackageListenerException;
import com.evvalio.sds.destination.exception.MultipleDestinationIdException;
import com.evvalio.sds.exception.DuplicateDBObjectException;
import com.evvalio.sds.exception.InvalidArgumentException;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.util.Vector;

import org.eclipse.persistence.expressions.Expression;
import org.eclipse.persistence.expressions.ExpressionBuilder;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 *	Destination Manager is a singleton class providing access to SDS Destinations 
 *  and registration of client listeners.
 */
public class DestinationManager
{
    /**
     * Holds no state; every lookup method is static or works only on its arguments.
     */
    private static DestinationManager m_instance = null;
    
    protected DestinationManager()
    {
    }
    
    public static DestinationManager getInstance() 
    {
        if (m_instance == null) 
        {
            m_instance = new DestinationManager();
        }
        return m_instance;
    }
    
    
    /**
     *	Locates a destination, in the specified scope, with the specified destination Id.
     *  If a null scope is given then the destination is searched for in all scopes.
     *  The destination must exist and be valid for this server.
     *	@param uow registered Unit of work.
     *	@param scope the scope (or null) in which to locate the destination
     *	@param destinationId identifying the destination to be located.
     *	@return the located destination.
     *  @exception InvalidDestinationIdException if the destination does not exist or is not valid.
     *  @exception MultipleDestinationIdException if multiple exist with the same destinationId.
     */
    public static Destination locateDestination(UnitOfWork uow, String scope, String destinationId) 
    throws InvalidDestinationIdException, MultipleDestinationIdException
    {
        String title = "DestinationManager.locateDestination(): ";
        Destination dest = null;
        
        ExpressionBuilder bldr = new ExpressionBuilder();
        // These strings are mapped attribute names, not column names, so renaming the fields on
        // Destination or its area means updating every expression here.
        Expression destIdExp = bldr.get("m_destinationId").equal(destinationId);
        // With a null scope there is no scope filter, so the same ID in two scopes causes
        // MultipleDestinationIdException.
        if (scope != null)
        {
            Expression scopeExp = bldr.get("m_area").get("scope").get("name").equal(scope);
            destIdExp = destIdExp.and(scopeExp);
        }

        Vector destinations = uow.readAllObjects(Destination.class, destIdExp);
        
        // A duplicate ID is raised as an alarm as well as logged before the exception is thrown.
        if (destinations.size() > 1) 
        {
            String message = 
                "Found multiple Destinations in Scope : " + scope +
                ", with Id = " +  destinationId;
            Message.alarm("ERROR " + message);
            Message.error(title + message);
            throw new MultipleDestinationIdException(message);
        }
        else if (destinations.isEmpty()) 
        {
            dest = null;
            throw new InvalidDestinationIdException("Unknown Destination, Scope=" + scope + ", Id = " + destinationId);
        }
        
        // Exactly one match exists at this point.
        dest = (Destination)destinations.elementAt(0);
        // validate returns null for a destination not valid on this server. A separate exception
        // message tells this case apart from an unknown ID.
        if(DestinationValidatorFactory.instance().validate(dest) == null)
        {
            dest = null;
            throw new InvalidDestinationIdException(
                    "Destination Id exists but is NOT VALID for this server, Scope=" + 
                    scope + ", Id = " +  destinationId);
        }
        return dest;
    }
    
    /**
     *	Returns all the online destinations which exist in a specific scope.
     *  Only destinations which are valid are returned.
     *	@param uow registered Unit of work.
     *  @param scope the scope in which to search for the destinations.
     *	@return Vector the destinations with each element an instance of class
     *  OnLineCardDestination.
     */
    public static Vector getAllOnlineDestinations(UnitOfWork uow, String scope)
    {
        String title = "DestinationManager.getAllOnlineDestinations(scope): ";
        Destination dest = null;
        
        ExpressionBuilder bldr = new ExpressionBuilder();
        Expression scopeExp = bldr.get("m_area").get("scope").get("name").equal(scope);
        // Querying by subclass limits the results to that destination type. validate then drops
        // the invalid ones.
        Vector destinations = uow.readAllObjects(OnLineCardDestination.class, scopeExp);
        return DestinationValidatorFactory.instance().validate(destinations);
    }
        
        
    /**
     *	Returns all the Bureau destinations which exist in a specific scope.
     *  Only destinations which are valid are returned.
     *	@param uow registered Unit of work.
     *  @param scope the scope in which to search for the destinations.
     *	@return Vector the destinations with each element an instance of class
     *  BureauDestination.
     */
    public static Vector getAllBureauDestinations(UnitOfWork uow, String scope)
    {
        String title = "DestinationManager.getAllBureauDestinations(scope): ";
        Destination dest = null;
        
        ExpressionBuilder bldr = new ExpressionBuilder();
        Expression scopeExp = bldr.get("m_area").get("scope").get("name").equal(scope);
        Vector destinations = uow.readAllObjects(BureauDestination.class, scopeExp);
        return DestinationValidatorFactory.instance().validate(destinations);
    }
    
    /**
     *	Returns all the Batch Bureau destinations which exist in a specific scope.
     *  Only destinations which are valid are returned.
     *	@param uow registered Unit of work.
     *  @param scope the scope in which to search for the destinations.
     *	@return Vector the destinations with each element an instance of class BatchBureau.
     */
    public static Vector getAllBatchBureauDestinations(UnitOfWork uow, String scope)
    {
        String title = "DestinationManager.getAllBatchBureauDestinations(scope): ";
        Destination dest = null;
        
        ExpressionBuilder bldr = new ExpressionBuilder();
        Expression scopeExp = bldr.get("m_area").get("scope").get("name").equal(scope);
        Vector destinations = uow.readAllObjects(BatchBureau.class, scopeExp);
        return DestinationValidatorFactory.instance().validate(destinations);
    }
    
    /**
     *	Returns all the Direct Bureau destinations which exist in a specific scope.
     *  Only destinations which are valid are returned.
     *	@param uow registered Unit of work.
     *  @param scope the scope in which to search for the destinations.
     *	@return Vector the destinations with each element an instance of class DirectBureau.
     */
    public static Vector getAllDirectBureauDestinations(UnitOfWork uow, String scope)
    {
        String title = "DestinationManager.getAllDirectBureauDestinations(scope): ";
        Destination dest = null;
        
        ExpressionBuilder bldr = new ExpressionBuilder();
        Expression scopeExp = bldr.get("m_area").get("scope").get("name").equal(scope);
        Vector destinations = uow.readAllObjects(DirectBureau.class, scopeExp);
        return DestinationValidatorFactory.instance().validate(destinations);
    }

    /**
     *	Locates all valid destinations in the specified scope.
     *	@param uow registered Unit of work.
     *	@param scope the scope in which to locate the destinations
     *	@return the located destinations.
     */
    public static Vector getAllDestinations(UnitOfWork uow, String scope)
    throws InvalidDestinationIdException, MultipleDestinationIdException
    {
        String title = "DestinationManager.getAllDestinations(scope): ";
        Destination dest = null;

        ExpressionBuilder bldr = new ExpressionBuilder();
        Expression scopeExp = bldr.get("m_area").get("scope").get("name").equal(scope);
        Vector destinations = uow.readAllObjects(Destination.class, scopeExp);
        return DestinationValidatorFactory.instance().validate(destinations);
    }
   
    /**
     *	Returns all the destinations in all scopes.
     *  Only destinations which are valid are returned.
     *	@param uow registered Unit of work.
     *	@return Vector the destinations with each element an instance of class
     *  com.evvalio.sds.destination.Destination, or null if the unit of work is not active.
     */
    public static Vector getAllDestinations(UnitOfWork uow)
    {
        // Returns null rather than an empty Vector when the unit of work is inactive, so callers
        // must check for null. The scope-filtered variants make no such check.
        if (!uow.isActive()) {
            Message.trace("unit of work is null");
            return null;
        }
        return DestinationValidatorFactory.instance().validate(uow.readAllObjects(Destination.class));    	
    }
   
    /**
     *	Returns all the bureau destinations in all scopes.
     *  Only destinations which are valid are returned.
     *	@param uow registered Unit of work.
     *	@return Vector the destinations with each element an instance of class
     *  BureauDestination, or null if the unit of work is not active.
     */
    public static Vector getAllBureauDestinations(UnitOfWork uow)
    {
        if (!uow.isActive()) {
            Message.trace("unit of work is null");
            return null;
        }
        return DestinationValidatorFactory.instance().validate(uow.readAllObjects(BureauDestination.class));    	
    }

    /**
     *	Returns all the Batch Bureau destinations which exist in all scopes.
     *  Only destinations which are valid are returned.
     *	@param uow registered Unit of work.
     *	@return Vector the destinations with each element an instance of class
     *  BatchBureau, or null if the unit of work is not active.
     */
    public static Vector getAllBatchBureauDestinations(UnitOfWork uow)
    {
        if (!uow.isActive()) {
            Message.trace("unit of work is null");
            return null;
        }
        return DestinationValidatorFactory.instance().validate(uow.readAllObjects(BatchBureau.class));    	
    }

    /**
     *	Returns all the Direct Bureau destinations which exist in all scopes.
     *  Only destinations which are valid are returned.
     *	@param uow registered Unit of work.
     *	@return Vector the destinations with each element an instance of class
     *  DirectBureau, or null if the unit of work is not active.
     */
    public static Vector getAllDirectBureauDestinations(UnitOfWork uow)
    {
        if (!uow.isActive()) {
            Message.trace("unit of work is null");
            return null;
        }
        return DestinationValidatorFactory.instance().validate(uow.readAllObjects(DirectBureau.class));    	
    }

    /**
     *	Returns all the online destinations which exist in all scopes.
     *  Only destinations which are valid are returned.
     *	@param uow registered Unit of work.
     *	@return Vector the destinations with each element an instance of class
     *  OnLineCardDestination, or null if the unit of work is not active.
     */
    public static Vector getAllOnlineDestinations(UnitOfWork uow)
    {
        if (!uow.isActive()) {
            Message.trace("unit of work is null");
            return null;
        }
        return DestinationValidatorFactory.instance().validate(uow.readAllObjects(OnLineCardDestination.class));    	
    }

    /**
     * Registers the DestinationListener which is used by default for delivering messages back to
     * the calling client.
     * @param uow - registered unit of work.
     * @param clientId the delivery package is posted from.
     * @param newListener to notify the client on delivery
     * @throws InvalidDestinationListenerException - if the listener is null or invalid
     */
    public void registerDefaultDestinationListener(UnitOfWork uow, short clientId, String newListener) 
        throws InvalidDestinationListenerException, DuplicateDBObjectException {
        
        String title = "DestinationManager.registerDefaultDestinationListener(): ";
        Message.trace(title + "clientId = " + clientId);
        
        // A listener shorter than 50 characters is rejected in the same way as null.
        if (newListener != null && newListener.length() >= 50) {
            try{
                // The listener goes in as the destination listener argument. The package listener
                // argument is null.
                ClientInfo.createOrUpdate(clientId, null, newListener, "<null>", uow);
            }catch(InvalidArgumentException iae){
                // Argument errors from ClientInfo are rethrown as the listener exception the
                // caller declares.
                throw new InvalidDestinationListenerException(iae.toString());
            }            
            BufferedDestinationListener buffer = new BufferedDestinationListener(clientId);
            
            // Buffered notifications are flushed to the new listener only after it has been
            // stored. A rejected listener never receives them.
            if (buffer.areBufferedNotifications(uow)){
                buffer.deliverBufferedNotifications(uow, newListener);
            }
            
        }
        else {
            Message.error(title + "Null or Invalid Destination Listener");
            throw new InvalidDestinationListenerException("Null or Invalid Destination Listener");
        }
        
    }

    /**
     * Deregisters the default DestinationListener for this client.
     * @param clientId
     * @param uow - registered unit of work.
     * @throws DuplicateDBObjectException 
     */
    public void deregisterDefaultDestinationListener(short clientId, UnitOfWork uow) throws DuplicateDBObjectException
    {
        String title = "DestinationManager.deregisterDefaultDestinationListener(): ";
        Message.trace(title + "clientId = " + clientId);
        
        // A DuplicateDBObjectException from locate propagates. A missing client is only traced.
        ClientInfo client = ClientInfo.locate(uow, clientId);
        if (client != null)
        {
            client.setDestinationListener(null);
        }
        else
        {
            Message.trace(title + "No Default Destination Listener found to de-register");
        }
    }

    /**
     * Gets the Default Destination Listener for the specified client id.
     * @param clientId
     * @param uow - registered unit of work.
     * @throws DuplicateDBObjectException
     */
    public DestinationListener getDefaultDestinationListener(short clientId, UnitOfWork uow) throws DuplicateDBObjectException
    {
        String title = "DestinationManager.getDefaultDestinationListener(): ";
        Message.trace(title + "clientId = " + clientId);
        
        // Returns a fresh DestinationListenerImpl on each call. The result does not depend on any
        // stored client record.
        return new DestinationListenerImpl();
    }

    /**
     * @param clientId
     * @param uow - unit of work.
     * @return boolean - true if a Default DestinationListener is registered.
     */
    public boolean isDestinationListenerRegistered(short clientId, UnitOfWork uow)
    {
        String title = "DestinationManager.isDestinationListenerRegistered(): ";
        Message.trace(title + "clientId = " + clientId);
        
        ClientInfo client = null; 
        try {
            client = ClientInfo.locate(uow, clientId);
        }catch(DuplicateDBObjectException ddoe) {
            return false;
        }
        if (client != null && client.getDestinationListener() != null)  {
            return true;
        }
        return false;
    }
    
    /**
     * Registers the PackageListener which is used by default for delivering messages back to
     * the calling client.
     * @param uow - registered unit of work.
     * @param clientId the delivery package is posted from.
     * @param newListener to notify the client on delivery
     * @throws InvalidPackageListenerException - if the listener is null or invalid
     */
    public void registerDefaultPackageListener(UnitOfWork uow, short clientId, String newListener) 
        throws InvalidPackageListenerException, DuplicateDBObjectException {
        
        String title = "DestinationManager.registerDefaultPackageListener(): ";
        Message.trace(title + "clientId = " + clientId);
        
        // Same 50-character minimum as for destination listeners.
        if (newListener != null && newListener.length() >= 50) {
            try{
                // Here the listener is the package listener argument, and the destination listener
                // argument is null.
                ClientInfo.createOrUpdate(clientId, newListener, null, "<null>", uow);
            }catch(InvalidArgumentException iae){
                throw new InvalidPackageListenerException(iae.toString());
            }
            
            BufferedDeliveryPackageListener buffer = new BufferedDeliveryPackageListener(clientId);
            // The flush happens only after createOrUpdate has succeeded, as for destination
            // listeners.
            if (buffer.areBufferedNotifications(uow)){
                buffer.deliverBufferedNotifications(uow, newListener);
            }
        }
        else {
            Message.error(title + "Null or Invalid Package Listener");
            throw new InvalidPackageListenerException("Null or Invalid PackageListener");
        }
    }
    
    /**
     * Deregisters the default PackageListener for this client.
     * @param clientId
     * @param uow - registered unit of work.
     * @throws DuplicateDBObjectException 
     */
    public void deregisterDefaultPackageListener(short clientId, UnitOfWork uow) throws DuplicateDBObjectException
    {
        String title = "DestinationManager.deregisterDefaultPackageListener(): ";
        Message.trace(title + "clientId = " + clientId);
        
        ClientInfo client = ClientInfo.locate(uow, clientId);
        if (client != null)
        {
            client.setPackageListener(null);
        }
        else
        {
            Message.trace(title + "No Default Package listener found to de-register");
        }
    }

    /**
     * Checks whether a PackageListener is registered for the given Client Id.
     * @param clientId
     * @param uow - unit of work.
     * @return boolean - true if a Default PackageListener is registered.
     */
    public boolean isPackageListenerRegistered(short clientId, UnitOfWork uow)
    {
        String title = "DestinationManager.isPackageListenerRegistered(): ";
        Message.trace(title + "clientId = " + clientId);
        
        ClientInfo client = null; 
        try {
            client = ClientInfo.locate(uow, clientId);
        }catch(DuplicateDBObjectException ddoe) {
            return false;
        }
        if (client != null && client.getPackageListener() != null)  {
            return true;
        }
        return false;
    }

}
