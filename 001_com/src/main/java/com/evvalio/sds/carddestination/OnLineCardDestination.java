package com.evvalio.sds.carddestination;

import com.evvalio.sds.carddestination.exception.DeliveryRequestException;
import com.evvalio.sds.carddestination.exception.DuplicateCardDestinationException;
import com.evvalio.sds.carddestination.exception.NoPackagesException;
import com.evvalio.sds.configbeans.OnLineCardDestinationBean;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.DeliveryPackageHelper;
import com.evvalio.sds.deliverypackage.DeliveryPackageHolder;
import com.evvalio.sds.deliverypackage.exception.CancelPackageException;
import com.evvalio.sds.deliverypackage.exception.DuplicateDeliveryPackageException;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.deliverypackage.exception.InvalidDeliveryPackageException;
import com.evvalio.sds.destination.CommonDestinationGroupImpl;
import com.evvalio.sds.destination.Destination;
import com.evvalio.sds.destination.DestinationListener;
import com.evvalio.sds.destination.DestinationManager;
import com.evvalio.sds.destination.exception.CardNotAvailableException;
import com.evvalio.sds.destination.exception.DeliverPackagesException;
import com.evvalio.sds.destination.exception.DeliveryInProgressException;
import com.evvalio.sds.destination.exception.InvalidCardIdException;
import com.evvalio.sds.destination.exception.InvalidDestinationIdException;
import com.evvalio.sds.destination.exception.InvalidDestinationTypeException;
import com.evvalio.sds.destination.exception.MultipleDestinationIdException;
import com.evvalio.sds.exception.InvalidArgumentException;
import com.evvalio.standardinfrastructure.configbeans.IllegalConstructionException;
import com.evvalio.standardinfrastructure.multiissuer.Area;
import com.evvalio.standardinfrastructure.multiissuer.AreaNotFoundException;
import com.evvalio.standardinfrastructure.multiissuer.Scope;
import com.evvalio.standardinfrastructure.multiissuer.ScopeNotFoundException;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.persistence.expressions.Expression;
import org.eclipse.persistence.expressions.ExpressionBuilder;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * OnLineCardDestination represents the Container/specialization of a typical
 * (parent) Destination Object for packages destined for OnLine cards.
 * An OnLine Card Destination is a Destination whose packages are queued until such
 * time that they are instructed to be serialized, or "deliver packages".<br>
 * 
 * This typically happens when a card physically interfaces/is presented to a Card
 * Terminal. Packages may then be selectively written out to the chip(s)/tags on
 * the card in question.<br>
 * 
 * Packages remain staged at an OnLine Destination until such time that they are
 * serialized or handled through the Expired Package Handler.<br>
 * 
 * Note: This is a Container class whose individual Packages are staged at specific
 * CardDestination objects.  Each CardDestination represents the staged packages for
 * a single chip/tag.
 * 
 */

public class OnLineCardDestination extends CommonDestinationGroupImpl {

	/**
	 * Creates a new Destination that corresponds to the configuration information
	 * passed in as a parameter. <p>
	 * 
	 * Override of Static create method defined by Destination interface.<br>
	 * 
	 * A {@link OnLineCardDestinationBean} is the object
	 * representing the Destination's properties.  This is typically created and
	 * populated in the SC.
	 * 
	 * @param uow
	 * @param bean : {@link OnLineCardDestinationBean} 
	 * 		object containing properties needed to construct a new Destination.
	 * 
	 * @return Returns newly created Destination object.
	 *@throws com.evvalio.standardinfrastructure.multiissuer.AreaNotFoundException
	 *@throws com.evvalio.standardinfrastructure.multiissuer.ScopeNotFoundException
	 *@throws com.evvalio.standardinfrastructure.configbeans.IllegalConstructionException
	 */
	public static Destination create (UnitOfWork uow, OnLineCardDestinationBean bean) 
				throws ScopeNotFoundException, AreaNotFoundException, IllegalConstructionException {
			
		String title = "OnLineCardDestination.create(): ";
		Message.trace(title + "Area = " + 
				bean.getHeader().getAreaName() + 
				", Destination Id = " + bean.getId());

		Destination dest = null;
		Area area = null;
		
		try {
			// Scope and Area are resolved before the id lookup, so an unknown scope or area name
			// fails with ScopeNotFoundException or AreaNotFoundException and nothing is created.
			Scope scope = Scope.locate(uow, bean.getScopeName());
			area = Area.locate(uow, scope, bean.getHeader().getAreaName());
			// An unused id shows up as InvalidDestinationIdException, which is caught below as the
			// normal outcome. A returned destination means the id is already taken in this scope,
			// and creation is refused.
			dest = DestinationManager.locateDestination(
					uow, bean.getScopeName(), bean.getId());
			if (dest != null) {
				throw new IllegalConstructionException
				("Destination with specified Id Already Exists : " + bean.getId() + 
						", in Area : " + bean.getHeader().getAreaName());
			}
		} catch (MultipleDestinationIdException mdie) {
			Message.alarm("Duplicate Destination Found with destinationId = " + bean.getId());
			// This is a problem with the data, thus construction is considered
			// illegal...
			throw new IllegalConstructionException(
					"Duplicate Destination Found with destinationId = " + bean.getId());
		} catch (InvalidDestinationIdException idie) {
			// This is the Expected results, so do nothing.
			dest = null;
		}
		
		dest = new OnLineCardDestination(uow,area,bean);
		// The working copy returned by registerNewObject is handed back rather than the new
		// instance, so later changes made in this unit of work are tracked and committed with it.
		dest = (OnLineCardDestination) uow.registerNewObject(dest);
		return dest;
	}

