package com.evvalio.sds.destination;

import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.DeliveryPackageHelper;
import com.evvalio.sds.deliverypackage.DeliveryPackageHolder;
import com.evvalio.sds.deliverypackage.DeliveryPackageListener;
import com.evvalio.sds.deliverypackage.DeliveryPackageLocator;
import com.evvalio.sds.deliverypackage.DeliveryPackageResult;
import com.evvalio.sds.deliverypackage.StagedPackageData;
import com.evvalio.sds.deliverypackage.exception.CancelPackageException;
import com.evvalio.sds.deliverypackage.exception.DuplicateDeliveryPackageException;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.deliverypackage.exception.InvalidArgumentException;
import com.evvalio.sds.deliverypackage.exception.InvalidDeliveryPackageException;
import com.evvalio.sds.destination.exception.CardNotAvailableException;
import com.evvalio.sds.destination.exception.DeliverPackagesException;
import com.evvalio.sds.destination.exception.DeliveryInProgressException;
import com.evvalio.sds.destination.exception.InvalidCardIdException;
import com.evvalio.sds.destination.exception.InvalidDestinationTypeException;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowStub;
import com.evvalio.standardinfrastructure.multiissuer.Area;
import com.evvalio.standardinfrastructure.multiissuer.Scope;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.ValueHolderInterface;
import org.eclipse.persistence.sessions.UnitOfWork;

/*=========================== CommonDestinationImpl ===========================*/
/** This class provides the common behaviour of the destinations that hold
 ** delivery packages (card destinations and bureaux): a package submitted to
 ** the destination is staged there, with the destination as its holder and listener.
 **/
/* ============================================================================ */

