package com.evvalio.sds.deliverypackage;

import com.evvalio.sds.cardoperation.AddOperation;
import com.evvalio.sds.cardoperation.CardOperation;
import com.evvalio.sds.cardoperation.CardOperationState;
import com.evvalio.sds.cardoperation.DefaultRecoveryOpFactories;
import com.evvalio.sds.cardoperation.DefaultRecoveryOpFactory;
import com.evvalio.sds.cardoperation.DeleteOperation;
import com.evvalio.sds.cardoperation.GroupOperation;
import com.evvalio.sds.cardoperation.OperationListener;
import com.evvalio.sds.cardoperation.OperationResult;
import com.evvalio.sds.cardoperation.PlatformType;
import com.evvalio.sds.cardoperation.SimpleAddOperation;
import com.evvalio.sds.cardoperation.SimpleDeleteOperation;
import com.evvalio.sds.deliverypackage.exception.CancelPackageException;
import com.evvalio.sds.deliverypackage.exception.CardTerminalException;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.deliverypackage.exception.InvalidArgumentException;
import com.evvalio.sds.deliverypackage.exception.InvalidDateException;
import com.evvalio.sds.deliverypackage.exception.VisitFailedException;
import com.evvalio.sds.exception.DuplicateDBObjectException;
import com.evvalio.sds.exception.InvalidStateException;
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.multiissuer.Area;
import com.evvalio.standardinfrastructure.multiissuer.Scope;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.ValueHolderInterface;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Represents the fundamental element of work within the SDS: a set of
 * operations a client wishes to perform on a smart card.
 * <p>
 * A delivery package is associated with a client, an area (scope), a card
 * and a number of operations.
 * Upon completion a result is sent to the listeners registered with the
 * package.
 * <p>
 * Package states:
 * <pre>
 * 0 PENDING
 * 1 DELIVERING
 * 2 PARTIALLY DELIVERED
 * 3 DELIVERED
 * 4 CANCELLED
 * 5 EXPIRED
 * 6 BUILDING
 * 7 AUTOBRF QUEUED
 * 8 FAILED
 * 9 OUT OF RETRIES
 * </pre>
 */
public class DeliveryPackage implements OperationListener, Serializable {

    private static Logger log = Logger.getLogger(DeliveryPackage.class);
    /**
     * 15 minutes in milliseconds: 15 * 60 * 1000 = 900,000. The long literals keep the arithmetic
     * in long. Overridden by the system property sds.deliverypackage.delivery.timeout.
     */
    public static final long DEFAULT_DELIVERY_TIMEOUT = 15l * 60l * 1000l;
    /**
     * Used to specify the category of a message
     */
    public static final String REQUEST_CATEGORY = "MessageStatus";
    public static final String REQUEST_CATEGORY_PROD = "Production";
    public static final String REQUEST_CATEGORY_TEST = "Test";
    /**
     * Used to specify the type of request.
     */
    public static final String REQUEST_TYPE = "RequestType";
    public static final String REQUEST_TYPE_CREATE = "CreateRequest";
    public static final String REQUEST_TYPE_RENEW = "RenewRequest";
    public static final String REQUEST_TYPE_REPLACE = "ReplaceRequest";
    /**
     * Used to identify the Business Product is included in the package.
     */
    public static final String BUSINESS_PRODUCT = "BusinessProduct";
    /**
     * STOCK_REFERENCE, REQUEST_TYPE, REQUEST_CATEGORY and BUSINESS_PRODUCT are names in the
     * destination-specific data that also have their own fields, filled by moveUpToColumns.
     */
    public static final String STOCK_REFERENCE = "StockReference";
    public static final String STOCK_REFERENCE_GENERIC = "GENERIC";
    public static final String STOCK_REFERENCE_BUREAU = "BUREAU";
    public static final String ISSUING_SYSTEM = "IssuingSystem";
    private static Boolean notifyDelivery = null;

    private static synchronized boolean isNotifyDelivery() {
	// Read once and cached for the life of the JVM; only the exact lowercase "true" turns it on.
	// Synchronized so the first read happens once.
	if (notifyDelivery == null) {
	    notifyDelivery = System.getProperty("notifyDelivery", "false").equals("true");
	    log.info("isNotifyDelivery() = " + notifyDelivery);
	}
	return notifyDelivery;
    }
    private static Boolean isMultiRequestingSys = null;
    /**
     * Primary key of a DeliveryPackage row
     */
    private java.math.BigDecimal m_primaryKey;
    private String m_packageId;
    private String apduCommandPosition;

    private static synchronized boolean isMultiRequestingSystem() {
	// Cached on first read like notifyDelivery; only the exact lowercase "true" turns it on.
	if (isMultiRequestingSys == null) {
	    isMultiRequestingSys = System.getProperty("MultiRequestingSystems", "false").equals("true");
	    log.info("isMultiRequestingSys() = " + isMultiRequestingSys);
	}
	return isMultiRequestingSys;
    }
    private ValueHolderInterface m_area = new ValueHolder();
    private ValueHolderInterface m_scope = new ValueHolder();
    private ValueHolderInterface m_parent = new ValueHolder();
    private String m_parentId;
    private String m_groupId;
    private String m_batchId = null;
    private String m_cardId;
    private int m_clientId;
    private int m_cardPlatform = 0;
    private java.sql.Timestamp m_dateProduced = null;
    private java.sql.Date m_dateExpired = null;
    private long m_timeToInstall = 0;
    private boolean m_forced = false;
    private int m_state = DeliveryPackageState.PENDING;
    private Timestamp m_lastDeliveringUpdate = null;
    private int m_numberOfDeliveryAttempts = 0;
    /**
     * deliverOperations sets 0 when all succeed and 1 after a failure. deliver() sets 8 in
     * separate mode and puts back 9999 while waiting for results().
     */
    private int m_deliverySuccess = 9999;
    private ValueHolderInterface m_listener = new ValueHolder();
    /**
     * Operations and destination-specific data start with empty containers, so their getters
     * return non-null on a new package. Fulfilment data starts empty and may be null.
     */
    private ValueHolderInterface m_operations = new ValueHolder(new java.util.ArrayList());
    private ValueHolderInterface m_fulfilmentData = new ValueHolder();
    private ValueHolderInterface m_destinationSpecificData = new ValueHolder(new DestSpecificDataStore());
    private String m_stockReference = null;
    private String m_requestType = null;
    private String m_messageStatus = null;
    private String m_businessProduct = null;
    /**
     * Counts completed operations in the last deliverOperations pass; revertToPendingState resets
     * it.
     */
    private int m_operationsSubmitted = 0;
    // Information available after delivery
    private java.sql.Timestamp m_dateDelivered = null;
    private String m_originatorId = null;

    /**
     * Constructor for creating a delivery package with an expiry date.
     *
     * @param packageId ID of Package
     * @param cardId ID of ICC Card to perform delivery request
     * @param clientId ID of Client that created Package
     * @param cardPlatform Platform of ICC Card and of delivery package
     * @param dateProduced Date Package will be produced.
     * @param timeToInstall Maximum time allowed for implementation by ICC.
     * @param dateExpired Date of expiration of documentation/instructions to be sent to ICC.
     * @param forced If true, the package is mandatory and can not be cancelled.
     * @throws InvalidDateException
     * @throws InvalidArgumentException
     */
    public DeliveryPackage(String packageId, String cardId, short clientId,
	    int cardPlatform, Date dateProduced, Date dateExpired,
	    long timeToInstall, boolean forced)
	    throws InvalidDateException, InvalidArgumentException {
	// setDateProduced must run before setDateExpired, which compares the expiry against
	// m_dateProduced.
	setPackageId(packageId);
	setCardId(cardId);
	setClientId(clientId);
	setCardPlatform(cardPlatform);
	setDateProduced(dateProduced);
	setDateExpired(dateExpired);
	setForced(forced);
	setTimeToInstall(timeToInstall);
	setGroupId(null);
    }

    /**
     * Constructor for creating a delivery package without an expiry date.
     *
     * @param packageId ID of Package
     * @param cardId ID of ICC Card to perform delivery request
     * @param clientId ID of Client that created Package
     * @param cardPlatform Platform of ICC Card and of delivery package
     * @param dateProduced Date Package will be produced.
     * @param timeToInstall Maximum time allowed for implementation by ICC.
     * @param forced If true, the package is mandatory and can not be cancelled.
     * @throws InvalidDateException
     * @throws InvalidArgumentException
     */
    public DeliveryPackage(String packageId, String cardId, short clientId,
	    int cardPlatform, Date dateProduced, long timeToInstall,
	    boolean forced) throws InvalidDateException, InvalidArgumentException {
	// m_dateExpired stays null with this constructor, and isValid() dereferences it.
	setPackageId(packageId);
	setCardId(cardId);
	setClientId(clientId);
	setCardPlatform(cardPlatform);
	setDateProduced(dateProduced);
	setForced(forced);
	setTimeToInstall(timeToInstall);
	setGroupId(null);
    }