	/* (non-Javadoc)
	 * @see com.evvalio.sds.destination.Destination#emergencyEdit(com.evvalio.sds.configbeans.OnLineCardDestinationBean)
	 */
	public void emergencyEdit(UnitOfWork uow, OnLineCardDestinationBean bean) 
		throws IllegalConstructionException {
		// Only the destination type is refreshed from the bean; the id and area set at
		// construction stay as they are.
		populateFields(bean);
	}

	/* (non-Javadoc)
	 * @see com.evvalio.sds.destination.Destination#modifyInfoFields(com.evvalio.sds.configbeans.OnLineCardDestinationBean)
	 */
	public void modifyInfoFields(OnLineCardDestinationBean bean) throws IllegalConstructionException {
		// NOOP -- there is no info about this Non-Terminating Destination
	}

	/* (non-Javadoc)
	 * @see com.evvalio.sds.destination.Destination#discontinueExisting(com.evvalio.sds.configbeans.OnLineCardDestinationBean)
	 */
	public void discontinueExisting(OnLineCardDestinationBean bean) throws IllegalConstructionException {
		// NOOP -- there is no info about this Non-Terminating Destination
	}
	
	/**
	 * Populates the local fields from the information contained in the passed in
	 * Config Data Destination information
	 * 
	 * @param bean : {@link OnLineCardDestinationBean} 
	 * 		object containing properties needed to construct a new Destination.
	 */
	private void populateFields(OnLineCardDestinationBean bean) throws IllegalConstructionException {
		
		this.m_destinationType = bean.getDestinationType();
	}
	
	/**
	 * Constructs the Config Data Object message from the objects information
	 * 
	 * @return Returns newly created config bean describing this Destination.
	 */
	public OnLineCardDestinationBean constructConfigBean() {
		OnLineCardDestinationBean bean = new OnLineCardDestinationBean();
		// Requires m_area and its scope to be set. The header carries scope, area and id, and the
		// bean body carries the type.
		bean.getHeader().setScopeName(this.m_area.getScope().getName());
		bean.getHeader().setAreaName(this.m_area.getName());
		bean.getHeader().setId(this.m_destinationId);
		bean.setDestinationType(m_destinationType);
		return bean;
	}
	
	/**
	 * Class method to locate a pre-existent instance of this class for the parameter system scope 
	 * containing the indicated destinationId.
	 * 
	 * @param scope : Scope object indicating which system scope this identifier should be located in.
	 * Passing NULL indicates that you don't care which scope the Destination resides in.
	 * @param destinationId : Scope localized unique identifier (destination id).
	 * 
	 * @return found OnLineCardDestination instance or NULL
	 */
	public static OnLineCardDestination locate(UnitOfWork uow, Scope scope, String destinationId) {
		OnLineCardDestination dest = null;
		ExpressionBuilder builder = new ExpressionBuilder();
		// The query names the mapped attributes m_destinationId and m_area, so renaming those
		// fields breaks this lookup.
		Expression queryExp = builder.get("m_destinationId").equal(destinationId);
		if (scope!=null) {
			// The scope name is compared ignoring case, while the destination id must match
			// exactly. A null scope leaves the query unrestricted across scopes.
			Expression scopeExp = builder.get("m_area").get("scope").get("name").equalsIgnoreCase(scope.getName());
			queryExp = queryExp.and(scopeExp);
		}
		Vector destinations = uow.readAllObjects(OnLineCardDestination.class, queryExp);
		if (destinations.size() > 1) {
			dest = null; 
			Message.error("Multiple instances of the OnlineCardDestination, instances="+destinations.size());
		}
		if (destinations.isEmpty()) {
			dest = null;
			
		} else {
			// When more than one row matches, the first element read is the one returned.
			dest = (OnLineCardDestination)destinations.elementAt(0);
		} 
		return dest;
	}
	
