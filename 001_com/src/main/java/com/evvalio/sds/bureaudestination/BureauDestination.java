package com.evvalio.sds.bureaudestination;

import com.evvalio.sds.bureaudestination.exception.DeliveryPackageGroupException;
import com.evvalio.sds.bureaudestination.exception.InvalidBureauIdException;
import com.evvalio.sds.bureaudestination.exception.MultipleBureauIdException;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.DeliveryPackageResult;
import com.evvalio.sds.deliverypackage.exception.DuplicateDeliveryPackageException;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.destination.CommonDestinationImpl;
import com.evvalio.sds.destination.DestinationListener;
import com.evvalio.sds.destination.DestinationResult;
import com.evvalio.sds.destination.DestinationValidatorFactory;
import com.evvalio.sds.destination.exception.DeliverPackagesException;
import com.evvalio.sds.destination.exception.InvalidDestinationTypeException;
import com.evvalio.standardinfrastructure.multiissuer.Area;
import com.evvalio.standardinfrastructure.multiissuer.Scope;
import com.evvalio.standardinfrastructure.multiissuer.ScopeNotFoundException;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.util.ArrayList;
import java.util.Vector;

import org.eclipse.persistence.expressions.Expression;
import org.eclipse.persistence.expressions.ExpressionBuilder;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * This class extends CommonDestinationImpl for Bureau Destinations.
 */

public abstract class BureauDestination extends CommonDestinationImpl {

  // Class Variables
  // =================================================================================
  /* Destination Listener instance. */
  protected DestinationListener m_destinationListener;

  /**
   * Defaults to false unless set when the object is loaded or by a subclass. It is read only
   * through getMessageDeliveryMode.
   */
  protected boolean m_messageDeliveryMode;

  // Constructors
  // =================================================================================
  /**
   * Standard Constructor. To allow children to hydrate from database.
   */
  public BureauDestination() {
    // A bureau starts with no listener, so no callback is made until one is set.
    m_destinationListener = null;
  }

  /**
   * Construct bureau destination with supplied id, area and type. This has no
   * callback information set.
   * 
   * @param destinationId
   * @param area
   * @param type
   */
  public BureauDestination(String destinationId, Area area, int type) {
    super(destinationId, area, type);
    m_destinationListener = null;
  }

  // Class Methods
  // =================================================================================

  /**
   * Locate a Bureau Destination with the specified scope and destination id.
   * (NB:
   * The scope may be null, in which case a warning is issued)
   * 
   * @param uow The unit of work for the database query to be used
   * @param scope The scope of the bureau to use
   * @param bureauDestinationId The destination id of the bureau to use
   * @return BureauDestination
   * @throws InvalidBureauIdException if the scope is unknown, the specified Bureau id refers to no bureaux,
   *         or the bureau is not valid for this server
   * @throws MultipleBureauIdException if more than one bureau matches
   */
  public static BureauDestination locate(UnitOfWork uow, String scope, String bureauDestinationId)
  throws InvalidBureauIdException, MultipleBureauIdException 
  {
    String title = "BureauDestination.locate(): ";
    Message.trace(title + "Scope = " + scope + "Bureau id = " + bureauDestinationId);
    BureauDestination bureau_dest = null;

    // Create the expression builder
    //
    ExpressionBuilder bldr = new ExpressionBuilder();

    // Create the destination id expressions
    //
    Expression destIdExp = bldr.get("m_destinationId").equal(bureauDestinationId);

    // Restrict the search to destinations in the specified scope
    if (scope != null) 
    {
      Scope scopeObj = null;
      try 
      {
        // An unknown scope is reported as InvalidBureauIdException, so callers handle a single
        // failure type for a bad scope or a bad id.
        scopeObj = Scope.locate(uow, scope);
      } 
      catch (ScopeNotFoundException snfe) 
      {
        String msg = "Unknown Scope=" + scope;
        Message.error(msg);
        throw new InvalidBureauIdException(msg);
      }
      // The scope is matched through the destination's area. With a null scope, ids that repeat
      // across scopes can match more than once.
      Expression scopeExp = bldr.get("m_area").get("scope").equal(scopeObj);
      destIdExp = destIdExp.and(scopeExp);
    } 
    else 
    {
    // Warning to indicate that destination scope has not been specified.
    //  NOTE : if scope is not specified there could be a potential
    //    problem with destinations being confused between scopes.
      Message.trace(title + "WARNING - No SCOPE Specified - Destination may not be unique");
    }

    // Perform query operation
    //
    @SuppressWarnings("unchecked")
    Vector<BureauDestination> b_destinations = uow.readAllObjects(BureauDestination.class, destIdExp);

    // System integrity check - there should only ever be one result
    //
    if (b_destinations.size() > 1) 
    {
      // A duplicate raises an alarm as well as logging the error, because more than one match
      // means the data is inconsistent.
      String message = "Found multiple Bureau Destinations in Scope : " + scope + ", with Id = " + bureauDestinationId;
      Message.alarm("ERROR : " + message);
      Message.error(title + message);
      throw new MultipleBureauIdException(message);
    } 
    else if (b_destinations.isEmpty()) 
    {
      // Not found throws rather than returning null.
      bureau_dest = null;
      String msg = "Unknown Bureau Id, scope=" + scope + ", id=" + bureauDestinationId;  
      Message.error(msg);
      throw new InvalidBureauIdException(msg);
    } 
    else 
    {
      bureau_dest = b_destinations.elementAt(0);
     
      // A null from the validator means this server does not accept the bureau. It is reported as
      // an invalid id, like an unknown one.
      if (DestinationValidatorFactory.instance().validate(bureau_dest) == null) 
      {
        String msg = "Bureau "+ bureauDestinationId + " specified in the BRF is not valid for this server, " +
                     "Scope=" + scope;
        Message.error(title + msg);
        throw new InvalidBureauIdException(msg);
      }
    }

    // Never null: every failure path above throws.
    return bureau_dest;
  }