    /**
     * Constructor for creating a delivery package produced now, with the expiration date calculated
     * from the number of days a delivery package is valid for.
     *
     * @param packageId ID of Package
     * @param cardId ID of ICC Card to perform delivery request
     * @param clientId ID of Client that created Package
     * @param cardPlatform Platform of ICC Card and of delivery package
     * @param daysValid days the package is valid
     * @param timeToInstall Maximum time allowed for implementation by ICC.
     * @param forced If true, the package is mandatory and can not be cancelled.
     * @throws InvalidDateException
     * @throws InvalidArgumentException
     */
    public DeliveryPackage(String packageId, String cardId, short clientId,
	    int cardPlatform, int daysValid, long timeToInstall,
	    boolean forced) throws InvalidDateException, InvalidArgumentException {
	setPackageId(packageId);
	setCardId(cardId);
	setClientId(clientId);
	setCardPlatform(cardPlatform);
	Calendar cal = new GregorianCalendar();
	setDateProduced(new Date(cal.getTime().getTime()));
	// Now add daysValid
	cal.add(Calendar.DATE, daysValid);
	setDateExpired(new Date(cal.getTime().getTime()));
	setForced(forced);
	setTimeToInstall(timeToInstall);
	setGroupId(null);
    }

    /**
     * Constructor for creating a delivery package produced now, with a given expiration date.
     *
     * @param packageId ID of Package
     * @param cardId ID of ICC Card to perform delivery request
     * @param clientId ID of Client that created Package
     * @param cardPlatform Platform of ICC Card and of delivery package
     * @param timeToInstall Maximum time allowed for implementation by ICC.
     * @param dateExpired date when the package expires
     * @param forced If true, the package is mandatory and can not be cancelled.
     * @throws InvalidDateException
     * @throws InvalidArgumentException
     */
    public DeliveryPackage(String packageId, String cardId, short clientId,
	    int cardPlatform, long timeToInstall, Date dateExpired,
	    boolean forced) throws InvalidDateException, InvalidArgumentException {
	setPackageId(packageId);
	setCardId(cardId);
	setClientId(clientId);
	setCardPlatform(cardPlatform);
	Calendar cal = new GregorianCalendar();
	setDateProduced(new Date(cal.getTime().getTime()));
	setDateExpired(dateExpired);
	setForced(forced);
	setTimeToInstall(timeToInstall);
	setGroupId(null);
    }

    /**
     * No argument checks run here, so the package id and card id stay null until set elsewhere.
     */
    public DeliveryPackage() {
    }

    /**
     * Returns the Current state of the package.
     *
     * @see DeliveryPackageState
     * @return
     */
    public int getState() {
	return m_state;
    }

    ///////////////////////////////////////////////////////////////////////////////
    ////////////////                    Properties              ///////////////////
    ///////////////////////////////////////////////////////////////////////////////

    private void setPackageId(String packageId) throws InvalidArgumentException {
	// Only null is rejected; an empty id is accepted.
	if (packageId != null) {
	    m_packageId = packageId;
	} else {
	    throw new InvalidArgumentException("Invalid Package Id: "
		    + packageId);
	}
    }

    /**
     * Return the package Id
     *
     * @return
     */
    public String getPackageId() {
	return m_packageId;
    }

    /**
     * Sets the originator ID
     * @param originatorId
     */
    public void setOriginatorId(String originatorId) {
	m_originatorId = originatorId;
    }

    /**
     * Returns the originator ID.
     *
     * @return
     */
    public String getOriginatorId() {
	return m_originatorId;
    }

    /**
     * Set this package Holder
     * @param holder package holder
     */
    public void setHolder(DeliveryPackageHolder holder) {
	// A null holder is ignored and the previous holder kept. The object and m_parentId are set
	// together so the stored id matches the holder.
	if (holder != null) {
	    m_parent.setValue(holder);
	    m_parentId = holder.getHolderId();
	}
    }

    /**
     * Returns this package Holder
     * @return
     */
    public DeliveryPackageHolder getHolder() {
	return (DeliveryPackageHolder) m_parent.getValue();
    }

    /**
     * Returns the ICCID.
     *
     * @return
     */
    public String getCardId() {
	return m_cardId;
    }

    /**
     * Returns the card id without its first four characters.
     *
     * @return
     */
    public String getChipId() {
	// Drops the first four characters: "ABCD1234" gives "1234". A card id shorter than four
	// characters throws StringIndexOutOfBoundsException.
	return m_cardId.substring(4);
    }

    /**
     * Intended card for delivery.
     *
     * @param cardId
     * @throws InvalidArgumentException
     */
    private void setCardId(String cardId) throws InvalidArgumentException {
	if (cardId != null) {
	    m_cardId = cardId;
	} else {
	    throw new InvalidArgumentException("Invalid Card Id: "
		    + cardId);
	}
    }

    /**
     * Returns the ID of the Client that produced this package.
     *
     * @return
     */
    public short getClientId() {
	// The setter accepts only a short, so this cast never loses digits.
	return (short) m_clientId;
    }

    /**
     * Sets the Client Id for package ownership.
     *
     * @param clientId
     * @throws InvalidArgumentException
     */
    private void setClientId(short clientId) throws InvalidArgumentException {
	// Zero means no client; negatives are rejected.
	if (clientId < 0) {
	    throw new InvalidArgumentException(
		    "Invalid Client Id, use client id of zero for no client: "
		    + clientId);
	}
	this.m_clientId = clientId;
    }

    /**
     * Sets the card platform the delivery package is tailored to
     * and which the intended card(s) must support.
     *
     * @param cardPlatform
     */
    private void setCardPlatform(int cardPlatform) {
	m_cardPlatform = cardPlatform;
    }

    /**
     * Returns the CARD PLATFORM of this package.
     *
     * @return
     */
    public int getCardPlatform() {
	return m_cardPlatform;
    }

    private void setDateProduced(Date dateProduced) throws InvalidDateException {
	java.sql.Timestamp currentDate = new java.sql.Timestamp(
		System.currentTimeMillis());
	// Null means now. The time of day is kept.
	if (dateProduced == null) {
	    this.m_dateProduced = currentDate;
	} else {
	    this.m_dateProduced = new java.sql.Timestamp(dateProduced.getTime());
	}
    }

    /**
     * Returns the date the package was produced.
     *
     * @return
     */
    public java.sql.Date getDateProduced() {
	return new java.sql.Date(m_dateProduced.getTime());
    }

    /**
     * Returns the date the package was produced with the time.
     */
    public String getDateProducedWithTime() {
	// A new formatter is made on each call because SimpleDateFormat instances are not thread-safe.
	// "H" gives an unpadded 24-hour hour.
	DateFormat df = new SimpleDateFormat("dd/MM/yyyy H:mm:ss");
	return df.format(new Date(m_dateProduced.getTime()));
    }

    /**
     * Sets the date the package expires.
     * @param dateExpired
     * @throws InvalidDateException
     */
    public void setDateExpired(Date dateExpired) throws InvalidDateException {
	if (dateExpired == null) {
	    throw new InvalidDateException("Date Expired: is null");
	}
	java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
	// Full milliseconds are compared, not just days. The expiry may equal now but must be strictly
	// after production, and m_dateProduced must already be set.
	if ((dateExpired.compareTo(currentDate) >= 0)
		&& (dateExpired.compareTo(this.m_dateProduced) > 0)) {
	    this.m_dateExpired = dateExpired;
	} else {
	    throw new InvalidDateException("Date Expired: has passed or is before date produced: produced=" + m_dateProduced
		    + ", expired=" + dateExpired);
	}
    }

    /**
     * Returns the date of expiration.
     *
     * @return
     */
    public java.sql.Date getDateExpired() {
	return m_dateExpired;
    }

    private void setForced(boolean forced) {
	m_forced = forced;
    }

    /**
     * Determines whether the package is mandatory or if it can be cancelled.
     *
     * @return
     */
    public boolean getForced() {
	return m_forced;
    }

    /**
     * Sets the groupId.
     *
     * @param groupId
     */
    public void setGroupId(String groupId) {
	m_groupId = groupId;
    }

    /**
     * Set the batch id.
     *
     * @param batchId
     */
    public void setBatchId(String batchId) {
	m_batchId = batchId;
    }

    /**
     * is the delivery package in a batch
     *
     * @return
     */
    public boolean isInABatch() {
	// Any non-null id, including an empty one, counts as batched; the same holds for groups.
	return !(m_batchId == null);
    }

    /**
     * is the delivery package in a group
     *
     * @return
     */
    public boolean isInAGroup() {
	return !(m_groupId == null);
    }