	/**
	 * Default constructor needed for the Persistence Tool
	 */
	public OnLineCardDestination() {}
	
	/**
	 * Creates a new OnLineCardDestination object from the supplied configuration.
	 * 
	 * @param bean : Object containing the Destination configuration properties.
	 * 
	 * @throws com.evvalio.standardinfrastructure.configbeans.IllegalConstructionException
	 */
	private OnLineCardDestination(UnitOfWork uow, Area area, OnLineCardDestinationBean bean) 
								throws IllegalConstructionException {
		
		super(bean.getId(), area,bean.getDestinationType());
		// Uses the same bean-to-field mapping as emergencyEdit, so both paths set the same fields.
		populateFields(bean);	
	}
	
	/**
	 * Submit a {@link DeliveryPackage} for staging at this OnLine Card Destination.  The
	 * package is staged at the CardDestination for its card, which is created on the
	 * first submission for that card.
	 * 
	 * @param pkg : {@link com.evvalio.sds.deliverypackage.DeliveryPackage}
	 * @param uow : {@link org.eclipse.persistence.sessions.UnitOfWork}
	 * @param priority : sds priority level of the delivery package
	 * 
	 * @throws InvalidDeliveryPackageException if the delivery package is NULL
	 */
	public synchronized void submitPackage(DeliveryPackage pkg, BigDecimal batchOID, UnitOfWork uow, int priority) 
		throws InvalidCardIdException, InvalidDeliveryPackageException, ExternalProblemException {
		if (pkg==null) {
			throw new InvalidDeliveryPackageException("Delivery package is NULL");
		}

		try {
			// Card destinations are keyed by holder id plus card id, so the same card under two
			// holders gets two separate CardDestinations.
			String destinationID = makeDestinationID(pkg.getCardId());
			CardDestination destination = 
				getCardDestinationByDestinationID(uow, destinationID);
			Message.trace("submitPackage() found destination: " + destination);
			
			// Lookup and creation both run inside this synchronized method, so two submissions for
			// the same card on this instance cannot both create a CardDestination.
			if (destination == null) {		// first delivery for this card id...
				destination = CardDestination.createByDestinationID(
						this, pkg.getArea(), pkg.getCardId(), uow);
				Message.trace("submitPackage() created destination: " + destination);
			}

			destination.submitPackage(pkg,batchOID,uow,priority);			
			Message.trace("OnLineCardDestination.submitPackage(): complete: " + destination); 
		} catch (DuplicateCardDestinationException e) {
			// A duplicate CardDestination reaches the caller as InvalidDeliveryPackageException,
			// the same type used for a null package.
			throw new InvalidDeliveryPackageException(e.toString());     
		}

	}
	
	/**
	 * Deliver (serialize) all packages that are staged for this destination that are 
	 * targeted at the parameter cardId.<br>
	 * 
	 * @param cardId : identifier of the card to be serialized
	 * @param uow : {@link org.eclipse.persistence.sessions.UnitOfWork}
	 * @param priority : sds priority level of package serialization writes
	 * 
	 * @throws CardNotAvailableException (if no destination exists for cardId)
	 */
	public synchronized void deliverPackages(DestinationListener observer, String cardId, 
			UnitOfWork uow, int priority) 
		throws CardNotAvailableException, InvalidCardIdException, DeliverPackagesException, 
				DeliveryInProgressException {
		
		try {
			CardDestination destination = getCardDestination(uow, cardId);
			if (destination == null) {
				Message.error("OnLineCardDestination.deliverPackages(): " +
						"NO destination exists for cardId=" + cardId);
				throw new CardNotAvailableException("NO destination exists for cardId=" + cardId);
			}

			// This path always passes 0 as the short argument.
			destination.deliverPackages(observer, (short) 0, uow, priority);
		} catch (DuplicateCardDestinationException e) {
			// Duplicate card destinations are reported to the caller as the card being
			// unavailable.
			throw new CardNotAvailableException(e.toString());     
		}

	}
	
