package com.evvalio.sds.destination;

import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.exception.CancelPackageException;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.deliverypackage.exception.InvalidDeliveryPackageException;
import com.evvalio.sds.destination.exception.CardNotAvailableException;
import com.evvalio.sds.destination.exception.DeliverPackagesException;
import com.evvalio.sds.destination.exception.DeliveryInProgressException;
import com.evvalio.sds.destination.exception.InvalidCardIdException;
import com.evvalio.sds.destination.exception.InvalidDestinationTypeException;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowStub;
import com.evvalio.standardinfrastructure.multiissuer.Area;
import com.evvalio.standardinfrastructure.multiissuer.Scope;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;

import org.eclipse.persistence.sessions.UnitOfWork;

/*=========================== CommonDestinationGroupImpl ======================*/
/** This class provides the common behaviour of destination groups;
 ** package submission, delivery and cancellation are not supported.
 **/
/* ============================================================================ */

public class CommonDestinationGroupImpl
implements     Destination, DestinationHolder
{
    //----------------------------- Variables ---------------------------------

    // OID of the Holder
    protected BigDecimal 	m_primaryKey;

    // Destination identifier
    protected String         m_destinationId		= null;

    // The Area associated with this destination group instance
    protected Area           m_area			= null;

    // The type of Destination
    protected int            m_destinationType	= 2;

    // Last received location expiry date
    protected Date           m_lastExpiryDate		= null;

    //----------------------------------------------------------------------------

    /** Default argument-less constructor constructs an empty instance of
     *  CommonDestinationGroupImpl.
     */

    public CommonDestinationGroupImpl() {
    } // end of ()

    //----------------------------------------------------------------------------

    /** Construct an instance of CommonDestinationGroupImpl with the specified area.
     *
     *      @param destinationId destination identifier for the created Destination.
     *      @param area containing destination.
     *      @param type the type of destination object to create.
     */

    protected CommonDestinationGroupImpl(String destinationId, Area area, 
	    			int type) {
	
		m_destinationType	= type;
	    	m_destinationId		= destinationId;
		m_area			= area;
    } // end of (String,Area,int)
    //----------------------------------------------------------------------------

    /*====================== Implement Destination =========================*/
    /** Return the destination identifier for this destination.
     */

    public synchronized String getDestinationId() {
		return m_destinationId;
    }


	public synchronized String getHolderId() {
		return m_destinationId;
	}


	public synchronized BigDecimal getHolderOID() {
		return m_primaryKey;
	}


    public void submitPackage(DeliveryPackage pkg, 
				BigDecimal batchOID,
				UnitOfWork uow,
	    		int priority)
    throws InvalidCardIdException, InvalidDeliveryPackageException, 
    ExternalProblemException {

		throw new InvalidDeliveryPackageException(
				"Delivery Packages can not be submitted to this destination group, "+
				"destinationId="+m_destinationId);
    }

    public WorkflowStub deliverPackages(DestinationListener observer,
				short client,	UnitOfWork uow,
	       		int priority)
    throws CardNotAvailableException, DeliveryInProgressException, 
	    			DeliverPackagesException {
	
		throw new DeliverPackagesException(
				"Deliver ALL packages not supported by this destination group, "+
				"destinationId="+m_destinationId);
    }

    public WorkflowStub deliverPackages(DestinationListener observer,
				short client, String cardId, 
				UnitOfWork uow, int priority)
    throws CardNotAvailableException, InvalidCardIdException, 
		DeliverPackagesException, 	DeliveryInProgressException {

		throw new DeliverPackagesException(
				"Deliver all packages for CARD ID not supported by this destination group, "+
				"destinationId="+m_destinationId);
    }

    public WorkflowStub deliverPackages(DestinationListener observer,
				short client, int groupId, 
				UnitOfWork uow, int priority)
    throws CardNotAvailableException, DeliveryInProgressException, 
	    		DeliverPackagesException{

		throw new DeliverPackagesException(
				"Deliver all packages for GROUP ID not supported by this destination group, "+
				"destinationId="+m_destinationId);
    }

    public void cancelPackage(String packageId, Scope scope, 
				boolean forced, UnitOfWork uow)
    throws CancelPackageException  {

		throw new CancelPackageException(
				"Cancel package is not supported by this destination group, "+
				"destinationId="+m_destinationId);
    }
    
	public void cancelPackage(String packageId, Scope scope, 
			boolean forced, UnitOfWork uow, 
			String trf, String reason)
	throws CancelPackageException  {

		throw new CancelPackageException(
				"Cancel package is not supported by this destination group, "+
				"destinationId="+m_destinationId);
	}

	public ArrayList stagedPackages(String cardId, UnitOfWork uow)
	throws InvalidCardIdException, InvalidDestinationTypeException {	

		return null;
	} // end method - stagedPackages(String,UnitOfWork)

	/**
	 * stagedPackageCount.
	 *
	 * @param uow containing packages.
	 * @param cardId containing packages to check.
	 * @return number of staged packages on the card.
	 * @exception InvalidCardIdException if the cardId is not valid.
	 */

	public int stagedPackageCount(UnitOfWork uow, String cardId)
	throws InvalidCardIdException {
		return 0;
	}  // end method - stagedPackageCount (String)

	/**
	 * Interrogate whether this destination has any staged packages.
	 *
	 * @param uow UnitOfWork to participate of.
	 */

	public boolean packagesAreStaged(UnitOfWork uow) {
		return false;
	}// end method - packagesAreStaged()

    /** Return the type of destination implemented by this object.
     *
     *  @return integer value indicating the implemented destination type.
     */

    public int getDestinationType() {
	
    	return m_destinationType;

    } // end method - getDestinationType()


    //---------------------------------------------------------------------

	public void cancelExpiredPackages(UnitOfWork uow) {	
		return;
	}
	//----------------------------------------------------------------------------

    /*====================== Implement the DestinationHolder =====================*/
    /** Set the area to that required.
     *
     *      @param newArea Area indicating the new Area to set
     */

    public synchronized void setArea(Area newArea) {

    	m_area = newArea;

    } // end method - setArea(Area)

	public synchronized Area getArea() {

		return m_area;
	} // end method - getArea

	
    /** Return the scope for the area controlled by this control.
     *
     *      @return Scope containing area.
     */

    public synchronized Scope getScope() {

		Scope scope = null;

		// Get the scope from the area for this control.
		if(m_area != null) {
			scope = m_area.getScope();
		}

		return scope;
    } // end getScope()

    /** Return a string containing a description of this object.
     *
     *      @return A String containing description.
     */

    @Override
    public synchronized String toString() {

		String area = null;

		// Create the area name to include with the text.
		if(m_area != null) {
			Scope scope = m_area.getScope();
			if(scope != null) {
			    area = scope.getName();
			}

		    area = area + "/" + m_area.getName();

		}

		StringBuffer description = new StringBuffer("CommonDestinationGroupImpl: " +
		"destinationId=" + m_destinationId +
		",destinationType=" + m_destinationType +
                " (" + DestinationType.getDescriptin(m_destinationType) + ") " +
		",area=" + area);

		return(description.toString());

    } // end method - toString()
    //----------------------------------------------------------------------------

}