    /**
     * Adds Destination Specific data.
     *
     * @param element
     */
    public void addDestinationSpecificData(DataStoreElement element) {
	getDestinationSpecificData().addElement(element);

	/**
	 *	 If multiRequestingSystems is requested,add a distinct return queue name.
	 */
	if (isMultiRequestingSystem()) {
	    // With MultiRequestingSystems on, the first add also stores BureauReturnQueue, taken
	    // trimmed from the return_queue system property, unless one is already present. That
	    // includes the element just added. return_queue must then be set, because trim() is called
	    // on it.
	    if (getDestinationSpecificData("BureauReturnQueue") == null) {
		if (log.isTraceEnabled()) {
		    log.trace("Adding the return queue name " + System.getProperty("return_queue") + " for the package id " + getPackageId());
		}
		getDestinationSpecificData().addElement(new DestSpecificDataStoreElement("BureauReturnQueue", System.getProperty("return_queue").trim()));
	    }
	}
    }

    /**
     * Sets a number of Dest specific elements, or clears them when the store is null.
     */
    public void setDestinationSpecificData(DestSpecificDataStore store) {
	// Null clears the current store and installs an empty one. Otherwise the existing store object
	// is kept and filled through copyFrom; the argument itself is not stored.
	if (store == null) {
	    getDestinationSpecificData().clear();
	    m_destinationSpecificData.setValue(new DestSpecificDataStore());
	} else {
	    getDestinationSpecificData().copyFrom(store);
	}
    }

    /**
     * Move upto columns that were previously kept in the destinationSpecificData
     */
    public void moveUpToColumns() {
	if (getDestinationSpecificData() == null) {
	    log.error("DestinationSpecificData is null");
	    return;
	}

	if (getDestinationSpecificData().getSize() == 0) {
	    log.trace("Size of destinationSpecificData is zero");
	    return;
	}
	// Construct the iterator over all the elements of the dest specific data
	Iterator<DestSpecificDataStoreElement> iter = getDestinationSpecificData().getElements();

	DestSpecificDataStoreElement dsde = null;

	// Names match case-sensitively here, while getDestinationSpecificData(key) ignores case.
	// Matched elements stay in the store. If a name occurs twice, the later value wins. Values
	// must not be null, since toString() is called on them.
	while (iter.hasNext()) {
	    dsde = iter.next();

	    // --------- Put the Stock Reference back in the column
	    if (dsde.getName().equals(DeliveryPackage.STOCK_REFERENCE)) {
		this.setStockReference(dsde.getValue().toString());
		continue;
	    }
	    // --------- Put the RequestType back in the column
	    if (dsde.getName().equals(DeliveryPackage.REQUEST_TYPE)) {
		this.setRequestType(dsde.getValue().toString());
		continue;
	    }
	    // ---------- Put the MessageStatus back in the column
	    if (dsde.getName().equals(DeliveryPackage.REQUEST_CATEGORY)) {
		this.setMessageStatus(dsde.getValue().toString());
		continue;
	    }
	    // ---------- Put the BusinessProduct back in the column
	    if (dsde.getName().equals(DeliveryPackage.BUSINESS_PRODUCT)) {
		this.setBusinessProduct(dsde.getValue().toString());
	    }
	}
    }

    /**
     * Returns the Destination specific data elements with the naming space
     *
     * @param key
     * @return
     */
    public DataStoreElement getDestinationSpecificData(String key) {
	// Check if it is MessageStatus
	if (key.equalsIgnoreCase(DeliveryPackage.REQUEST_CATEGORY)) {
	    // key must not be null. The four column-backed keys match ignoring case and are answered
	    // from their fields. While a field is non-empty, a store element of the same name is
	    // hidden; an empty or null field falls through to the store. The returned element is built
	    // on a new store and is not held by this package.
	    if (getMessageStatus() != null && getMessageStatus().length() > 0) {
		return new DestSpecificDataStore().makeNewElement(DeliveryPackage.REQUEST_CATEGORY, getMessageStatus());
	    }
	}
	// Check if it is RequestType
	if (key.equalsIgnoreCase(DeliveryPackage.REQUEST_TYPE)) {
	    if (getRequestType() != null && getRequestType().length() > 0) {
		return new DestSpecificDataStore().makeNewElement(DeliveryPackage.REQUEST_TYPE, getRequestType());
	    }
	}
	// Check if it is Business Product
	if (key.equalsIgnoreCase(DeliveryPackage.BUSINESS_PRODUCT)) {
	    if (getBusinessProduct() != null && getBusinessProduct().length() > 0) {
		return new DestSpecificDataStore().makeNewElement(DeliveryPackage.BUSINESS_PRODUCT, getBusinessProduct());
	    }
	}
	// Check if it is Stock Reference
	if (key.equalsIgnoreCase(DeliveryPackage.STOCK_REFERENCE)) {
	    if (getStockReference() != null && getStockReference().length() > 0) {
		return new DestSpecificDataStore().makeNewElement(DeliveryPackage.STOCK_REFERENCE, getStockReference());
	    }
	}
	if (getDestinationSpecificData() == null) {
	    return null;
	}
	return getDestinationSpecificData().getElement(key);
    }

    /**
     * Returns the Destination specific data elements with the naming space
     * Similar to getDestinationSpecificData but with UOW.
     *
     * @param key
     * @return
     */
    public DataStoreElement getDestinationSpecificData(UnitOfWork uow, String key) {
	// uow is not used; this is the same lookup as the one-argument form.
	return getDestinationSpecificData(key);
    }

    public DestSpecificDataStore getDestinationSpecificData() {
	return (DestSpecificDataStore) m_destinationSpecificData.getValue();
    }

    /*
     * Operation collection
     */
    public List<CardOperation> getOperationlist() {
	// This is the live list: clearing or adding to it changes the package.
	return (List<CardOperation>) m_operations.getValue();
    }

    /**
     * Closes the delivery package.
     *
     */
    public void close() {
	// Only the operations are dropped; the state is unchanged.
	getOperationlist().clear();
    }

    public String getGroupId() {
	return m_groupId;
    }

    /**
     * Returns the batch id
     *
     * @return
     */
    public String getBatchId() {
	return m_batchId;
    }

    /**
     * Sets the time to install package onto the card.
     *
     * @param timeToInstall
     * @throws InvalidArgumentException
     */
    public void setTimeToInstall(long timeToInstall) throws InvalidArgumentException {
	// Zero means unspecified; negatives are rejected.
	if (timeToInstall < 0) {
	    throw new InvalidArgumentException("Invalid time to INSTALL, must be greater than zero or zero if unspecified: " + timeToInstall);
	}
	m_timeToInstall = timeToInstall;
    }

    public long getTimeToInstall() {
	return m_timeToInstall;
    }

    /**
     * Revert to initial pending state.
     *
     */
    public void revertToPendingState() {
	// Attempts, delivery success, dates and last update stay as they are; only the state, the
	// submitted count and each operation are reset.
	m_state = DeliveryPackageState.PENDING;
	m_operationsSubmitted = 0;
	Iterator iter = getOperations();
	while (iter.hasNext()) {
	    ((CardOperation) iter.next()).revertToPending();
	}
    }

    /**
     * Move to a delivering state
     *
     */
    public void setToDelivering() {
	m_state = DeliveryPackageState.DELIVERING;
	// The delivered date is stamped when delivering starts too, and setToDelivered overwrites it
	// when it finishes.
	setDeliveryPackageDeliveredDate(new java.sql.Timestamp(System.currentTimeMillis()));
    }

    /**
     * Move to a cancelled state
     *
     */
    public void setToCancelled() {
	m_state = DeliveryPackageState.CANCELLED;
    }

    public void setToFailed() {
	m_state = DeliveryPackageState.FAILED;
	m_lastDeliveringUpdate = new Timestamp(System.currentTimeMillis());
    }

    public void setToOutOfRetries() {
	m_state = DeliveryPackageState.OUT_OF_RETRIES;
	m_lastDeliveringUpdate = new Timestamp(System.currentTimeMillis());
    }

    /**
     * Move to a building state
     *
     */
    public void setToBuilding() {
	m_state = DeliveryPackageState.BUILDING;
    }

    /**
     * Move to auto br fq State
     *
     */
    public void setToAutoBRFQueued() {
	m_state = DeliveryPackageState.AUTO_BRF_QUEUED;
    }

    /**
     * Halt the delivery of a package
     *
     */
    public void halt() {
	// Only a DELIVERING package changes; any other state stays as it is.
	if (m_state == DeliveryPackageState.DELIVERING) {
	    m_state = DeliveryPackageState.PARTIALLY_DELIVERED;
	}
    }

    /**
     * Finish the delivery of a package
     *
     */
    public void setToDelivered() {
	// Ignored unless DELIVERING, in which case the delivered date is not restamped either.
	if (m_state == DeliveryPackageState.DELIVERING) {
	    m_state = DeliveryPackageState.DELIVERED;
	    setDeliveryPackageDeliveredDate(new java.sql.Timestamp(System.currentTimeMillis()));
	}
    }