	/**
	 * Cancel a Staged package.  Removal of the identified package from this
	 * destination if it has been staged but not yet serialized.
	 * 
	 * @param packageId : identifier of the package to be canceled.
	 * @param scope : {@link com.evvalio.standardinfrastructure.multiissuer.Scope}
	 * @param forced : not passed on; the card destination is always called with false.
	 * @param uow : {@link org.eclipse.persistence.sessions.UnitOfWork}
	 * 
	 * @throws CancelPackageException : if cancellation fails
	 */
	public synchronized void cancelPackage(String packageId, Scope scope, boolean forced, 
			UnitOfWork uow) throws CancelPackageException {
		Message.trace("OnLineCardDestination.cancelPackage(): packageId = " + packageId);
		try {
			DeliveryPackage pkg = 
				DeliveryPackageHelper.locate(uow, packageId, scope);
			// A package can only be cancelled here if it is found in the given scope and its
			// holder is a CardDestination; otherwise CancelPackageException is thrown.
			if (pkg == null) {
				throw new CancelPackageException("Package not staged at an OnLine Destination (no package): " +
						"packageId="  + packageId + ",scope=" + scope.getName());
			} else {
				DeliveryPackageHolder dph = pkg.getHolder();
				if (dph instanceof CardDestination == false) {
					throw new CancelPackageException("Package not staged at an OnLine Destination (no card destination): " +
							"packageId="  + packageId + ",scope=" + scope.getName());
				} else {
					CardDestination dest = (CardDestination) pkg.getHolder();
					dest.cancelPackage(packageId, scope, false, uow);
				}
			}
		} catch (DuplicateDeliveryPackageException e) {
			throw new CancelPackageException("Multiple DeliveryPackages: " + e);
		}
	}
	
	/**
	 * Returns the staged packages of the CardDestination for the given card.
	 * 
	 * @param cardId : identifier of the card
	 * @param uow : {@link org.eclipse.persistence.sessions.UnitOfWork}
	 * 
	 * @return ArrayList of staged packages, or NULL if no CardDestination exists for the card
	 */
	public synchronized ArrayList stagedPackages(String cardId, UnitOfWork uow) 
		throws InvalidCardIdException, InvalidDestinationTypeException {
		Message.trace("OnLineCardDestination.stagedPackages(): cardId=" + cardId);
		ArrayList pkgInfoList = null;
		try {
			CardDestination destination = getCardDestination(uow, cardId);
			if (destination != null)
				pkgInfoList = destination.stagedPackages(cardId, uow);
		} catch (DuplicateCardDestinationException dcde) {
			throw new InvalidCardIdException(dcde.toString());
		}
		
		return pkgInfoList;
	}
	
	/**
	 * Return the count of packages staged for the given card at this Destination.
	 * 
	 * @param uow : {@link org.eclipse.persistence.sessions.UnitOfWork}
	 * @param cardId : identifier of the card
	 * 
	 * @return Returns the count of packages staged for the card
	 */
	public synchronized int stagedPackageCount(UnitOfWork uow, String cardId)
		throws InvalidCardIdException {
		Message.trace("OnLineCardDestination.stagedPackageCount(): cardId = " + cardId);
		// A card with no CardDestination counts as zero staged packages, the same as one with
		// nothing staged.
		int pkg_count = 0;
		try {
			CardDestination destination = getCardDestination(uow, cardId);
			if (destination != null)
				pkg_count = destination.stagedPackageCount(uow, cardId);
		} catch (DuplicateCardDestinationException dcde) {
			throw new InvalidCardIdException(dcde.toString());
		}
		
		return pkg_count;
	}
	
	/**
	 * Does nothing for this Destination.
	 * 
	 * @param uow : {@link org.eclipse.persistence.sessions.UnitOfWork}
	 */
	public synchronized void cancelExpiredPackages(UnitOfWork uow)  {}
	
	/**
	 * Determines whether any of the CardDestinations of this Destination has
	 * packages staged at it.
	 * 
	 * @return true if this Destination has packages staged for delivery
	 */
	public synchronized boolean packagesAreStaged(UnitOfWork uow) {
		boolean packagesFound = false;
		try {
			Iterator iter = getCardDestinations(uow);
			// Stops at the first CardDestination that has staged packages. If the card
			// destinations cannot be listed, the failure is logged and false is returned.
			while (iter.hasNext() && !packagesFound) {
				CardDestination cardDestination = (CardDestination)iter.next();
				if (cardDestination.packagesAreStaged(uow)) {
					packagesFound = true;
				}
			}
		} catch (InvalidArgumentException e) {
			Message.alarm(e.toString());
			Message.error(e.toString());
		}
		
		return packagesFound;
	}
	