  // Access Methods
  // =================================================================================
  /**
   * Create a new Bureau Batch Builder
   * 
   * @param pkg Package for which builder is to be created
   * @return BatchBuilder
   * @throws DeliverPackagesException always, as no builder is available here
   */
  public BatchBuilder createBuilder(DeliveryPackage pkg) 
    throws DeliveryPackageGroupException, DeliverPackagesException, ExternalProblemException
  {
    // Just as yet doesn't return a builder
    throw new DeliverPackagesException("No builder available.");
  }
  
  
  /**
   * Create a new Batch Dispatcher for the destination
   * 
   * @param uow The unit of work to use with the dispatcher
   * @return BatchDispatcher
   * @throws DeliverPackagesException always, as no dispatcher is available here
   */
  public BatchDispatcher createDispatcher(UnitOfWork uow) 
    throws DeliverPackagesException
  {
 // Just as yet doesn't return a dispatcher
    throw new DeliverPackagesException("No Dispatcher Available.");
  }
  

  
  /**
   * result must not be null. The package scope comes from the result, not from this destination.
   * Failures are logged and raise an alarm but are not rethrown, so the caller cannot tell whether
   * the package was removed. Subclasses can override this.
   */
  public void deliveryComplete(UnitOfWork uow, String packageId, DeliveryPackageResult result, boolean bureauindicator) 
  {
    // Simple completion of delivery: the package is looked up in its scope and removed
    // from this destination. Can be overridden in the specialised bureau destination class.
    //
    Message.trace("BureauDestination.deliveryComplete(): result = " + result);
    
    Scope    scope = null;
    DeliveryPackage pkg = null;
    
    try 
    {  
      scope = Scope.locate( uow, result.getPackageScope());
      // The package is looked up by id within its own scope, so the same id in another scope is
      // not touched.
      pkg = getPackage(uow, packageId, scope);
      // Removal happens only after both the scope and the package lookup succeed. Either failure
      // leaves the package in place.
      removePackage(pkg,uow);
    }
    catch ( ScopeNotFoundException snfe)
    {
      Message.alarm("ERROR : Delivery Package Scope not found on delivery completion");
      Message.error("BureauDestination.deliveryComplete(): DP Scope not found when completing delivery");
    }
    catch ( DuplicateDeliveryPackageException ddpe)
    {
      Message.alarm("ERROR : Duplicate Delivery Package found on delivery completion");
      Message.error("BureauDestination.deliveryComplete(): Duplicate Delivery Package found when completing delivery");
    }
  }
  

  /**
   * The default does nothing when a whole request finishes. Subclasses override it to react.
   */
  public void deliveryRequestComplete(UnitOfWork uow, BureauDeliveryRequest request, DestinationResult result) 
  {
  }
  
  
  
  /**
   * stagedPackages is not supported for bureau destinations
   * 
   * @param cardId This parameter is not used in the case of bureau destinations.
   * @param uow Unit of work for the database interactions
   * @return never returns normally
   * @throws InvalidDestinationTypeException - Always throws this exception if called
   */
  @Override
  public ArrayList stagedPackages(String cardId, UnitOfWork uow)
    throws InvalidDestinationTypeException 
  {
    // Always throws: bureau destinations report staged work only through counts.
    throw new InvalidDestinationTypeException("Not supported for Bureau Destinations - Use getNoOfStagedPackages()");
    
  }
  
  
  
  
  /**
   * isDelivering Simple Status Check method to be overriden in specific implementations
   * 
   * @return boolean - set to true when specific destination is delivering
   */
  @Override
  public boolean isDelivering(UnitOfWork uow)
  {
    // The base class never reports an active delivery. Specific bureau types override this.
    return false;
  }
  
    
  /**
   * toString Method - Overloaded method to provide meaningful textual content for logging
   * purposes
   * 
   * @return String representation of the object
   */
  @Override
  public String toString()
  {
    // Wraps the common destination text so log lines show the bureau type.
    StringBuffer buf = new StringBuffer("BureauDestination: (" + super.toString() + ")");
    return buf.toString();
  }
  


  // Operational Methods
  // =================================================================================
 
  /**
   * @return the m_messageDeliveryMode
   */
  
  public boolean getMessageDeliveryMode() {
    return m_messageDeliveryMode;
  }

  /**
   * @return boolean to indicate if the destination supports direction delivery of messages without 
   *         prior single message prepping.
   */

  public boolean isDirectDelivery() 
  {
    // The base class never allows direct delivery, so every message is prepared before delivery
    // unless a subclass overrides this.
    return false;
  }

}