    /**
     * Cancel the Delivery
     *
     * @param forcedCancel
     * @throws CancelPackageException
     */
    public void cancel(UnitOfWork uow, boolean forcedCancel, int cancelCode, String reason)
	    throws CancelPackageException {
	// A non-forced PENDING package may be cancelled, and forcedCancel cancels in any state. States
	// not named below, such as BUILDING, AUTO_BRF_QUEUED, FAILED or OUT_OF_RETRIES, reach no
	// branch. The call then returns with nothing changed and no exception.
	if (((getState() == DeliveryPackageState.PENDING) && !m_forced)
		|| forcedCancel) {
	    m_state = DeliveryPackageState.CANCELLED;

	    if (forcedCancel) {
		log.trace("DeliveryPackage.cancel(): DP Cancel FORCED.");
	    }
	    // The state is already CANCELLED here. If the listener lookup below throws, the caller
	    // sees CancelPackageException with the state changed.
	    stopListeningToOperations();
	    DeliveryPackageListener listener = null;
	    DeliveryPackageResult results = new DeliveryPackageResult(getPackageId(), getScope(), getClientId(), cancelCode, reason);
	    try {
		if (isNotifyDelivery()) {
		    listener = PackageListenerFactory.getInstance().getDefaultPackageListener(getClientId(), uow);
		}
	    } catch (DuplicateDBObjectException ddoe) {
		throw new CancelPackageException(ddoe.toString());
	    }
	    if (listener != null) {
		listener.deliveryCancelled(uow, this, results, reason);
		listener = (DeliveryPackageListener) m_listener.getValue();

		if (log.isTraceEnabled()) {
		    log.trace(m_packageId + " is cancelled and a message " + "sent to listener.");
		}
	    }
	} else if (m_forced) {
	    // A forced package is refused whatever its state, because this check runs before the state
	    // checks.
	    throw new CancelPackageException("Package is mandatory, and can not be cancelled.");
	} else if (getState() == DeliveryPackageState.DELIVERING) {
	    throw new CancelPackageException("Package is currently being delivered, can not cancel.");
	} else if (getState() == DeliveryPackageState.PARTIALLY_DELIVERED) {
	    throw new CancelPackageException("Package has been partially delivered, can not cancel.");
	} else if (getState() == DeliveryPackageState.CANCELLED || getState() == DeliveryPackageState.EXPIRED || getState() == DeliveryPackageState.DELIVERED) {
	    throw new CancelPackageException("Package can not be cancelled (unknown state).");
	}
    }

    public void cancel(UnitOfWork uow, boolean forcedCancel, int cancelCode,
	    String trf, String reason)
	    throws CancelPackageException {
	// The TRF is appended to the reason before any check, so every log line and listener call
	// carries it.
	String cdpTrf = " & CancelDeliveryPackageTRF = " + trf;
	reason = reason + cdpTrf;
	if (log.isTraceEnabled()) {
	    log.trace("DeliveryPackage.cancel(), Package Id = " + m_packageId + " : " + reason);
	}
	if (((getState() == DeliveryPackageState.PENDING) && !m_forced)
		|| forcedCancel) {
	    // Unlike the four-argument cancel, forcedCancel is refused here with ERRORCODE -18000, and
	    // the state is left as it was.
	    if (forcedCancel) {
		String errMsg = "Delivery package " + m_packageId
			+ " cannot be deleted because it is forced "
			+ "and ERRORCODE = -18000"
			+ " and CancelDeliveryPackageTRF = " + trf;
		log.trace(errMsg);
		throw new CancelPackageException(errMsg);
	    } else {
		m_state = DeliveryPackageState.CANCELLED;
		stopListeningToOperations();
		if (log.isTraceEnabled()) {
		    log.trace("Reason is " + reason);
		}
		DeliveryPackageResult results = new DeliveryPackageResult(getPackageId(), getScope(), getClientId(), cancelCode, reason);
		DeliveryPackageListener listener;
		try {
		    // Here the default listener is fetched whether or not notifyDelivery is set. Both it
		    // and the registered listener are notified, so neither may be null.
		    listener = PackageListenerFactory.getInstance().getDefaultPackageListener(getClientId(), uow);
		} catch (DuplicateDBObjectException ddoe) {
		    log.warn("Error getting default package listener", ddoe);
		    throw new CancelPackageException(ddoe.toString());
		}
		listener.deliveryCancelled(uow, this, results, reason);

		listener = ((DeliveryPackageListener) m_listener.getValue());
		listener.deliveryCancelled(uow, this, results, reason);
		if (reason.trim().length() == 0) {
		    if (log.isTraceEnabled()) {
			log.trace(m_packageId + " is cancelled and a message " + "sent to listener. TRF =" + trf);
		    }
		} else {
		    if (log.isTraceEnabled()) {
			log.trace("DP Package ID " + m_packageId + " is cancelled and a message " + "sent to listener. TRF = " + trf + ", reason = " + reason);
		    }
		}
	    }
	} else if (m_forced) {
	    String errMsg = "Package is mandatory, and can not be cancelled. "
		    + " Reason=Delivery package " + m_packageId
		    + " cannot be deleted because it is forced "
		    + " &  ERRORCODE = -18000"
		    + "  & CancelDeliveryPackageTRF = " + trf;
	    log.warn(errMsg);
	    throw new CancelPackageException(errMsg);
	} else {
	    // DELIVERING and PARTIALLY_DELIVERED both answer with ERRORCODE -18015.
	    if ((getState() == DeliveryPackageState.DELIVERING)
		    || (getState() == DeliveryPackageState.PARTIALLY_DELIVERED)) {
		String errMsg =
			"Package is currently being delivered, can not cancel. " + " Reason=Delivery package " + m_packageId + " cannot be deleted because it is partially delivered.  " + "ERRORCODE=-18015"
			+ " & CancelDeliveryPackageTRF = " + trf;
		log.warn(errMsg);
		throw new CancelPackageException(errMsg);
	    } else if (getState() == DeliveryPackageState.DELIVERED) {
		String errMsg =
			"Package is currently being delivered, can not cancel. " + " Reason=Delivery package " + m_packageId + " cannot be deleted because it is partially or fully delivered.  " + "& ERRORCODE=-18015"
			+ " & CancelDeliveryPackageTRF = " + trf;
		log.warn(errMsg);
		throw new CancelPackageException(errMsg);
	    } else if (getState() == DeliveryPackageState.CANCELLED || getState() == DeliveryPackageState.EXPIRED || getState() == DeliveryPackageState.DELIVERED) {
		String errMsg =
			"Package can not be cancelled (unknown state). " + " & Reason = Unknown " + " & CancelDeliveryPackageTRF = " + trf;
		log.warn(errMsg);
		throw new CancelPackageException(errMsg);
	    }
	}
    }

    /**
     * Accept a result coming back from the delivery engine/interface, and
     * <ul>
     * <li>validate the DeliveryPackageResult.</li>
     * <li>add a failed result for every operation without one.</li>
     * <li>set state to delivered and notify interested parties.</li>
     * </ul>
     *
     * @param result
     * @throws InvalidArgumentException
     * @throws InvalidStateException
     */
    public void results(UnitOfWork uow, DeliveryPackageResult result)
	    throws InvalidArgumentException, InvalidStateException {
	// Results are accepted only in DELIVERING, PARTIALLY_DELIVERED or AUTO_BRF_QUEUED. A result
	// without a package id is accepted; only a different non-null id is rejected.
	if ((m_state == DeliveryPackageState.DELIVERING)
		|| (m_state == DeliveryPackageState.PARTIALLY_DELIVERED)
		|| (m_state == DeliveryPackageState.AUTO_BRF_QUEUED)) {
	    if (result == null) {
		log.warn("DeliveryPackageResult is NULL.");
		throw new InvalidArgumentException(
			"DeliveryPackageResult is NULL.");
	    }
	    if ((result.getPackageId() != null)
		    && !result.getPackageId().equals(m_packageId)) {
		String errMsg = "DeliveryPackageResult package Id is INVALID, given="
			+ result.getPackageId()
			+ ", expected=" + m_packageId;
		log.warn(errMsg);
		throw new InvalidArgumentException(errMsg);
	    }
	} else {
	    String errMsg = "DeliveryPackage is in an invalid state for return data, state="
		    + DeliveryPackageState.getDescription(m_state);
	    log.warn(errMsg);
	    throw new InvalidStateException(errMsg);
	}
	// Every operation with an id ends up with a result: missing ones are added to the caller's
	// result object as failures. Operations without an id are logged and get none.
	Iterator iter = getOperations();
	while (iter.hasNext()) {
	    CardOperation operation = (CardOperation) iter.next();
	    if (operation.getId() == null) {
		log.error("DeliveryPackage.result(): PackageId=" + m_packageId + ", contains an operation with no ID.");
	    } else {
		if (result.getOperationResult(operation.getId()) == null) {
		    OperationResult opResult = new OperationResult(false, "No Operation Result Received on completion.");
		    opResult.setOperationId(operation.getId());
		    result.addOperationResult(opResult);
		}
	    }
	}
	m_state = DeliveryPackageState.DELIVERED;
	stopListeningToOperations();
	// A listener must be registered. It receives one element event per operation result, then
	// deliveryComplete.
	DeliveryPackageListener listener =
		(DeliveryPackageListener) m_listener.getValue();
	Iterator pkgIter = result.getOperationResults();
	while (pkgIter.hasNext()) {
	    OperationResult opResult = (OperationResult) pkgIter.next();
	    listener.deliveryElementComplete(opResult.isSuccessful());
	}
	listener.deliveryComplete(uow, this, result, true);
	if (!(m_state == DeliveryPackageState.PARTIALLY_DELIVERED)) {
	    DeliveryPackageListener client = null;
	    try {
		if (isNotifyDelivery()) {
		    client = PackageListenerFactory.getInstance().getDefaultPackageListener(getClientId(), uow);
		}
	    } catch (DuplicateDBObjectException ddoe) {
		log.warn("Error getting default package listener", ddoe);
		throw new InvalidStateException(ddoe.toString());
	    }
	    if (client != null) {
		client.deliveryComplete(uow, this, result, true);
	    }
	}
    }