	/**
	 * Checks that the card has a CardDestination with staged packages, then prepares it and
	 * returns it to the caller for delivery. Throws NoPackagesException if either check fails, and
	 * DeliveryRequestException if there are duplicate card destinations.
	 */
	public CardDestination requestDelivery(String cardId, UnitOfWork uow) 
		throws DeliveryRequestException, DeliveryInProgressException, NoPackagesException {
		Message.trace("OnLineCardDestination.requestDelivery(): cardId=" + cardId);
		
		CardDestination cardDest = null;
		try {
			cardDest = getCardDestination(uow, cardId);
			if (cardDest == null) {
				throw new NoPackagesException("No card destination for CardId=" +
						cardId + ", therefore no packages to deliver");
			}
		} catch (DuplicateCardDestinationException ice) {
			throw new DeliveryRequestException("DuplicateCardDestinationException caught: " + ice);
		} 
		
		// Checked before prepareToDeliverPackages, so a card with nothing staged is never
		// prepared.
		if (!cardDest.packagesAreStaged(uow))  {
			throw new NoPackagesException("No Staged delivery packages for CardId=" + cardId);
		}
		cardDest.prepareToDeliverPackages(uow);
		
		return cardDest;	
	}
		
	/**
	 * Returns true if the CardDestination exists for the passed in cardId.  Otherwise,
	 * returns false if the CardDestination does not exist.
	 * 
	 * @param uow : {@link org.eclipse.persistence.sessions.UnitOfWork}
	 * @param cardId : string identifier
	 * 
	 * @return true if CardDestination exists; returns false if CardDestination doesn't exists
	 */
	public synchronized boolean cardDestinationExists(UnitOfWork uow, String cardId) {
		try {
			if (getCardDestination(uow, cardId)==null)
				return false;
			else
				return true;
		} catch (DuplicateCardDestinationException e) {
			// A duplicate is raised as an alarm and logged, and is then reported as no
			// CardDestination existing.
			Message.alarm(e.toString());
			Message.error(e.toString());
			return false;
		}	
	}
	
	/**
	 * 
	 * @param uow : {@link org.eclipse.persistence.sessions.UnitOfWork}
	 * @param cardId : the identifier of the card associated with the card destination
	 * @return a reference to the card destination or NULL if the destination is not found
	 * @throws DuplicateCardDestinationException if multiple card destinations exist with the 
	 * specified card id
	 */
	public synchronized CardDestination getCardDestination(UnitOfWork uow, String cardId)
		throws DuplicateCardDestinationException {
		// With no area or scope, a null scope name is passed to CardDestination.locate.
		String cardScope = null;
		if (m_area!=null && m_area.getScope()!=null){
			cardScope = m_area.getScope().getName();
		}
		// The cardId is first turned into the holder-qualified destination id. Callers that
		// already hold a built id use getCardDestinationByDestinationID.
		return CardDestination.locate(uow, cardScope, makeDestinationID(cardId));
	}
	
	/**
	 * 
	 * @param uow : {@link org.eclipse.persistence.sessions.UnitOfWork}
	 * @param destinationID : the identifier of the card destination
	 * @return a reference to the card destination or NULL if the destination is not found
	 * @throws DuplicateCardDestinationException if multiple card destinations exist with the 
	 * specified destination id
	 */
	public synchronized CardDestination getCardDestinationByDestinationID(UnitOfWork uow, String destinationID)
		throws DuplicateCardDestinationException {
		String cardScope = null;
		if (m_area!=null && m_area.getScope()!=null){
			cardScope = m_area.getScope().getName();
		}
		// Same scope handling as getCardDestination, but the id is used exactly as given.
		return CardDestination.locate(uow, cardScope,destinationID);
	}
		
	/**
	 * Looks up all of the card destinations associated with this onLine card destination.
	 * @param uow : {@link org.eclipse.persistence.sessions.UnitOfWork}
	 * @return an iterator over all card destinations
	 * @throws InvalidArgumentException
	 */
	public synchronized Iterator getCardDestinations(UnitOfWork uow) throws InvalidArgumentException {
		return CardDestination.locateAll(uow, this);
	}
	
	public synchronized String toString() {
		return "OnlineCardDestination: (" + super.toString() + ")";
	}
	
	private String makeDestinationID(String cardID) {
		// For example, holder id "H1" and card id "C7" give "H1:C7".
		return makeDestinationID(getHolderId(), cardID);	
	}
	
	/**
	 * 
	 * @param holderID
	 * @param cardID
	 * @return a destination ID constructed from a holder id and a card identifier.
	 */
	public static String makeDestinationID(String holderID, String cardID) {
		// Neither part is altered. A null part is written as the text "null", so (null, "C7")
		// gives "null:C7".
		return holderID + ":" + cardID;		
	}
}