public abstract class CommonDestinationImpl
implements     Destination, DestinationHolder, DeliveryPackageHolder,
               DeliveryPackageListener, DeliveryPackageLocator
{
    //----------------------------- Variables ---------------------------------

    // OID of the Holder
    protected BigDecimal 	m_primaryKey;

    // Destination identifier
    protected String         m_destinationId		= null;

    // The Area associated with this destination instance
    protected Area           m_area			= null;

    // The type of Destination
    protected int            m_destinationType	= 0;

    // The destination group holding this destination (none for bureaux)
    protected ValueHolderInterface m_parent		= new ValueHolder();

    //----------------------------------------------------------------------------

    /** Default argument-less constructor constructs an empty instance of
     *  CommonDestinationImpl.
     */

    public CommonDestinationImpl() {
    } // end of ()

    /** Construct an instance of CommonDestinationImpl with the specified area.
     *
     *      @param destinationId destination identifier for the created Destination.
     *      @param area containing destination.
     *      @param type the type of destination object to create.
     */

    protected CommonDestinationImpl(String destinationId, Area area, int type) {

		// No holder is set here; m_parent stays an empty ValueHolder, as for bureaux.
		m_destinationType	= type;
		m_destinationId		= destinationId;
		m_area			= area;
    } // end of (String,Area,int)

    /** Construct an instance of CommonDestinationImpl held by a destination group.
     *
     *      @param destinationId destination identifier for the created Destination.
     *      @param area containing destination.
     *      @param type the type of destination object to create.
     *      @param parent the destination group holding this destination.
     */

    protected CommonDestinationImpl(String destinationId, Area area, int type,
				DestinationHolder parent) {

		this(destinationId, area, type);
		// The holder is set only after the fields are assigned.
		setHolder(parent);
    } // end of (String,Area,int,DestinationHolder)

    /*====================== Implement Destination =========================*/

    public synchronized String getDestinationId() {
		return m_destinationId;
    }

	/**
	 * The holder id is the destination id.
	 */
	public synchronized String getHolderId() {
		return m_destinationId;
	}

    /** Submit a delivery package to this destination: the package is staged here,
     *  with this destination as its holder and listener, once the destination
     *  has accepted it (isValidForSubmit); then postSubmitHandling does the
     *  destination's own work.
     *
     *      @param pkg the package to submit.
     *      @param batchOID Batch Oid associated with the package.
     *      @param uow Unit of work.
     *      @param priority Priority of the package.
     */

    public void submitPackage(DeliveryPackage pkg,
				BigDecimal batchOID,
				UnitOfWork uow,
				int priority)
    throws InvalidCardIdException, InvalidDeliveryPackageException,
    ExternalProblemException {

		// Stage first: validating may already visit the package, which needs its holder.
		pkg.setHolder(this);
		// If isValidForSubmit throws, the package has already been given this holder and listener.
		// postSubmitHandling runs only after validation passes.
		pkg.registerListener(this);
		isValidForSubmit(pkg, batchOID, uow);
		postSubmitHandling(pkg, priority);
		// The trace is logged only when both steps succeed.
		Message.trace("CommonDestinationImpl.submitPackage(): packageId=" + pkg.getPackageId() +
				" staged at destinationId=" + m_destinationId);
    }

    /** Determines if the delivery package can be submitted to this destination.
     *
     *      @param pkg package to check.
     *      @param batchOID Batch Oid associated with the package.
     *      @param uow Unit of work.
     *      @throws InvalidDeliveryPackageException if the package is refused.
     */

    protected abstract void isValidForSubmit(DeliveryPackage pkg, BigDecimal batchOID,
				UnitOfWork uow)
    throws InvalidDeliveryPackageException, ExternalProblemException;

    /** Any work that has to be done to a delivery package after it has been staged
     *  but before control returns to the caller.
     *
     *      @param pkg the staged package.
     *      @param priority Priority of the package.
     */

    protected abstract void postSubmitHandling(DeliveryPackage pkg, int priority)
    throws InvalidDeliveryPackageException, ExternalProblemException;

    public WorkflowStub deliverPackages(DestinationListener observer,
				short client,	UnitOfWork uow,
				int priority)
    throws CardNotAvailableException, DeliveryInProgressException,
				DeliverPackagesException {

		// This always throws; a destination that delivers all its packages overrides it.
		throw new DeliverPackagesException(
				"Deliver ALL packages not supported by this destination, "+
				"destinationId="+m_destinationId);
    }

    /** Cancel a package staged at this destination.
     *
     *      @param packageId id of the package to cancel.
     *      @param scope scope of the package to cancel.
     *      @param forced true to force the cancellation.
     *      @param uow Unit of work.
     *      @throws CancelPackageException if the package is not staged here or cannot be cancelled.
     */

    public void cancelPackage(String packageId, Scope scope,
				boolean forced, UnitOfWork uow)
    throws CancelPackageException  {

		DeliveryPackage pkg = null;
		try {
			// The lookup covers only packages held by this destination, and a duplicate becomes a
			// CancelPackageException.
			pkg = getPackage(uow, packageId, scope);
		} catch (DuplicateDeliveryPackageException e) {
			throw new CancelPackageException("Unable to cancel package: " + e);
		}
		if (pkg == null) {
			throw new CancelPackageException("Package not staged at destinationId=" + m_destinationId +
					", packageId=" + packageId + ", scope=" + scope.getName());
		}
		// The cancellation is recorded with reason USER_CANCELLED.
		pkg.cancel(uow, forced, DeliveryPackageResult.USER_CANCELLED, "Package Cancelled as Requested by SDS User");
    }

	/** Return information on the packages staged at this destination for a card.
	 *
	 *      @param cardId the card.
	 *      @param uow Unit of work.
	 *      @return ArrayList of StagedPackageData.
	 */

	public ArrayList stagedPackages(String cardId, UnitOfWork uow)
	throws InvalidCardIdException, InvalidDestinationTypeException {

		ArrayList staged = new ArrayList();
		try {
			Iterator iter = DeliveryPackageHelper.locateAll(uow, this, cardId, null, null);
			while (iter.hasNext()) {
				DeliveryPackage pkg = (DeliveryPackage) iter.next();
				// Dates are in milliseconds; the expiry is 0 when the package has no expiry date.
				staged.add(new StagedPackageData(pkg.getPackageId(), pkg.getScope(),
						pkg.getDateProduced().getTime(),
						pkg.getDateExpired() != null ? pkg.getDateExpired().getTime() : 0,
						pkg.getForced(), pkg.getTimeToInstall(), pkg.getState() == 2, null));
			}
		} catch (InvalidArgumentException e) {
			// Any invalid argument from the lookup is reported as an invalid card id.
			throw new InvalidCardIdException(e.toString());
		}
		return staged;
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
		return DeliveryPackageHelper.countAllAtDestination(uow, this, cardId);
	}  // end method - stagedPackageCount (String)

	/**
	 * Interrogate whether this destination has any staged packages.
	 *
	 * @param uow UnitOfWork to participate of.
	 */

	public boolean packagesAreStaged(UnitOfWork uow) {
		// A null card id counts every package held here.
		return DeliveryPackageHelper.countAllAtDestination(uow, this, null) > 0;
	}// end method - packagesAreStaged()

	/**
	 * Is this destination currently delivering packages.
	 *
	 * @param uow UnitOfWork to participate of.
	 */

	public abstract boolean isDelivering(UnitOfWork uow);

	/**
	 * Cancel the pending packages of this destination that are beyond their
	 * "must-install-before" date.
	 *
	 * @param uow UnitOfWork to participate of.
	 */

	public void cancelExpiredPackages(UnitOfWork uow) {
		try {
			Iterator iter = DeliveryPackageHelper.locateAllExpired(uow, this, null, Integer.valueOf(0));
			while (iter.hasNext()) {
				DeliveryPackage pkg = (DeliveryPackage) iter.next();
				// Each expired package is cancelled with force. If one cancellation fails, an
				// alarm is raised and the loop continues with the rest.
				try {
					pkg.cancel(uow, true, DeliveryPackageResult.EXPIRY_CANCELLED, "Delivery Package has been Automatically Expired by the SDS");
				} catch (CancelPackageException e) {
					Message.alarm("Unable to Cancel expired Package: " + pkg + ", error: " + e);
				}
			}
		} catch (InvalidArgumentException e) {
			// A failed lookup is only logged; the caller gets no exception.
			Message.error("CommonDestinationImpl.cancelExpiredPackages(): destinationId=" + m_destinationId + ": " + e);
		}
	}

	/**
	 * Return the packages held by this destination, oldest first.
	 *
	 * @param uow UnitOfWork to participate of.
	 * @return Iterator of DeliveryPackage.
	 */

	public Iterator getPackages(UnitOfWork uow) {
		try {
			return DeliveryPackageHelper.locateAll(uow, this, null, null, null);
		} catch (InvalidArgumentException e) {
			// Only thrown for a null holder.
			throw new IllegalStateException(e.toString());
		}
	}

	/**
	 * Remove a package from this destination: it is deleted from the database.
	 *
	 * @param pkg the package.
	 * @param uow UnitOfWork to participate of.
	 */

	public void removePackage(DeliveryPackage pkg, UnitOfWork uow) {
		// The package is deleted from the database, not just unstaged, and no listener is called.
		uow.deleteObject(pkg);
	}

    /*====================== Implement DeliveryPackageLocator =====================*/

	public DeliveryPackage getPackage(UnitOfWork uow, String pid, Scope scope)
	throws DuplicateDeliveryPackageException {
		// Returns null when no package with this id and scope is held here; callers check for
		// that.
		return DeliveryPackageHelper.locate(uow, this, pid, scope);
	}

	public DeliveryPackageLocator getPackageLocator() {
		// The destination is its own locator.
		return this;
	}

    /*====================== Implement DeliveryPackageListener ====================*/

	public void deliveryCancelled(UnitOfWork uow, DeliveryPackage pkg,
			DeliveryPackageResult result, String explanation) {
		// Cancellation is only traced here.
		Message.trace("CommonDestinationImpl.deliveryCancelled(): destinationId=" + m_destinationId +
				", packageId=" + pkg.getPackageId() + ", reason=" + explanation);
	}

	/**
	 * Element completion needs no action at this level.
	 */
	public void deliveryElementComplete(boolean success) {
	}

    /*====================== Implement the DestinationHolder =====================*/

    /** Set the destination group holding this destination.
     *
     *      @param holder the holding group.
     */

    public synchronized void setHolder(DestinationHolder holder) {
		// The group is kept in an EclipseLink value holder, so it can be loaded lazily.
		m_parent.setValue(holder);
    }

	public synchronized Area getArea() {
		return m_area;
	} // end method - getArea

    /** Return the scope for the area of this destination.
     *
     *      @return Scope containing area.
     */

    public synchronized Scope getScope() {

		Scope scope = null;
		// A destination without an area has no scope, and null is returned.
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

		// Gives "scopeName/areaName", "null/areaName" when the area has no scope, and "null" when
		// there is no area.
		String area = null;
		if(m_area != null) {
			Scope scope = m_area.getScope();
			if(scope != null) {
			    area = scope.getName();
			}
		    area = area + "/" + m_area.getName();
		}

		return "CommonDestinationImpl: " +
				"destinationId=" + m_destinationId +
				",destinationType=" + m_destinationType +
				" (" + DestinationType.getDescriptin(m_destinationType) + ") " +
				",area=" + area;
    } // end method - toString()
}