    ///////////////////////////////////////////////////////////////////////////////
    ////////////////                   Options and Operations        //////////////
    ///////////////////////////////////////////////////////////////////////////////

    /**
     * Abort the package with the given message and notify the listeners.
     *
     * @param abortMessage
     */
    public DeliveryPackageResult abort(UnitOfWork uow, String abortMessage) {
	// abort always returns its result. Failures to look up the default listener are logged and
	// alarmed, not thrown. The registered listener must be set and is notified first.
	Message.alarm("DeliveryPackage ABORTED: id=" + m_packageId + ", reason=" + abortMessage);
	m_state = DeliveryPackageState.CANCELLED;
	DeliveryPackageResult result = new DeliveryPackageResult(getPackageId(), getScope(), getClientId(), 2, abortMessage);
	Iterator iter = getOperations();
	while (iter.hasNext()) {
	    result.addOperationResult(((CardOperation) iter.next()).getResult(true));
	}
	DeliveryPackageListener listener =
		(DeliveryPackageListener) m_listener.getValue();
	listener.deliveryComplete(uow, this, result, false);
	DeliveryPackageListener client = null;
	try {
	    if (isNotifyDelivery() && PackageListenerFactory.getInstance() != null) {
		client = PackageListenerFactory.getInstance().getDefaultPackageListener(getClientId(), uow);
	    }
	    if (client != null) {
		client.deliveryComplete(uow, this, result, false);
	    }
	} catch (DuplicateDBObjectException ddoe) {
	    log.warn("Exception during abort", ddoe);
	    Message.alarm("Exception during abort: " + ddoe);
	}
	log.trace("commiting failed dp:");
	// Register the failed delivery package explicitly with the session, so it
	// is included in the update.
	uow.registerObject(this);
	return result;
    }

    /**
     * Visit the package with a visitor, using the delivery package as a
     * place holder for elements within
     *
     * @param visitor
     * @throws InvalidArgumentException
     * @throws VisitFailedException
     * @throws ExternalProblemException
     */
    public void visit(DeliveryPackageVisitor visitor)
	    throws InvalidArgumentException, VisitFailedException,
	    ExternalProblemException, CardTerminalException {
	log.debug("DeliveryPackage.visit");
	if (visitor == null) {
	    throw new InvalidArgumentException("Visitor is NULL");
	}
	// Visitor return values are ignored here, unlike in deliver(), so the package, the fulfilment
	// data when present, and every operation are all visited.
	visitor.visitDeliveryPackage(this);
	if (getFulfilmentData() != null) {
	    log.debug("visit()::inside IF");
	    visitor.visitFulfilmentData(getFulfilmentData());
	}
	// Iterate using getOperations(), so the operations are visited in delivery order.
	Iterator iter = getOperations();
	while (iter.hasNext()) {
	    CardOperation operation = (CardOperation) iter.next();
	    operation.visit(visitor);
	}
    }

    ///////////////////////////////////////////////////////////////////////////////
    ////////////////                   Delivery and Results          //////////////
    ///////////////////////////////////////////////////////////////////////////////
    /**
     * Prepares each of the operations for a new delivery session.
     *
     */
    public void prepareToDeliver(UnitOfWork uow) {
	// Each call counts one attempt; prepareForRetry takes one back. The recovery factory is chosen
	// by the package's card platform and given to every operation's new session.
	m_numberOfDeliveryAttempts++;
	m_state = DeliveryPackageState.DELIVERING;
	m_lastDeliveringUpdate = new Timestamp(System.currentTimeMillis());
	Iterator iter = getOperations();
	DefaultRecoveryOpFactory opFactory =
		DefaultRecoveryOpFactories.getFactory(m_cardPlatform);
	while (iter.hasNext()) {
	    CardOperation operation = (CardOperation) iter.next();
	    operation.newSession(opFactory);
	}
    }

    /**
     * Deliver the package, reporting the delivery separately from the response.
     *
     * @param visitor
     * @return the results, or null if there are none yet.
     * @throws VisitFailedException
     * @throws ExternalProblemException
     */
    public DeliveryPackageResult deliverWithNoResponse(
	    DeliveryVisitor visitor, UnitOfWork uow) throws VisitFailedException,
	    ExternalProblemException, CardTerminalException {
	// Same as deliver(visitor, true, uow, true): a finished package closes normally, and an
	// unfinished one still reports its results now.
	return deliver(visitor, true, uow, true);
    }

    /**
     * Deliver the package.
     *
     * @param visitor
     * @return the results, or null if there are none yet.
     * @throws VisitFailedException
     * @throws ExternalProblemException
     */
    public DeliveryPackageResult deliver(DeliveryVisitor visitor,
	    UnitOfWork uow) throws VisitFailedException,
	    ExternalProblemException, CardTerminalException {
	return deliver(visitor, true, uow);
    }

    /**
     * Deliver the package.
     *
     * @param visitor
     * @return the results, or null if there are none yet.
     * @throws VisitFailedException
     * @throws ExternalProblemException
     */
    public DeliveryPackageResult deliver(DeliveryVisitor visitor,
	    boolean completeIfOperationsComplete, UnitOfWork uow)
	    throws VisitFailedException, ExternalProblemException, CardTerminalException {
	return deliver(visitor, completeIfOperationsComplete, uow, false);
    }

    public DeliveryPackageResult deliver(DeliveryVisitor visitor,
	    boolean completeIfOperationsComplete,
	    UnitOfWork uow,
	    boolean separateDeliveryFromResponse)
	    throws VisitFailedException, ExternalProblemException, CardTerminalException {
	if (log.isTraceEnabled()) {
	    log.trace("deliver(DeliveryVisitor visitor, boolean completeIfOperationsComplete, UnitOfWork uow) - enter");
	}

	boolean deliveryComplete; // true if all operations delivered or aborted
	DeliveryPackageResult results = null; // valued if deliveryComplete

	if (visitor == null) {
	    log.error("DeliveryPackage.deliver(): Visitor is NULL");
	    throw new VisitFailedException("Visitor to DP deliver() is NULL");
	}

	// Stamped before visiting, so isDelivering() measures from the start of this delivery call.
	m_lastDeliveringUpdate = new Timestamp(System.currentTimeMillis());

	// ----- Pass the package into the visitor
	if (log.isTraceEnabled()) {
	    log.trace("visitDeliveryPackage");
	}
	// A false return leaves the state and the operations untouched, and null goes back to the
	// caller.
	if (!visitor.visitDeliveryPackage(this)) {
	    if (log.isTraceEnabled()) {
		log.trace("visitDeliveryPackage returned false: exiting");
	    }
	    return null;
	}
	// ----- Pass the fulfilment data into the visitor
	if (getFulfilmentData() != null) {
	    if (log.isTraceEnabled()) {
		log.trace("visitFulfilmentData");
	    }
	    if (!visitor.visitFulfilmentData(getFulfilmentData())) {
		if (log.isTraceEnabled()) {
		    log.trace("visitFulfilmentData returned false: exiting");
		}
		return null;
	    }
	}
	// ----- Deliver the operations to the visitor.
	try {
	    // The state must be DELIVERING before the operations run. Each catch below calls halt(),
	    // which moves only DELIVERING to PARTIALLY_DELIVERED; any other state would stay unchanged
	    // after a failure.
	    m_state = DeliveryPackageState.DELIVERING;
	    log.trace("about to deliverOperations");
	    deliveryComplete = deliverOperations(visitor);
	} catch (VisitFailedException vfe) {
	    log.error("DP.build() - VisitFailedException", vfe);
	    halt();
	    throw vfe;
	} catch (ExternalProblemException epe) {
	    log.error("DP.build() - ExternalProblemException", epe);
	    halt();
	    throw epe;
	} catch (CardTerminalException cte) {
	    log.error("DP.build() - CardTerminalException", cte);
	    halt();
	    throw cte;
	}
	// deliveryComplete is also true when an operation failed. With completeIfOperationsComplete,
	// the results go to the listeners now. In separate mode they go out even for an unfinished
	// package. Otherwise a finished package waits in DELIVERING for results(), and an unfinished
	// one returns null.
	if (deliveryComplete && completeIfOperationsComplete) {
	    results = closeDownDelivery(uow, false /*there was no separation */);
	} else if (separateDeliveryFromResponse) {
	    // The delivery is reported now; the response to it arrives separately later.
	    m_deliverySuccess = 8;
	    // generateResults copies m_deliverySuccess into the result, so the value 8 must be set
	    // before this call.
	    results = closeDownDelivery(uow, true /*separate delivery from response*/);
	} else if (deliveryComplete) {
	    // This replaces the DELIVERED set by deliverOperations. results() accepts DELIVERING but
	    // rejects DELIVERED, so the later result can still be taken.
	    m_state = DeliveryPackageState.DELIVERING; // state is running, even though all operations
	    // are complete, must wait for delivery results.
	    m_deliverySuccess = 9999; // ditto with status
	} // else, partially complete, results remains null

	if (log.isTraceEnabled()) {
	    log.trace("deliver(DeliveryVisitor visitor, boolean completeIfOperationsComplete, UnitOfWork uow) - exit");
	}

	return results;
    }

    private boolean deliverOperations(DeliveryVisitor visitor)
	    throws VisitFailedException, ExternalProblemException, CardTerminalException {
	if (log.isTraceEnabled()) {
	    log.trace("deliverOperations(DeliveryVisitor visitor) - enter");
	}
	if (visitor == null) {
	    log.error("deliverOperations(): visitor is null.");
	    throw new VisitFailedException("Visitor is NULL");
	}
	// Recounted from zero on every pass, and it includes operations that completed in earlier
	// passes.
	m_operationsSubmitted = 0;
	// Should we continue executing operations
	boolean canContinue = true;
	// Is the delivery complete for the package
	boolean deliveryComplete = true;
	// Has one of the operations failed, end the package
	boolean deliveryFailed = false;
	// Example: with three operations where the second completes unsuccessfully, the first two are
	// counted and the third, still PENDING, is skipped. deliveryComplete ends false and
	// deliveryFailed true, so the package becomes DELIVERED with success 1 and true is returned.
	// An empty list returns true with success 0.
	Iterator iter = getOperations();
	CardOperation operation = null;
	while (iter.hasNext() && canContinue) {
	    // Completed operations are never run again but are still counted below. After a failure
	    // only PENDING operations are skipped; an operation already started keeps executing.
	    operation = (CardOperation) iter.next();
	    if (log.isTraceEnabled()) {
		log.trace("OPERATION: id=" + operation.getId() + ", state=" + CardOperationState.getDescription(operation.getState()));
	    }
	    // Do not execute finished operations, nor pending ones once an operation has failed
	    if (!((operation.getState() == CardOperationState.COMPLETED)
		    || ((operation.getState() == CardOperationState.PENDING)
		    && deliveryFailed))) {
		// Always register as a listener, on the package, and
		// pass it to child operations.
		operation.registerOperationListener(this);
		// A false return ends the loop. Later operations are neither executed nor checked, so they
		// leave deliveryComplete and the submitted count untouched.
		canContinue = operation.execute(visitor);
		if (log.isTraceEnabled()) {
		    log.trace("After Execute: id=" + operation.getId() + ", state=" + CardOperationState.getDescription(operation.getState()));
		}
	    }
	    if (operation.getState() == CardOperationState.COMPLETED) {
		if (!operation.isSuccessful()) {
		    deliveryFailed = true;
		}
	    } else {
		deliveryComplete = false;
	    }
	    if (operation.getState() == CardOperationState.COMPLETED) {
		m_operationsSubmitted++;
	    }
	}
	// apply() runs once after the loop, even when no operation was executed. An exception from
	// execute() skips it.
	visitor.apply();
	// Once the delivery is complete or failed, update the state and delivery success.
	if (deliveryComplete || deliveryFailed) {
	    m_state = DeliveryPackageState.DELIVERED;
	    m_deliverySuccess = 0;
	    if (deliveryFailed) {
		m_deliverySuccess = 1;
	    }
	}

	if (log.isTraceEnabled()) {
	    log.trace("deliverOperations(DeliveryVisitor visitor) - exit");
	}
	// True tells deliver() it may close down: every visited operation completed, or one of them
	// failed.
	return deliveryComplete || deliveryFailed;
    }

    /**
     * Add an operation to this package
     *
     * @param operation
     */
    public void addOperation(CardOperation operation) {
	if (operation != null) {
	    operation.setOwner(this);
	    // Sequence numbers are 1-based in insertion order, so the third operation added gets 3.
	    // After close() or setOperationsToNull() empties the list, numbering restarts at 1.
	    operation.setSequenceNumber(getOperationlist().size() + 1);
	    getOperationlist().add(operation);
	} else {
	    log.error("addOperation(): operation is null, ignore.");
	}
    }

    /**
     * Detaches all operations from this package and deletes them.
     */
    public void setOperationsToNull(UnitOfWork uow) {
	// getOperations() gives a read-only iterator, so the list is cleared only after the loop. Each
	// operation's owner, and for adds its perso command group, is cleared before it is deleted
	// through uow.
	Iterator it = getOperations();
	while (it.hasNext()) {
	    CardOperation co = (CardOperation) it.next();
	    co.setOwner((GroupOperation) null);
	    if (co instanceof AddOperation) {
		((AddOperation) co).setPersoCommandGroup(null);
	    }
	    uow.deleteObject(co);
	}
	getOperationlist().clear();
    }

    /**
     * Return an iterator over the set of operations within the
     * package.
     *
     * @return iterator, iterator containers {@link CardOperation}
     */
    public Iterator getOperations() {
	//Create Order for delete and add Operation only if Online Flow
	if (((DeliveryPackageHolder) m_parent.getValue()).getHolderId().indexOf("online:") > -1) {
	    // The holder must be set before any call, because its id decides the order. For an id
	    // containing "online:", other operations come first, then deletes, then adds, each group
	    // keeping list order. Example: [Add1, Del1, X, Add2, Del2] becomes [X, Del1, Del2, Add1,
	    // Add2].
	    Iterator iter = Collections.unmodifiableList(getOperationlist()).iterator();
	    List<CardOperation> lst = new ArrayList<CardOperation>();
	    int size = 0;
	    while (iter.hasNext()) {
		iter.next();
		size++;
	    }
	    for (int i = 0; i < size; i++) {
		if (!(getOperationlist().get(i) instanceof DeleteOperation)
			&& !(getOperationlist().get(i) instanceof AddOperation)) {
		    log.trace("Adding OPER");
		    lst.add(getOperationlist().get(i));
		}
	    }
	    for (int i = 0; i < size; i++) {
		if (getOperationlist().get(i) instanceof DeleteOperation) {
		    log.trace("Adding Delete OPER");
		    lst.add(getOperationlist().get(i));
		}
	    }
	    for (int i = 0; i < size; i++) {
		if (getOperationlist().get(i) instanceof AddOperation) {
		    log.trace("Adding Add OPER");
		    lst.add(getOperationlist().get(i));
		}
	    }
	    // The online order is a separate list built on each call, so operations added afterwards
	    // are not in it. Both branches return iterators whose remove() is unsupported.
	    return Collections.unmodifiableList(lst).iterator();
	}
	//If not Online Flow, iterator returned is for Regular usage
	return Collections.unmodifiableList(getOperationlist()).iterator();
    }

    /**
     * Return the number of operations.
     *
     * @return
     */
    public int getNumberOfOperations() {
	return getOperationlist().size();
    }

    /**
     * Return the number of delivery elements for the
     * package.
     *
     * @return
     */
    public int getNumberOfDeliveryElements() {
	int total = 0;
	Iterator iter = getOperations();
	while (iter.hasNext()) {
	    total += ((CardOperation) iter.next()).getNumberOfDeliveryElements();
	}
	return total;
    }

    /**
     * Registers a listener to return a result to.
     *
     * @param listener
     */
    public void registerListener(DeliveryPackageListener listener) {
	// Only one listener is kept; a new one replaces the old. results(), abort(),
	// closeDownDelivery() and operationComplete() all require it.
	m_listener.setValue(listener);
    }

    /**
     * Sets the fulfilment data for this package.
     *
     * @param fulfilmentData
     */
    public void setFulfilmentData(FulfilmentDataStore fulfilmentData) {
	// Null clears and drops the store, so getFulfilmentData() returns null and visit and deliver
	// skip fulfilment data. Otherwise a store is created if needed and filled through copyFrom.
	if (fulfilmentData == null) {
	    if (getFulfilmentData() != null) {
		getFulfilmentData().clear();
	    }
	    m_fulfilmentData.setValue(null);
	} else {
	    if (getFulfilmentData() == null) {
		m_fulfilmentData.setValue(new com.evvalio.sds.deliverypackage.FulfilmentDataStore());
	    }
	    getFulfilmentData().copyFrom(fulfilmentData);
	}
    }

    /**
     * Returns the fulfilment data
     *
     * @return
     */
    public FulfilmentDataStore getFulfilmentData() {
	return (FulfilmentDataStore) m_fulfilmentData.getValue();
    }

    /**
     * Gets an specific element of fulfilment data.
     *
     * @return
     */
    public DataStoreElement getFulfilmentDataElement(String name) {
	return (getFulfilmentData() == null) ? null :
	    getFulfilmentData().getElement(name);
    }

    public boolean isValid() {
	boolean isValid = false;
	java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
	// The expiry is compared to the current time to the millisecond, and it must be set.
	if (m_dateExpired.compareTo(currentDate) >= 0) {
	    isValid = true;
	}
	return isValid;
    }

    /**
     * Returns the status of the delivery.
     *
     * @return
     */
    public int getDeliverySuccess() {
	return m_deliverySuccess;
    }

    /**
     * Is this package being delivered, return true if it is.
     * The delivery timeout check is currently disabled.
     *
     * @return boolean, true if package is delivering
     */
    public boolean isDelivering() {
	boolean isDelivering = false;
	if (m_state == DeliveryPackageState.DELIVERING) {
	    // The property is in milliseconds. If it is missing or unparsable, the default of 900,000
	    // (15 minutes) is used. It is read on every call.
	    Long deliveryTimeout = Long.getLong("sds.deliverypackage.delivery.timeout", DEFAULT_DELIVERY_TIMEOUT);
	    if (log.isTraceEnabled()) {
		log.trace("deliveryTimeout: " + deliveryTimeout);
	    }
	    long lastDeliveringUpdate = 0;
	    if (m_lastDeliveringUpdate != null) {
		lastDeliveringUpdate = m_lastDeliveringUpdate.getTime();
	    } else {
		log.error("lastDeliveringUpdate not set, packageId=" + m_packageId);
	    }
	    if (log.isTraceEnabled()) {
		log.trace("lastDeliveringUpdate: " + lastDeliveringUpdate);
	    }
	    long timeSinceLastUpdate =
		    System.currentTimeMillis() - lastDeliveringUpdate;
	    // Check if timed out.
	    boolean hasTimedOut =
		    timeSinceLastUpdate > deliveryTimeout.longValue();
	    hasTimedOut = false;
	    if (hasTimedOut) {
		log.error("DeliveryPackage.isDelivering(): "
			+ "Timing out Package (revert to PartiallyDelivered), id="
			+ m_packageId + ", timeout=" + deliveryTimeout.longValue() / (60 * 1000) + "min, timeSinceLastDeliverUpdate=" + timeSinceLastUpdate / (60 * 1000) + "min");
		m_state = DeliveryPackageState.PARTIALLY_DELIVERED;
	    } else { // still is delivering
		isDelivering = true;
	    }
	}

	return isDelivering;

    }

    /* (non-Javadoc)
     * @see com.evvalio.sds.cardoperation.OperationListener#operationComplete(com.evvalio.sds.cardoperation.CardOperation, com.evvalio.sds.cardoperation.OperationResult)
     */
    public void operationComplete(CardOperation operation, OperationResult result) {
	// A null result is ignored; otherwise its success flag goes to the registered listener.
	if (result != null) {
	    DeliveryPackageListener listener =
		    (DeliveryPackageListener) m_listener.getValue();
	    listener.deliveryElementComplete(result.isSuccessful());
	}
    }

    ///////////////////////////////////////////////////////////////////////////////
    ////////////////                   Private/Helper methods        //////////////
    ///////////////////////////////////////////////////////////////////////////////

    private DeliveryPackageResult closeDownDelivery(UnitOfWork uow, boolean separateDeliveryFromResponse) {
	// From the shown callers this is never null: deliver() calls it after deliverOperations set
	// DELIVERED, or with separation on.
	DeliveryPackageResult results = generateResults(separateDeliveryFromResponse);

	DeliveryPackageListener listener =
		(DeliveryPackageListener) m_listener.getValue();
	listener.deliveryComplete(uow, this, results, true);

	if (!(m_state == DeliveryPackageState.PARTIALLY_DELIVERED)) {
	    DeliveryPackageListener client = null;
	    try {
		if (isNotifyDelivery()) {
		    client = PackageListenerFactory.getInstance().getDefaultPackageListener(getClientId(), uow);
		}
	    } catch (DuplicateDBObjectException e) {
		// A lookup failure is only logged; the registered listener has already been told and the
		// results are still returned.
		log.error("Failed to get Client Default Package Listener: ", e);
	    }
	    if (client != null) {
		client.deliveryComplete(uow, this, results, true);
	    }
	}
	return results;
    }

    public void updateDeliveryPackageResults(UnitOfWork uow, String msg) throws DuplicateDBObjectException {
	// The scope must be set. Every stored operation result's message is overwritten with the card
	// message behind a fixed prefix.
	DeliveryPackageResult result = DeliveryPackageResult.locate(uow, getPackageId(), getScope().getName(), getClientId());
	java.util.Iterator<OperationResult> opr = result.getOperationResults();
	while (opr.hasNext()) {
	    OperationResult operation = opr.next();
	    operation.setMessage("Operation Results Received From Card : " + msg);
	}
    }

    /**
     * Set the area and its scope.
     *
     * @param newArea
     */
    public void setArea(Area newArea) {
	m_area.setValue(newArea);
	// The scope is copied from the area now; a later change to the area's scope is not seen here.
	// newArea must not be null.
	m_scope.setValue(newArea.getScope());
    }

    /**
     * Return the area.
     *
     * @return
     */
    public Area getArea() {
	return (Area) m_area.getValue();
    }

    /**
     * Return scope
     *
     * @return
     */
    public Scope getScope() {
	return (Scope) m_scope.getValue();
    }

    /**
     * Returns number of attempts to deliver package.
     *
     * @return number of attempts
     */
    public int getNumberOfDeliveryAttempts() {
	return m_numberOfDeliveryAttempts;
    }

    /**
     * Prepares package for retry.
     *
     */
    public void prepareForRetry() {
	// Takes back the attempt counted by prepareToDeliver, never going below zero, then returns to
	// PENDING from whatever state the package was in.
	if (m_numberOfDeliveryAttempts > 0) {
	    --m_numberOfDeliveryAttempts;
	}
	revertToPendingState();
    }

    /**
     * Generates the results
     * @param separateSendFromResponse true when delivering was separated from the response,
     *  in which case the package is probably still delivering.
     *
     * @return the results, or null if the package is not complete and the send is not separated
     */
    private DeliveryPackageResult generateResults(boolean separateSendFromResponse) {
	if (log.isTraceEnabled()) {
	    log.trace("generateResults() : separateSendFromResponse=" + separateSendFromResponse);
	    log.trace("generateResults() : m_state=" + DeliveryPackageState.getDescription(m_state));
	}

	DeliveryPackageResult result;
	// Null comes back only when the state is not DELIVERED, CANCELLED or EXPIRED and the send is
	// not separated. The result code is m_deliverySuccess at the moment of the call.
	if ((m_state == DeliveryPackageState.DELIVERED)
		|| (m_state == DeliveryPackageState.CANCELLED)
		|| (m_state == DeliveryPackageState.EXPIRED)) {
	    if (log.isTraceEnabled()) {
		log.trace("generateResults() : DP is delivered/cancelled/expired");
	    }
	    result = new DeliveryPackageResult(getPackageId(), getScope(),
		    getClientId(),
		    m_deliverySuccess);
	} else if (!separateSendFromResponse) {
	    if (log.isTraceEnabled()) {
		log.trace("generateResults() : no results yet");
	    }
	    return null; // not complete, results not relevant
	} else {
	    if (log.isTraceEnabled()) {
		log.trace("generateResults() : DP is delivering");
	    }
	    result = new DeliveryPackageResult(getPackageId(), getScope(),
		    getClientId(),
		    m_deliverySuccess);
	}
	Iterator iter = getOperations();
	while (iter.hasNext()) {

	    String cardOprType = null;
	    Object obj = null;
	    String bussAppId = null;

	    CardOperation operation = (CardOperation) iter.next();
	    OperationResult oprRes = operation.getResult(true);

	    if (log.isTraceEnabled()) {
		log.trace("generateResults() : CardOperation=" + operation);
		log.trace("generateResults() : OperationResult=" + oprRes);
	    }
	    // Only simple add and delete operations get a type and a business application id; all
	    // other operations carry null for both. Their platform-specific data must not be null.
	    if (operation instanceof SimpleAddOperation) {
		cardOprType = "Add";
		SimpleAddOperation addOperation = (SimpleAddOperation) operation;
		DataStore ds = addOperation.getPlatformSpecificData();
		DataStoreElement dse = ds.getElement("BusinessApplication");
		if (dse != null) {
		    obj = dse.getValue();
		}
		if (obj != null) {
		    bussAppId = obj.toString();
		}
		// Any REPERSO element, whatever its value, turns the type into "Reperso".
		dse = ds.getElement("REPERSO");
		if (dse != null) {
		    cardOprType = "Reperso";
		}
	    } else if (operation instanceof SimpleDeleteOperation) {
		cardOprType = "Delete";
		SimpleDeleteOperation deleteOperation = (SimpleDeleteOperation) operation;
		DataStore ds = deleteOperation.getPlatformSpecificData();
		DataStoreElement dse = ds.getElement("BusinessApplication");
		if (dse != null) {
		    obj = dse.getValue();
		}
		if (obj != null) {
		    bussAppId = obj.toString();
		}
		dse = ds.getElement("REPERSO");
		if (dse != null) {
		    cardOprType = "Reperso";
		}
	    }
	    oprRes.setCardOprType(cardOprType);
	    oprRes.setBusinessApplicationId(bussAppId);

	    if (log.isTraceEnabled()) {
		log.trace("generateResults() : cardOprType=" + cardOprType);
		log.trace("generateResults() : bussAppId=" + bussAppId);
		log.trace("generateResults() : oprRes=" + oprRes);
	    }

	    result.addOperationResult(oprRes);
	}

	return result;
    }

    /**
     * Stop listening once complete.
     *
     */
    private void stopListeningToOperations() {
	Iterator iter = getOperations();
	while (iter.hasNext()) {
	    CardOperation operation = (CardOperation) iter.next();
	    // Null entries are skipped.
	    if (operation != null) {
		operation.deregisterOperationListener(this);
	    }
	}
    }

    /**
     * Dump the contents of the delivery package.
     *
     * @return
     */
    public String dump() {

	StringBuffer buf = new StringBuffer(toString() + '\n');
	buf.append("Destination Id: ").append(getDestinationID());
	buf.append("Destination Specific Data: ").append(
		getDestinationSpecificData());
	buf.append("Fulfilment Data: ").append(getFulfilmentData());
	Iterator iter = getOperations();
	buf.append("Operations:\n");
	int count = 1;
	while (iter.hasNext()) {
	    CardOperation operation = (CardOperation) iter.next();
	    buf.append("").append(count++).append(") ").append(operation);
	}

	return buf.toString();
    }

    /**
     * To string.
     *
     * @return
     */
    @Override
    public String toString() {
	FulfilmentDataStore fd = getFulfilmentData();
	int fdItems = 0;
	if (fd != null) {
	    fdItems = fd.getSize();
	}

	int dsStoreItems = 0;
	if (getDestinationSpecificData() != null) {
	    dsStoreItems = getDestinationSpecificData().getSize();
	}

	String area = null;
	Area areaObj = getArea();
	if (areaObj != null) {
	    Scope scope = areaObj.getScope();
	    if (scope != null) {
		area = scope.getName();
	    }
	    area += '/' + areaObj.getName();
	}

	// The holder must be set, since getDestinationID() dereferences it; dump() and toTidyString()
	// need it too.
	String description = "DeliveryPackage: "
		+ "primaryKey(" + m_primaryKey + "),"
		+ "packageId(" + m_packageId + "),"
		+ "area(" + area + "),"
		+ "cardId(" + m_cardId + "),"
		+ "destination(" + getDestinationID() + "),"
		+ "clientId(" + m_clientId + "),"
		+ "groupId(" + m_groupId + "),"
		+ "batchId(" + m_batchId + "),"
		+ "platform(" + m_cardPlatform + ':' + PlatformType.getDescription(m_cardPlatform) + "),"
		+ "produced(" + m_dateProduced + "),"
		+ "expiry(" + m_dateExpired + "),"
		+ "state(" + m_state + ':' + DeliveryPackageState.getDescription(m_state) + "),"
		+ "forced(" + m_forced + "),"
		+ "timeToInstall(" + m_timeToInstall + "),"
		+ "deliveryAttempts(" + m_numberOfDeliveryAttempts + "),"
		+ "deliverySuccess(" + m_deliverySuccess + "),"
		+ "lastDeliverUpdate(" + m_lastDeliveringUpdate + "), "
		+ "operations(" + getOperationlist().size() + "),"
		+ "fulfilmentData(" + fdItems + "),"
		+ "destSpecificData(" + dsStoreItems + ")";
	return description;
    }

    /**
     * Multi-line string representation of the package.
     * @return
     */
    public String toTidyString() {
	FulfilmentDataStore fd = getFulfilmentData();
	int fdItems = 0;

	if (fd != null) {
	    fdItems = fd.getSize();
	}

	int dsStoreItems = 0;
	if (getDestinationSpecificData() != null) {
	    dsStoreItems = getDestinationSpecificData().getSize();
	}
	String area = null;
	Area areaObj = getArea();
	if (areaObj != null) {
	    Scope scope = areaObj.getScope();
	    if (scope != null) {
		area = scope.getName();
	    }
	    area += '/' + areaObj.getName();
	}

	StringBuffer description = new StringBuffer("DeliveryPackage: ");
	description.append("\nprimaryKey(").append(m_primaryKey).append("),");
	description.append("\npackageId(").append(m_packageId).append("),");
	description.append("\narea(").append(area).append("),");
	description.append("\ncardId(").append(m_cardId).append("),");
	description.append("\ndestination(").append(((DeliveryPackageHolder) m_parent.getValue()).getHolderId()).append("),");
	description.append("\nclientId(").append(m_clientId).append("),");
	description.append("\ngroupId(").append(m_groupId).append("),");
	description.append("\nbatchId(").append(m_batchId).append("),");
	description.append("\nplatform(").append(m_cardPlatform).append(':').append(PlatformType.getDescription(m_cardPlatform)).append("),");
	description.append("\nproduced(").append(m_dateProduced).append("),");
	description.append("\nexpiry(").append(m_dateExpired).append("),");
	description.append("\nstate(").append(m_state).append(':').append(DeliveryPackageState.getDescription(m_state)).append("),");
	description.append("\nforced(").append(m_forced).append("),");
	description.append("\ntimeToInstall(").append(m_timeToInstall).append("),");
	description.append("\ndeliveryAttempts(").append(m_numberOfDeliveryAttempts).append("),");
	description.append("\ndeliverySuccess(").append(m_deliverySuccess).append("),");
	description.append("\nlastDeliverUpdate(").append(m_lastDeliveringUpdate).append("), ");
	description.append("\noperations(").append(getOperationlist().size()).append("),");
	description.append("\nfulfilmentData(").append(fdItems).append("),");
	description.append("\ndestSpecificData(").append(dsStoreItems).append(")");
	return description.toString();
    }

    /**
     * Get the Primary Key ID of the Delivery Package in the Database
     * @return
     */
    public java.math.BigDecimal getPrimaryKey() {
	return m_primaryKey;
    }

    /**
     * Get the Delivery Package created date
     *
     * @return
     */
    public java.sql.Timestamp getDeliveryPackageCreatedDate() {
	return m_dateProduced;
    }

    /**
     * Get the Delivery Package Delivered date
     *
     * @return
     */
    public java.sql.Timestamp getDeliveryPackageDeliveredDate() {
	return m_dateDelivered;
    }

    /**
     * Set the Delivery Package Delivered date
     *
     * @return
     */
    public java.sql.Timestamp setDeliveryPackageDeliveredDate(java.sql.Timestamp dateDelivered) {
	// Returns its argument unchanged.
	m_dateDelivered = dateDelivered;
	return dateDelivered;
    }

    public String getStockReference() {
	return this.m_stockReference;
    }

    public void setStockReference(java.lang.String m_stockReference) {
	this.m_stockReference = m_stockReference;
    }

    public String getRequestType() {
	return this.m_requestType;
    }

    /**
     * Set the RequestType
     */
    public void setRequestType(java.lang.String m_requestType) {
	this.m_requestType = m_requestType;
    }

    public String getMessageStatus() {
	return this.m_messageStatus;
    }

    public void setMessageStatus(java.lang.String m_messageStatus) {
	this.m_messageStatus = m_messageStatus;
    }

    public String getBusinessProduct() {
	return this.m_businessProduct;
    }

    public void setBusinessProduct(java.lang.String m_businessProduct) {
	this.m_businessProduct = m_businessProduct;
    }

    public DeliveryPackageListener getListener() {
	return (DeliveryPackageListener) m_listener.getValue();
    }

    public String getDestinationID() {
	return ((DeliveryPackageHolder) m_parent.getValue()).getHolderId();
    }

    public String getApduCommandPosition() {
	return apduCommandPosition;
    }

    public void setApduCommandPosition(String apduCommandPosition) {
	this.apduCommandPosition = apduCommandPosition;
    }
}
