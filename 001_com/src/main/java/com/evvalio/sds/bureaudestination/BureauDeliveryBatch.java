package com.evvalio.sds.bureaudestination;

import org.apache.commons.net.ftp.FTPConnectionClosedException;
import com.evvalio.sds.bureaudestination.exception.BatchBuildException;
import com.evvalio.sds.bureaudestination.exception.BatchPopulateException;
import com.evvalio.sds.bureaudestination.exception.BureauNotificationFailedException;
import com.evvalio.sds.bureaudestination.exception.DataObjectBuildException;
import com.evvalio.sds.bureaudestination.exception.DeliveryPackageGroupException;
import com.evvalio.sds.bureaudestination.exception.DispatchException;
import com.evvalio.sds.bureaudestination.exception.FatalBatchBuildException;
import com.evvalio.sds.bureaudestination.exception.NoExternalBureauException;
import com.evvalio.sds.bureaudestination.exception.TransportException;
import com.evvalio.sds.common.UniqueFilenameGenerator;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.DeliveryPackageHelper;
import com.evvalio.sds.deliverypackage.DeliveryPackageState;
import com.evvalio.sds.deliverypackage.DestSpecificDataStoreElement;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.deliverypackage.exception.InvalidDeliveryPackageException;
import com.evvalio.sds.deliverypackage.exception.VisitFailedException;
import com.evvalio.sds.destination.exception.DeliverPackagesException;
import com.evvalio.sds.exception.InvalidArgumentException;
import com.evvalio.standardinfrastructure.appconfig.AppConfig;
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.distributedworkflow.DistributedWorkflow;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowData;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowReturn;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowServices;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowStub;
import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.standardinfrastructure.workflow.Workflow;
import com.evvalio.standardinfrastructure.workflow.WorkflowException;
import com.evvalio.standardinfrastructure.workflow.WorkflowWithSubTxns;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.acointe.affina.esp.AffinaEspAlertMsgService;
import net.acointe.affina.esp.AffinaEspAlertMsgServiceImpl;

import org.apache.log4j.Logger;
import org.eclipse.persistence.exceptions.OptimisticLockException;
import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.ValueHolderInterface;
import org.eclipse.persistence.sessions.Session;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 *
 * Manages a group of packages for a bureau delivery. It creates a bureau
 * delivery batch file and delivers the file to the bureau. It passes an object
 * containing data related to the batch file for processing.
 * 
 * 
 */
public class BureauDeliveryBatch implements DistributedWorkflow {
	/**
	 * Used for logging.
	 */
	private static final Logger logger = Logger.getLogger(BureauDeliveryBatch.class);

	// How many Delivery Packages to process at a time.
	public static final int DEFAULT_REC_PROCESS_SIZE = 100;

	// How many Delivery Packages to process at a time when the bureau does sub
	// contracting.
	// This value needs to be selected so that the processing completes within
	// the transaction timeout time.
	public static final int SUB_CONTRACTING_PROCESS_SIZE = 25;

	/**
	 * System property used to retrieve the
	 * number of records to process.
	 */
	public static final String REC_PROCESS_SIZE_PROPERTY = "bureau.batchProcessSize";

	/**
	 * Name associated with the batch record that has been generated for the DP.
	 */
	public static final String GENERATED_BATCH_RECORD_NAME = "GeneratedBatchRecord";

	private BigDecimal m_primaryKey; // @PK - required for DWF
	protected BatchBuilder m_builder = null;

	private String m_batchId = null;

	// Max packages batch can hold
	private int m_maxPackagesPerBatch = 0;

	// Number of packages placed in this batch
	private int m_packagesInBatch = 0;

	private int m_failedPackages = 0;

	// Used during the building stage (to determine if all related batches are
	// built yet)
	private int m_packagesBuilt = 0;

	// Date built successfully (dispatched to external FTP site)
	private Timestamp m_dateBuilt = null;
	private Timestamp m_dateDelivered = null;

	/*
	 * States:
	 * 
	 * populating - creating this batch, ready to populate
	 * pending - batch full and ready to go, once pending
	 * 
	 * this pool can't populate
	 * buildingPackages - all delivery packages being built into the batch file
	 * built - the file has been written to disk, ready to dispatch
	 * dispatching - sending to bureau
	 * notifying - notifying clients of packages built and sent
	 * completed - all finished (terminal state)
	 * terminate - catch all for deleting a batch that is broken
	 * 
	 */
	private int m_state;

	// Batch file name (includes path)
	private String m_batchFileName = null;

	private Workflow m_parentWorkflow = null;

	// Link to the request that generated this batch
	private ValueHolderInterface m_deliveryRequest = new ValueHolder();
	private BigDecimal m_deliveryRequestOID = null;

	// Number of records processed in this transaction, to enforce xact timeouts
	private int m_recProcessSize = DEFAULT_REC_PROCESS_SIZE;

	// Spawning batch
	private ValueHolderInterface m_spawningBatch = new ValueHolder();

	/**
	 * Tracks the number of Batch instances created.
	 */
	private static int count = 0;

	// When true, then all DP processing occurs by sub contracting the work to
	// other instances.
	private boolean m_subBatching = false;
	
	/**
	 * System property used for enabling or disabling the alerts.
	 */
	public static final String SEND_CARD_SETUP_ALERT_MSG_CHECK = "CheckSendAlertMessage";

	/**
	 * Default constructor for use by data store.
	 */
	public BureauDeliveryBatch() {
		setRecordProcessingSize();
	} // BureauDeliveryBatch constructor

	/**
	 * Creates a batch for sub contracting the building and sending of a batch
	 * file.
	 * 
	 * @param request
	 *            - The bureau distribution request.
	 * @param maxPackagesPerBatch
	 *            - Maximum number of packages per batch.
	 */
	public BureauDeliveryBatch(BureauDeliveryRequest request,
			int maxPackagesPerBatch) throws InvalidArgumentException {
		logger.trace("BureauDeliveryBatch.BureauDeliveryBatch(): <less states>");

		// setup vitals, request, max packages, state and size
		setDeliveryRequest(request);

		if (request.getBureau() == null) {
			throw new InvalidArgumentException("No Bureau associated with request.");
		}

		if (maxPackagesPerBatch <= 0) {
			throw new InvalidArgumentException("Invalid max packages per batch, max=" + maxPackagesPerBatch);
		}

		m_maxPackagesPerBatch = maxPackagesPerBatch;
		// Only batches created through this constructor sub-contract. A batch created with the
		// default constructor keeps false.
		m_subBatching = true;
		setRecordProcessingSize();

		changeState(BureauDeliveryBatchState.POPULATING);
	} // BureauDeliveryBatch constructor

	/**
	 * Sets the number of Delivery Packages to process before a transaction is
	 * committed. This is used during the building stage and is use to avoid
	 * transaction time outs.<br>
	 * 
	 * A System property can be used to specify this, by default 100.
	 */
	private void setRecordProcessingSize() {
		String szBatchSize = System.getProperty(REC_PROCESS_SIZE_PROPERTY);

		if (szBatchSize == null) {
			logger.trace(REC_PROCESS_SIZE_PROPERTY + " not specified in system properties defaulting to " + DEFAULT_REC_PROCESS_SIZE);
		} else {
			// A value that is not a number throws NumberFormatException from the constructor. Zero
			// or a negative value falls back to DEFAULT_REC_PROCESS_SIZE.
			m_recProcessSize = new Integer(szBatchSize);

			if (m_recProcessSize <= 0) {
				logger.trace(REC_PROCESS_SIZE_PROPERTY + " has an invalid value, value was: " + m_recProcessSize);
				m_recProcessSize = DEFAULT_REC_PROCESS_SIZE;
			} // if negative value in property
		} // if value supplied
	} // setRecordProcessingSize

	/**
	 * Adds a delivery package to the batch for delivery. This results in the
	 * package status changing appropriate to the package processing.
	 * 
	 * @param pkg
	 *            - Delivery package to add to this batch.
	 * @return boolean - Flag indicating that the batch is full.
	 * @exception BatchPopulateException
	 *                - Thrown when the state of the batch is invalid for
	 *                populating.
	 */
	public boolean populate(DeliveryPackage pkg) throws BatchPopulateException {

		// check if room in batch for it
		if (isFull()) {
			logger.trace("No more room for Delivery package");

			// let populating know batch is full
			return (true);
		} // if batch full

		// if state is populating then add it to this batch
		if (m_state == BureauDeliveryBatchState.POPULATING) {
			// update the package linking it to this batch
			pkg.setBatchId(getBatchId());

			// adjust packages in this batch
			m_packagesInBatch++;

			logger.info("Packages in batch:" + m_packagesInBatch);
		} else {
			// Packages can be added only while the batch is POPULATING; after
			// setPkgAllocationComplete they are rejected.
			throw new BatchPopulateException("Batch is in an invalid state for populating, state=" + BureauDeliveryBatchState.getDescription(m_state));
		} // if populating else invalid

		// let populating know not full
		return (false);
	} // populate

	/**
	 * Indicates that an attempt should be made to cancel the batch.
	 */
	public void cancelBatch() {
		// if already finished then it is too late to come back and cancel it
		if ((m_state != BureauDeliveryBatchState.CANCELLED)
				&& (m_state != BureauDeliveryBatchState.COMPLETE)) {
			changeState(BureauDeliveryBatchState.CANCELLING);
		} // if not already in terminal state
	} // cancelBatch

	/**
	 * Indicates that an attempt should be made to resend the batch. This
	 * requires the batch to be in the correct state.
	 */
	public void resendBatch() {
		// A resend is ignored while the batch is still being filled, queued or transitioned, or is
		// cancelled or being cancelled.
		if ((m_state == BureauDeliveryBatchState.POPULATING)
				|| (m_state == BureauDeliveryBatchState.PENDING)
				|| (m_state == BureauDeliveryBatchState.TRANSITIONING)
				|| (m_state == BureauDeliveryBatchState.CANCELLED)
				|| (m_state == BureauDeliveryBatchState.CANCELLING)) {
			// do nothing - treat as already in progress
		} else {
			changeState(BureauDeliveryBatchState.RESENDING);
		} // if in pending state

	} // resendBatch

	/**
	 * Return a collection of packages in this batch for sending to the bureau.
	 * 
	 * @param session
	 *            - Session defining the session context to use.
	 * @return Iterator - An iterator upon the list of associated Packages.
	 */
	public Iterator getPackages(Session session) {
		return getPackages(session, null);
	} // getPackages

	/**
	 * Return a collection of packages in this batch for sending to the bureau.
	 * 
	 * @param session
	 *            - Session defining the session context to use.
	 * @return Iterator - An iterator upon the list of associated Packages.
	 */
	public Iterator getFirstPackage(Session session) {
		logger.trace("getPackages() enter");
		// Returns null when the query rejects its arguments; the alarm is the only record of this.
		Iterator iter = null;

		try {
			iter = DeliveryPackageHelper.locateOneForBatch(session, m_primaryKey);
		} catch (com.evvalio.sds.deliverypackage.exception.InvalidArgumentException e) {
			Message.alarm("Invalid Argument querying DPs: " + e);
		} // try/catch

		logger.trace("getPackages() exit");
		return (iter);
	} // getFirstPackage

	/**
	 * Return a collection of packages in this batch for sending to the bureau.
	 * 
	 * @param session
	 *            - Session defining the session context to use.
	 * @param packageState
	 *            - int representing the package state to use/match when locating
	 *            packages.
	 * @return Iterator - An iterator upon the list of associated Packages.
	 */
	public Iterator getPackages(Session session, int packageState) {
		return getPackages(session, new Integer(packageState));
	} // getPackages

	/**
	 * Return a collection of packages in this batch for sending to the bureau.
	 * 
	 * @param session
	 *            - Session defining the session context to use.
	 * @param packageState
	 *            - An Integer representing the package state to use/match when
	 *            locating packages.
	 * @return Iterator - An iterator upon the list of associated Packages.
	 */
	public Iterator getPackages(Session session, Integer packageState) {
		logger.trace("getPackages() enter");
		Iterator iter = null;

		try {
			iter = DeliveryPackageHelper.locateAllForBatch(session, m_primaryKey, packageState);
		} catch (com.evvalio.sds.deliverypackage.exception.InvalidArgumentException e) {
			Message.alarm("Invalid Argument querying DPs: " + e);
		} // try/catch

		logger.trace("getPackages() exit");
		return (iter);
	} // getPackages

	/**
	 * Return a collection of packages in this batch to transition.
	 * 
	 * @param session
	 *            - Session defining the session context to use.
	 * @param packageState
	 *            - An Integer representing the package state to use/match when
	 *            locating packages.
	 * @param maxEntries
	 *            - int value representing the max amount of entries to return
	 * @return Iterator - An iterator upon the list of associated Packages.
	 */
	public Iterator getPackagesToTransition(Session session, Integer packageState, int maxEntries) {
		Iterator iter = null;

		try {
			// maxEntries is not passed to the query. Callers limit the number of packages with
			// their own loop counters.
			iter = DeliveryPackageHelper.locateAllForBatchToTransition(session, m_primaryKey, packageState);
		} catch (com.evvalio.sds.deliverypackage.exception.InvalidArgumentException e) {
			Message.alarm("Invalid Argument querying DPs: " + e);
		} // try/catch

		return (iter);
	} // getPackagesToTransition

	/**
	 * Return the current state of this batch.
	 * 
	 * @return int - The current state being processed within this batch.
	 */
	public int getState() {
		return (m_state);
	} // getState

	/**
	 * Return the ID of this batch to the unique workflow id of this batch.
	 * 
	 * @return String
	 */
	public String getBatchId() {
		// Derived once from the primary key and then cached; for example, key 4711 gives "4711".
		if (m_batchId == null && m_primaryKey != null) {
			m_batchId = m_primaryKey.toString();
		}

		return (m_batchId);
	} // getBatchId

	/**
	 * Return indication that this batch holds its maximum number of Delivery
	 * Packages.
	 * 
	 * @return boolean
	 */
	public boolean isFull() {
		return (m_packagesInBatch >= m_maxPackagesPerBatch);
	} // isFull

	/**
	 * Return indication that no packages are associated with this batch.
	 * 
	 * @return boolean
	 */
	public boolean isEmpty() {
		return (m_packagesInBatch <= 0);
	} // isEmpty

	/**
	 * Return the number of Delivery Packages are assigned to this batch.
	 * 
	 * @return int
	 */
	public int numberOfPackagesInBatch() {
		return (m_packagesInBatch);
	} // numberOfPackagesInBatch

	/**
	 * Return the number of Delivery Packages in this batch that failed.
	 * 
	 * @return int
	 */
	public int failedPackagesInBatch() {
		return (m_failedPackages);
	} // failedPackagesInBatch

	/**
	 * Return the date/time when this batch was built.
	 * 
	 * @return Timestamp
	 */
	public Timestamp getDateBuilt() {
		return (m_dateBuilt);
	} // getDateBuilt

	/**
	 * Return the date/time when this batch was delivered.
	 * 
	 * @return Timestamp
	 */
	public Timestamp getDateDelivered() {
		return (m_dateDelivered);
	} // getDateDelivered

	/**
	 * Return the name of the batch delivery file that was generated.
	 * 
	 * @return String
	 */
	public String getFilename() {
		return (m_batchFileName);
	} // getFilename

	public void setPkgAllocationComplete() {
		changeState(BureauDeliveryBatchState.PENDING);
	} // setPkgAllocationComplete

	public void setDeliveryRequest(BureauDeliveryRequest deliveryRequest) throws InvalidArgumentException {
		if (deliveryRequest == null) {
			throw new InvalidArgumentException("Request is NULL.");
		}
		m_deliveryRequest.setValue(deliveryRequest);
		m_deliveryRequestOID = deliveryRequest.getOID();
		return;
	} // setDeliveryRequest

	public BureauDeliveryRequest getDeliveryRequest() {
		return ((BureauDeliveryRequest) m_deliveryRequest.getValue());
	} // getDeliveryRequest

	public BureauDeliveryRequest getDeliveryRequestForOperations() {
		return ((BureauDeliveryRequest) m_deliveryRequest.getValue());
	} // public BureauDeliveryRequest getDeliveryRequestForOperations()

	// --------------------------- WorkflowUnit methods
	/**
	 * Indicate if the workflow has completed.
	 * 
	 * @return boolean - Flag indicating if the workflow has completed
	 */
	public boolean isComplete() {
		// if workflow need to be removed then log it
		if (m_state == BureauDeliveryBatchState.POPULATING) {
			logger.trace("DeliveryBatch " + getBatchId() + " removed from workflow - in populating state!");
		}

		// if workflow has terminated then exit
		return ((m_state == BureauDeliveryBatchState.COMPLETE)
				|| (m_state == BureauDeliveryBatchState.CANCELLED) || (m_state == BureauDeliveryBatchState.POPULATING));
	} // isComplete

	/**
	 * Return the unique identifier of this batch.
	 * 
	 * @return BigDecimal
	 */
	public BigDecimal getPrimaryKey() {
		return (m_primaryKey);
	} // getPrimaryKey

	/*
	 * -------------------------- DistributedWorkflow methods
	 */
	public long getPriority() {
		return 100;
	} // getPriority

	public void processEvent(int eventNumber, Object data) {
		// do nothing for now
		return;
	} // processEvent

	/**
	 * Sets the parentWorkflow object containing this batch.
	 * 
	 * @param parentWorkflow
	 *            - The parent workflow containing this unit of work.
	 * @throws WorkflowException
	 */
	public void setParentWorkflow(Workflow parentWorkflow) throws WorkflowException {
		m_parentWorkflow = parentWorkflow;
	}

	/**
	 * Returns the parentWorkflow object containing this batch.
	 * 
	 * @return The parent workflow containing this unit of work.
	 * @throws WorkflowException
	 */
	public Workflow getParentWorkflow() throws WorkflowException {
		return (m_parentWorkflow);
	}

	/**
	 * Return if this workflow is currently awaiting an event.
	 * 
	 * @return boolean
	 */
	public boolean awaitingEvent() {
		return (false); // never awaits an event
	} // awaitingEvent

	// --------------------------- state engine methods
	public WorkflowReturn moveToNextState(WorkflowData workflowData) throws WorkflowException {
		logger.trace(m_primaryKey + " BureauDeliveryBatch moved to " + BureauDeliveryBatchState.getDescription(m_state));
		UnitOfWork uow = WorkflowServices.getUnitOfWork();
		WorkflowReturn wr = null;

		try {
			switch (m_state) {

			// ----- populating - got the call to put packages into the batch,
				// so has being populated
				case BureauDeliveryBatchState.POPULATING:
					logger.trace("BureauDeliveryBatch entered workflow in populating state!");

					// now the packages are assigned the wait state to be
					// removed from here
					break;

				// ----- package allocation complete - moves straight to
				// building the batch or to processing the packages, depending
				// on the helper setting
				case BureauDeliveryBatchState.PENDING:
					m_packagesBuilt = 0;

					// When records were already generated at submit time, transitioning is skipped
					// and the batch goes straight to building.
					if (BatchHelperFactory.getInstance().generateDpOnSubmit()) {
						changeState(BureauDeliveryBatchState.BUILDING);
					} else {
						changeState(BureauDeliveryBatchState.TRANSITIONING);
					} // if direct change state else move to transition
					break;

				// ----- process pending packages - generate the batch record
				// for every DP in the batch.
				case BureauDeliveryBatchState.TRANSITIONING:
					try {
						if (getDeliveryRequest().getBureau() instanceof DirectBureau) {
							if (getDeliveryRequest().getBureau().getMessageDeliveryMode()) {
								// Single Delivery package
								transitionSinglePendingPackages(uow);
								// Single Delivery package
							} else if (m_subBatching) {
								wr = transitionPendingPackagesSubContracting(workflowData, uow);
							} else {
								transitionPendingPackages(uow);
							} // if message delivery mode
	
						} else {
							if (m_subBatching) {
								wr = transitionPendingPackagesSubContracting(workflowData, uow);
							} else {
								transitionPendingPackages(uow);
							} // if set of packages is large else get everything
						} // check the Bureau type
					} finally {
						// Discards the request's in-memory changes on every path, so only package
						// and batch changes are committed.
						uow.revertObject(getDeliveryRequest());
					}
					break;

				// ----- build batch - generate the batch based on the records
				// previously generated for each DP in the batch.
				case BureauDeliveryBatchState.BUILDING:
					buildDeliveryBatch(uow);

					break;

				// -------------- dispatch to bureau area
				case BureauDeliveryBatchState.DISPATCHING:
					dispatchToBureauArea(uow);
					break;

				// ----- notify bureau is to notify the associated bureau of the
				// delivery
				case BureauDeliveryBatchState.NOTIFYING:
					notify(uow);
					break;

				// ----- notify request is used to notify POs of delivery
				// details
				case BureauDeliveryBatchState.AWAITING_NOTIFY_CONFIRMATION:
					notifyRequest(uow);
					break;

				// ----- re-dispatch rebuilds the batch and delivers it again
				case BureauDeliveryBatchState.RESENDING:
					// rebuild packages and redeliver
					buildDeliveryBatch(uow);
					break;

				// ----- cancelling ends the batch with its packages back in
				// pending state
				case BureauDeliveryBatchState.CANCELLING:
					// revert packages to pending so they can be re-allocated
					cancelPackagesFromBatch(uow);
					break;

				// ----- package error state
				case BureauDeliveryBatchState.FAILING_BATCH:
					failPackagesInBatch(uow);
					break;

				// ----- completed values
				case BureauDeliveryBatchState.CANCELLED:
				case BureauDeliveryBatchState.COMPLETE:
					break;

				case BureauDeliveryBatchState.ABORTDPS:
					abortPackagesInBatch(uow);
					break;

				// ----- default - workflow is in an invalid state, cancel the
				// batch
				default:
					String msg = "Bureau Delivery Batch is in an invalid state - cancelling";
					Message.alarm(msg);
					// An unknown state is treated as broken and the batch is cancelled, which
					// returns its packages to pending.
					changeState(BureauDeliveryBatchState.CANCELLING);
					break;
			} // switch batch
		}
		// All packages in batch are invalid, need to declare this batch
		// defunct so another can be created.
		catch (DeliveryPackageGroupException e) {
			Message.alarm("All packages in batch are invalid: " + e + ", Failing Batch");
			// With every package invalid the batch cannot be delivered; failing it lets the
			// packages be aborted and a new batch be created.
			changeState(BureauDeliveryBatchState.FAILING_BATCH);

		}
		// Fatal build error, must abort this batch. The calling code cannot
		// use the error to decide which actions to take instead.
		catch (FatalBatchBuildException e) {
			Message.alarm("Fatal Batch Exception Encountered: " + e + ", Cancelling Batch");
			changeState(BureauDeliveryBatchState.CANCELLING);

		}
		// Bulk of code threw a BatchBuildException, and a fatal exception was
		// NOT detected. The code that threw the BatchBuildException has made
		// "smart" decisions about this exception purposefully and should not be
		// questioned. If, as a result, the batch does not get delivered, then
		// it is desirable that the workflow is requeued and retried. Throwing a
		// WorkflowException at this point will put it back on the queue.
		//
		// If this behaviour is not desired, then the code generating the
		// BatchBuildException should throw a FatalBatchBuildException instead.
		catch (BatchBuildException e) {
			Message.alarm("Exception: " + e + " occured. Attempting to continue/rollback/dispatch built & spawn remainder");

			// Turned into a WorkflowException so that workflowMessage retries, parks or aborts.
			// Non-fatal build errors do not change the state.
			throw new WorkflowException(e.toString());
		} // try/catch

		return wr;
	} // moveToNextState

	public boolean subTxnsInNextStateChange() {
		// not subcontracting - return false
		return (false);
	} // subTxnsInNextStateChange

	public boolean processSubTxn(WorkflowWithSubTxns priorWorkflow) throws WorkflowException {
		// not subcontracting - return false
		return (false);
	} // processSubTxn

	// --------------------------- helper methods
	public String[] getRequiredResources() {
		return (new String[0]);
	} // getRequiredResource

	// ----- change state
	private void changeState(int state) {
		// log new state
		logger.info("Batch Id: " + m_batchId + " - changing state to: "
				+ BureauDeliveryBatchState.getDescription(state));

		m_state = state;
	} // changeState

	/**
	 * Transitions the packages in the batch based on the state of the selected
	 * package.
	 * 
	 * @param uow
	 *            - Context for the DP
	 * @throws BatchBuildException
	 * @throws WorkflowException
	 */
	private void transitionPendingPackages(UnitOfWork uow) throws BatchBuildException, WorkflowException {
		logger.trace("transitionPendingPackages() enter");
		logger.trace("m_recProcessSize " + m_recProcessSize);
		Iterator iter = getPackagesToTransition(uow, 0, m_recProcessSize);
		DeliveryPackage roPkg = null;
		DeliveryPackage pkg = null;
		int count = 0;

		// process each package waiting to be transitioned
		while (iter.hasNext() && count < m_recProcessSize) {
			pkg = (DeliveryPackage) iter.next();
			logger.trace("processing next package");

			if (pkg == null) {
				String msg = "Unable to acquire DP from DB for update (Transition DP): package NULL";
				logger.error(msg);
				throw new WorkflowException(msg);
			} // if pkg is null ( i.e has been modified by somenone)

			try {
				logger.debug("package state: " + DeliveryPackageState.getDescription(pkg.getState()));

				// make sure package is pending
				if (pkg.getState() != 0) {
					logger.trace("package not pending - remove");
					removePackageFromBatch(uow, pkg,
							"Package is in incorrect state!");
				} // if package not pending

				// if pending
				else {
					logger.trace("getting builder");

					// get builder to use if we don't already have it
					if (m_builder == null) {
						m_builder = getDeliveryRequest().getBuilder(pkg, true, m_primaryKey);
						// Discards the request's in-memory changes in this unit of work, so the
						// shared request is not written back with the package updates.
						uow.revertObject(getDeliveryRequest()); // release
						// the
						// master
						// object
						// in
						// memory
					} // if first package

					// generate the record for the package and associated
					// objects
					logger.trace("building");

					String dpBatchRecord = m_builder.buildRecord(pkg, uow);

					pkg.addDestinationSpecificData(new DestSpecificDataStoreElement(
							BureauDeliveryBatch.GENERATED_BATCH_RECORD_NAME,
							dpBatchRecord));

					// transition the package to delivering state
					logger.trace("transition to delivering");
					pkg.setToDelivering();

					if (m_packagesBuilt == 0) {
						logger.debug("DP generated batch record size="
								+ dpBatchRecord.length() + ".");
					}
				} // if against properties instead

				// Counts every package handled in the try, including ones removed for being in the
				// wrong state. It feeds the "remaining" figure in the log below.
				m_packagesBuilt++;

			}
			// Retry and handle this as a fatal exception
			catch (ExternalProblemException e) {
				logger.error("External build fail: " + e.toString(), e);

				throw new BatchBuildException("Retries exceeded on external build fail: " + e.toString());
			} // external
			// Transition failed, but it's just failed "for now"
			// (should check attempts and possibly end this packages existance)
			catch (VisitFailedException e) {
				// A failed visit aborts the package and counts it as failed; processing of the
				// other packages continues.
				handleVisitFailException(pkg, uow, e);
			} // try/catch visitFailedException
			catch (DeliverPackagesException e) {
				throw new WorkflowException("Unable to build batch: " + e);
			} // try/catch

			// Catch all (catch any un-identified problems, to prevent batch
			// processing from halting permanently. Prevents silly
			// problems from blocking all processing).
			catch (Exception e) {
				logger.error("BureauDeliveryBatch.transitionPendingPackages(): Exception caught:", e);
				// Any ParkWorkflow value other than "false" rethrows, so the whole step is
				// retried. With "false", an error whose text names the secure-crypto exception
				// cancels and aborts only this package and removes it from the batch, and the loop
				// carries on. All other errors still rethrow.
				if (!System.getProperty("ParkWorkflow").trim().equalsIgnoreCase("false")) {
					// throw WF exception to try again
					throw new WorkflowException(e.toString()); 
				} else if (e.toString().indexOf("com.evvalio.securecrypto.SecureCryptoException") > -1) {
					pkg.setToCancelled();
					pkg.abort(uow, e.getMessage());

					// alarm level logging of removal from batch
					removePackageFromBatch(uow, pkg, e.toString());
				} else {
					throw new WorkflowException(e.toString());
				}
			}
			count++;
			pkg = null;
			roPkg = null;
		} // while

		logger.debug("Transitioned " + count + " packages, " + (m_packagesInBatch - m_packagesBuilt) + 
				" remaining (total=" + m_packagesInBatch + "), in batch " + getBatchId());

		// if no more to process then transition ourselves
		if (!iter.hasNext()
				&& DeliveryPackageHelper.countAllInBatch(uow, m_primaryKey.toString(),
						new Integer(0)) == 0) {
			changeState(BureauDeliveryBatchState.BUILDING);
		} // if last one and none left

		logger.trace("transitionPendingPackages() exit");
	} // transitionPendingPackages

	/**
	 * Transitions the packages in the batch via sub batching.
	 * 
	 * @param workflowData
	 *            - Workflow data used by DWF for sub batching.
	 * @param uow
	 *            - Context for the DP
	 * @return WorkflowReturn - Used with sub batching to determine what state
	 *         the batch should transition to next.
	 * @throws BatchBuildException
	 * 
	 */
	private WorkflowReturn transitionPendingPackagesSubContracting(WorkflowData workflowData, UnitOfWork uow)
			throws BatchBuildException, WorkflowException {
		logger.trace("transitionPendingPackagesSubContracting() enter");
		logger.trace("m_recProcessSize " + m_recProcessSize);
		Iterator iter = getPackagesToTransition(uow, 0, SUB_CONTRACTING_PROCESS_SIZE);
		DeliveryPackage pkg = null;
		int count = 0;

		// process each package waiting to be transitioned
		while (iter.hasNext() && count < SUB_CONTRACTING_PROCESS_SIZE) {
			pkg = (DeliveryPackage) iter.next();
			logger.trace("processing next package");

			logger.debug("package state: " + DeliveryPackageState.getDescription(pkg.getState()));

			// make sure package is pending
			if (pkg.getState() != 0) {
				logger.trace("package not pending - remove");
				removePackageFromBatch(uow, pkg,
						"Package is in incorrect state!!");
			} // if package not pending

			// if pending
			else {

				// Set the package to BUILDING state prior to it going
				// elsewhere
				pkg.setToBuilding();

				// Create a new workflow instance to subcontract the building of
				// this package. The delivery request is reverted so it is not
				// held in the uow.
				workflowData.forkChild(new SubContractedBuilder(getDeliveryRequest(), pkg));
				uow.revertObject(getDeliveryRequest());
			} // if pending

			count++;
			pkg = null;
		} // while

		logger.debug("Transitioned " + count + " packages, " + (m_packagesInBatch - m_packagesBuilt) + " remaining (total="
				+ m_packagesInBatch + "), in batch " + getBatchId());

		// if no more to process then transition ourselves
		if (!iter.hasNext()
				&& DeliveryPackageHelper.countAllInBatch(uow, m_primaryKey.toString(),
						new Integer(0)) == 0) {
			// Returned only after every pending package has been forked. The engine then waits for
			// the children, and workflowFullyJoined moves the batch to BUILDING.
			return WorkflowReturn.createFullyForked(0);
		} // if last one and none left

		logger.trace("transitionPendingPackages() exit");
		// More pending packages remain. Staying in TRANSITIONING forks the next group of up to
		// SUB_CONTRACTING_PROCESS_SIZE on the following step.
		return WorkflowReturn.createSucceeded();
	} // transitionPendingPackagesSubContracting

	/**
	 * Transitions the packages in the batch based on the state of the selected
	 * package.
	 * 
	 * @param uow
	 *            - Context for the DP
	 * @throws BatchBuildException
	 * @throws WorkflowException
	 */
	private void transitionSinglePendingPackages(UnitOfWork uow) throws BatchBuildException, WorkflowException {
		logger.trace("transitionSinglePendingPackages");
		// Message-delivery mode handles exactly one package. It fails with a WorkflowException
		// when none is found.
		Iterator iter = getPackagesToTransition(uow, 0, 1);
		DeliveryPackage roPkg = null;
		DeliveryPackage pkg = null;
		String dpBatchRecord = null;
		int count = 0;
		if (iter.hasNext()) {
			roPkg = (DeliveryPackage) iter.next();

			// register and refresh package in this uow
			pkg = (DeliveryPackage) uow.registerExistingObject(roPkg);
			// Registers the package in this unit of work and reloads it, so its state check and
			// changes use current database values.
			pkg = (DeliveryPackage) uow.refreshObject(pkg);

			if (pkg != null) {
				try {

					// make sure package is pending
					if (pkg.getState() != 0) {

						removePackageFromBatch(uow, pkg,
								"Package is in incorrect state!!!");
					} // if package not pending

					// if pending
					else {
						// get builder to use if we don't already have it
						if (m_builder == null) {
							m_builder = getDeliveryRequest().getBuilder(pkg, true, m_primaryKey);
						}

						// generate the record for the package and associated
						// objects
						dpBatchRecord = m_builder.buildRecordSingleDeliveryPackage(pkg, uow);

						pkg.addDestinationSpecificData(new DestSpecificDataStoreElement(
								BureauDeliveryBatch.GENERATED_BATCH_RECORD_NAME,
								dpBatchRecord));

						// transition the package to delivering state
						pkg.setToDelivering();

						if (m_packagesBuilt == 0) {
							logger.trace("DP generated batch record size="
									+ dpBatchRecord.length() + ".");
						}
					} // if against properties instead

					m_packagesBuilt++;

					// Single Delivery package
					if (dpBatchRecord != null) {
						// Notifies as soon as the record is built. A package removed for the wrong
						// state has no record and is not notified.
						notifyForSingleDeliveryPackage(uow, dpBatchRecord);
					}

				}
				// Retry and handle this as a fatal exception
				catch (ExternalProblemException e) {
					logger.error("External build fail: " + e.toString(), e);

					throw new BatchBuildException("Retries exceeded on external build fail: " + e.toString());
				} // external
				// Transition failed, retry the workflow
				catch (VisitFailedException e) {
					logger.error("Visit failed at BureauDeliveryBatch " + e.getMessage(), e);
					e.printStackTrace();
					// Unlike the bulk path, a failed visit here retries the whole workflow instead
					// of aborting the package.
					throw new WorkflowException("Visitfailed exception do a re-try for package_id "+pkg.getPackageId());
				} // try/catch visitFailedException
				catch (DeliverPackagesException e) {
					throw new WorkflowException("Unable to build batch: " + e);
				} // try/catch

				// Catch all (catch any un-identified problems, to prevent batch
				// processing from halting permanently. Prevents silly
				// problems from blocking all processing).
				catch (Exception e) {
					logger.error("BureauDeliveryBatch.transitionSinglePendingPackages(): Exception caught:" + e.toString());
					if (!System.getProperty("ParkWorkflow").trim().equalsIgnoreCase("false")) {
						// throw WF exception to try again
						throw new WorkflowException(e.toString()); 
					} else if (e.toString().indexOf("com.evvalio.securecrypto.SecureCryptoException") > -1) {
						pkg.setToCancelled();
						pkg.abort(uow, e.getMessage());

						// alarm level logging of removal from batch
						removePackageFromBatch(uow, pkg, e.toString());
					} else {
						throw new WorkflowException(e.toString());
					}
				} finally {
					uow.revertObject(getDeliveryRequest());
				}
			} // if pkg != null
			count++;

			// The batch completes after this single package, including when it was removed from
			// the batch instead of built.
			changeState(BureauDeliveryBatchState.COMPLETE);

			logger.trace("Transitioned " + count + " packages, " + (m_packagesInBatch - m_packagesBuilt)
					+ " remaining (total=" + m_packagesInBatch + "), in batch " + getBatchId());
		} // if package found
		else {

			String msg = "Unable to acquire DP from DB for update (Transition DP): package NULL";
			logger.error(msg);
			throw new WorkflowException(msg);
		}
	} // transitionSinglePendingPackages

	/**
	 * Builds the batch file from the records stored for each package.
	 * 
	 * @param uow
	 *            - Context for the DP
	 * @throws WorkflowException
	 * @throws FatalBatchBuildException
	 *             - If a non recoverable problem occurs when building the batch
	 * @throws BatchBuildException
	 *             - Thrown when an error is encountered building the batch, but
	 *             will be handled
	 * @throws DeliveryPackageGroupException
	 *             - All packages in batch have failed, batch is not viable and
	 *             should be terminated
	 */
	private void buildDeliveryBatch(UnitOfWork uow) throws WorkflowException, FatalBatchBuildException, BatchBuildException,
			DeliveryPackageGroupException {
		try {
			// open the file and build batch
			int buildCount = 0;
			int failCount = 0;
			Iterator iter = getPackages(uow);
			DeliveryPackage pkg = null;

			// build each package in this batch
			m_builder = null;

			if (iter.hasNext()) {
				logger.trace("hasNext");

				// process each package
				while (iter.hasNext() && (failCount < m_recProcessSize)) {
					pkg = (DeliveryPackage) iter.next();

					logger.info("Delivery package id in a batch: " + pkg.getPackageId());

					// Only build "buildable" packages
					if (packageIsBuildable(uow, pkg)) {
						// get builder to use if we don't already have it
						if (m_builder == null) {
							m_builder = getDeliveryRequest().getBuilder(pkg, false, m_primaryKey);
						}

						// do the build (the builder transitions the packages
						// state)
						if (buildPackage(uow, pkg)) {
							buildCount++;
						} // if built ok
						else {
							failCount++;
						} // else problem

					} // if buildable
					else {
						// Not buildable
						failCount++;
					} // not buildable
				} // while

				logger.trace("Finished Building Batch File");

				// If there were no valid packages, set the batch to complete -
				// there is no point keeping the batch around.
				if (buildCount == 0) {
					logger.trace("Batch has no valid packages to send: " + toString());
					changeState(BureauDeliveryBatchState.CANCELLED);
				} // if all packages are not buildable
				else {
					// make sure the number built matches the batch before
					// dispatching
					validateDispatch(uow, buildCount);

					if (getDeliveryRequest().getBureau() instanceof BatchBureau) {
						logger.trace("BatchBureau");
						// A batch bureau in message-delivery mode sends to a queue and notifies at
						// once, so it goes straight to COMPLETE and skips the NOTIFYING states.
						if (getDeliveryRequest().getBureau().getMessageDeliveryMode()) {
							// Queue Dispatch
							dispatchMessage(uow);
							changeState(BureauDeliveryBatchState.COMPLETE); // complete
																				// the
																				// workflow
						} else {

							// Now (finally) deliver the batch.
							dispatch(uow); // throws BatchBuildException
							changeState(BureauDeliveryBatchState.DISPATCHING);
						}
					} else {
						logger.trace("DirectBureau");
						dispatch(uow);
						// We need to move the state to the dispatch state so
						// that notification to Payment Queue happens.
						changeState(BureauDeliveryBatchState.DISPATCHING);
					} // end else

				} // if packages built
			} else {
				// Reached when the first query returned no packages. The query is repeated once
				// and the same build and dispatch rules apply.
				logger.trace("hasNext == null");
				iter = getPackages(uow);
				pkg = null;

				// process each package
				while (iter != null && iter.hasNext() && (failCount < m_recProcessSize)) {
					pkg = (DeliveryPackage) iter.next();

					// Only build "buildable" packages
					if (packageIsBuildable(uow, pkg)) {
						// get builder to use if we don't already have it
						if (m_builder == null) {
							m_builder = getDeliveryRequest().getBuilder(pkg, false, m_primaryKey);
						}

						// do the build (the builder transitions the packages
						// state)
						if (buildPackage(uow, pkg)) {
							buildCount++;
						} // if built ok
						else {
							failCount++;
						} // else problem

					} // if buildable
					else {
						// Not buildable
						failCount++;
					} // not buildable
				} // while

				// If there were no valid packages, set the batch to complete -
				// there is no point keeping the batch around.
				if (buildCount == 0) {
					logger.trace("Batch has no valid packages to send: " + toString());
					changeState(BureauDeliveryBatchState.CANCELLED);
				} // if all packages are not buildable
				else {
					validateDispatch(uow, buildCount);

					if (getDeliveryRequest().getBureau() instanceof BatchBureau) {

						if (getDeliveryRequest().getBureau().getMessageDeliveryMode()) {

							// Queue Dispatch
							dispatchMessage(uow);
							changeState(BureauDeliveryBatchState.COMPLETE);
							// complete the workflow
						} else {

							// Now (finally) deliver the batch.
							dispatch(uow); // throws BatchBuildException
							changeState(BureauDeliveryBatchState.DISPATCHING);
						}
						logger.info(new StringBuilder().append(m_primaryKey)
								.append(" Bureau Delivery Batch file ")
								.append(getFilename()).append(".xml")
								.append(" Created and dispatched ")
								.append(" for packageID/Tracking refernce = ")
								.append(getTrackingId()).append(" and batchId ")
								.append(getBatchId()).toString());
					} else {

						dispatch(uow);
						// We need to move the state to the dispatch state so
						// that notification to Payment Queue happens.
						changeState(BureauDeliveryBatchState.DISPATCHING);
					} // end else
				} // BOTH batch bureau and direct bureau

			} // end else hasNext
		} // try build loop
		catch (DeliverPackagesException e) {
			throw new WorkflowException("Unable to build batch: " + e);
		} // try/catch
		catch (ExternalProblemException e) {
			throw new BatchBuildException("Error creating Builder: " + e.toString());
		} finally {
			// do not hold the master delivery request object in the uow when
			// exiting this method
			uow.revertObject(getDeliveryRequest());
		}
	} // buildDeliveryBatch

	/**
	 * Evaluates if the package is "buildable" based on its current state.
	 * 
	 * @param uow
	 *            - Context used for the package.
	 * @param pkg
	 *            - The package being evaluated
	 * @return boolean - Flag indicating if the package can be built
	 * @throws BatchBuildException
	 *             - Thrown (indirectly) when a non-fatal error is encountered
	 *             attempting to remove the package from the batch for invalid
	 *             state.
	 * @throws FatalBatchBuildException
	 *             - Thrown when a non-recoverable error occurs within the batch
	 *             build code.
	 */
	private boolean packageIsBuildable(UnitOfWork uow, DeliveryPackage pkg) throws BatchBuildException, FatalBatchBuildException {
		// Build only packages that are DELIVERING or BUILDING
		// (building check required for sub-contracted building)
		if (!((pkg.getState() == 1) || (pkg.getState() == 2))) {
			// remove the package from the batch and log a warning
			removePackageFromBatch(uow, pkg,
					"Package is not in a buildable state");

			return (false);
		} // if delivering or building

		return (true);
	} // packageIsBuildable

	/**
	 * Causes the batch to build the package.
	 * 
	 * @param uow
	 *            - Context for the package.
	 * @param pkg
	 *            - The package to be built.
	 * @return boolean - Flag indicating that the package was built ok or not
	 *         (ok if no errors detected)
	 * @throws BatchBuildException
	 *             - When there is an error thrown by the builder, and a fatal
	 *             exception is not detected.
	 * @throws FatalBatchBuildException
	 *             - When the validation that a package is buildable throws a
	 *             fatal exception.
	 */
	private boolean buildPackage(UnitOfWork uow, DeliveryPackage pkg) throws BatchBuildException, FatalBatchBuildException {
		logger.trace("Enter buildPackage(..)");

		boolean complete = false;
		boolean failed = false;

		while (!complete && !failed) {
			try {

				// Ensure pkg is buildable (that it hasn't previously had a
				// problem).
				if (!packageIsBuildable(uow, pkg)) {
					failed = true;
				} // if fail
				else {
					// retrieve the generated batch record within the package,
					// to be used as the basis for to build the batch
					DataStoreElement element = pkg.getDestinationSpecificData(uow,
							GENERATED_BATCH_RECORD_NAME);

					// no batch file - treat as error
					if (element == null) {
						String msg = "No generated batch record string found for DP: " + pkg.getPackageId();

						logger.error(msg);
						throw new ExternalProblemException(msg);
					} // if no generated batch file found

					// use the generated batch file for building batch
					m_builder.build((String) element.getValue());
				} // if packageIsBuildable else

				complete = true;
			} // try
			// Known errors
			catch (ExternalProblemException e) {
				logger.error("External build fail: " + e.toString(), e);

				throw new BatchBuildException("Retries exceeded on external build fail: " + e.toString());

			} // external
		} // while

		// failed if found to be not buildable
		logger.trace("Exit buildPackage(..) failed = " + failed);
		return (!failed);

	} // buildPackage

	/**
	 * Validates the state of the batch after the packages were built.
	 * 
	 * @param uow
	 *            - Context for which this method is executed within.
	 * @param buildCount
	 *            - Number of packages built.
	 * @throws BatchBuildException
	 *             - Thrown when it is determined that the number of packages
	 *             built does not match the number of packages actually in the
	 *             batch.
	 */
	private void validateDispatch(UnitOfWork uow, int buildCount) throws BatchBuildException {
		logger.trace("validateDispatch()");

		// Query number of batch packages in the database prior to delivering
		int queryActualCount = DeliveryPackageHelper.countAllInBatch(uow, getBatchId());

		// Sanity check (dont dispatch if screwd) - if build count does not
		// equal packages in batch count then exit/rollback state and redo the
		// operation
		if ((buildCount != (m_packagesInBatch - m_failedPackages))
				|| ((m_packagesInBatch - m_failedPackages) != queryActualCount)) {
			// if screwed so bad, that the number successfully built does not
			// reflect the number in the batch and the number reported in the
			// batch does not match that actually in the DB then we have a
			// problem - exit & retry
			if (buildCount != queryActualCount) {
				String msg = "Packages built does not match number of packages in batch, batch will be rolled-back and rebuild.";
				logger.error(msg);
				throw new BatchBuildException(msg);
			} else { // update batch package count to match query
				logger.trace("BureauDeliveryBatch.dispatch(): m_packages in batch is incorrect, reset to actual (was " + m_packagesInBatch + " now " + queryActualCount + ")");

				m_packagesInBatch = queryActualCount;
			}
		} // if != packages in batch
	} // validateDispatch

	/**
	 * Dispatches the batch to an external device based on configuration of the
	 * request.
	 * 
	 * @param uow
	 *            - Context for the request.
	 * @throws BatchBuildException
	 *             - Thrown when the dispatching of the batch fails.
	 * @throws WorkflowException
	 */
	private void dispatch(UnitOfWork uow) throws BatchBuildException, WorkflowException {
		logger.trace("Enter dispatch()");

		try {
			// Dispatch the batch file as per bureau info
			BatchDispatcher dispatcher = getDeliveryRequest().getDispatcher(uow);

			// The build time is set before the upload, so it is recorded even if the dispatch then
			// fails and is retried.
			m_dateBuilt = new Timestamp(System.currentTimeMillis());
			dispatcher.setFilename(UniqueFilenameGenerator.getInstance().getUniqueFilename(null, m_primaryKey));
			try {
				m_builder.dispatch(dispatcher);
			} catch (FTPConnectionClosedException ftpConnectionClosedException) {
				logger.trace(" Workflow re-trying due to problem in FTP server connection.");
				try {
					// Waits 30 seconds before the retry so the FTP server has time to recover. An
					// interrupted wait is only logged.
					Thread.sleep(30000);
				} catch (Exception e) {
					logger.trace(e.getMessage());
				}
				// this signals retry for worklfow
				throw new WorkflowException(ftpConnectionClosedException.getMessage());
			} catch (DispatchException e) {
				logger.error("Unable to dispatch to FTP site, retrying... " + e.getMessage());
				throw new WorkflowException(e.getMessage());
			} catch (TransportException e) {
				logger.error("Unable to dispatch to FTP site, retrying... " + e.getMessage());
				throw new WorkflowException(e.getMessage());
			} // try/catch
			// Set only after a successful send. dispatchToBureauArea treats a null name as a
			// failed dispatch.
			m_batchFileName = dispatcher.getFilename();
		} // try
		catch (DeliverPackagesException e) {
			logger.error(e.getMessage());

			throw new BatchBuildException(e.toString());
		} finally {
			uow.revertObject(getDeliveryRequest());
		}
		logger.trace("Exit dispatch()");
	} // dispatch

	/**
	 * Dispatches the batch to an external device based on configuration of the
	 * request.
	 * 
	 * @param uow
	 *            - Context for the request.
	 * @throws BatchBuildException
	 *             - Thrown when the dispatching of the batch fails.
	 * @throws WorkflowException
	 */
	private void dispatchMessage(UnitOfWork uow) throws BatchBuildException, WorkflowException {
		logger.trace("Enter dispatchMessage(..)");

		try {
			// Dispatch the batch file as per bureau info
			BatchDispatcher dispatcher = getDeliveryRequest().getDispatcher(uow);

			m_dateBuilt = new Timestamp(System.currentTimeMillis());
			dispatcher.setFilename(UniqueFilenameGenerator.getInstance().getUniqueFilename(null, m_primaryKey));
			try {
				// In message mode the dispatch returns the record that was sent, and the bureau is
				// notified with it straight away.
				String dp = m_builder.dispatchMessage(dispatcher);
				notifyForSingleDeliveryPackage(uow, dp);

			} catch (DispatchException e) {
				logger.error("Unable to dispatch to Queue, retrying... " + e.getMessage());
				// this signals retry for worklfow
				throw new WorkflowException(e.getMessage());
			} catch (TransportException e) {
				logger.error("Unable to dispatch to Queue, retrying... " + e.getMessage());
				// this signals retry for worklfow
				throw new WorkflowException(e.getMessage());
			} // try/catch
			catch (WorkflowException e) {
				logger.error("Unable to dispatch to Queue, retrying... " + e.getMessage());
				// this signals retry for worklfow
				throw new WorkflowException(e.getMessage());
			} // try/catch

			// The stored name gets ".xml" added here, while the dispatcher keeps the plain unique
			// name.
			m_batchFileName = dispatcher.getFilename() + ".xml";
		} // try
		catch (DeliverPackagesException e) {
			logger.error(e.getMessage());

			throw new BatchBuildException(e.toString());
		} finally {
			uow.revertObject(getDeliveryRequest());
		}
		logger.trace("Exit dispatchMessage(..)");
	} // dispatchMessage

	private void dispatchToBureauArea(UnitOfWork uow) throws WorkflowException {
		logger.trace("Enter  dispatchToBureauArea(..)");

		// if dispatch went wrong then we have a problem
		if (m_batchFileName == null) {
			// No file name means the dispatch did not finish. The batch returns to TRANSITIONING
			// so the packages are built and sent again.
			Message.alarm("Trying to Dispatch batch file for batch=" + getBatchId() + " but batch file name is NULL!! Will rollback and try again...");

			// go back to package processing to redo the build and dispatch
			changeState(BureauDeliveryBatchState.TRANSITIONING);
		} // if no batch file
		else {

			// guard against the batch being worked by two agents
			BureauDeliveryRequest request = getDeliveryRequest();
			GenericBureauDeliveryRequest gbdRequest = (GenericBureauDeliveryRequest) request;
			int count = gbdRequest.getBatchSize(uow);

			logger.trace("Number of batches forRequestOID=" + request.getOID() + " is " + count);
			// The batch id is the primary key as text. It must be a whole number within int range;
			// otherwise parsing throws, and the general handler in workflowMessage deals with it.
			int batchId = new Integer(getBatchId()).intValue();
			logger.trace("Packages delivered for batch " + batchId + " = " + request.getPackagesDelivered());
			// Duplicate-delivery guard. notifyForSingleDeliveryPackage stores this batch id in the
			// request's packages-delivered value. So a value equal to our id means this batch
			// already went out: batch 4711 stores 4711, and a rerun of batch 4711 stops here. When
			// the request has one batch or none, any positive value counts as already delivered.
			// The thrown text is matched in workflowMessage and turned into success, so it must
			// stay the same in both places.
			if (count <= 1 && (request.getPackagesDelivered()) > 0) {
				logger.trace("BATCHID " + getBatchId() + " already been delivered, hence fail the child workflow");
				throw new WorkflowException("Batch already been delivered");
			} else if (request.getPackagesDelivered() == batchId) {
				logger.trace("BatchId " + getBatchId() + " already been delivered, hence fail the child workflow");
				throw new WorkflowException("Batch already been delivered");
			} // if (count > 1)

			// now notify the associated bureau of the new file
			changeState(BureauDeliveryBatchState.NOTIFYING);
		} // else if no batch file

		logger.trace("Exit dispatchToBureauArea(..)");
	} // dispatchToBureauArea

	private void notifyForSingleDeliveryPackage(UnitOfWork uow, String record) throws WorkflowException {
		logger.trace("Enter notifyForSingleDeliveryPackage(..)");
		try {
			BureauDeliveryRequest request = getDeliveryRequest();

			if (request == null) {
				throw new WorkflowException("No request associated with this batch.");
			} // if no bureau

			// get the associated bureau and have it notify
			BureauNotifier notifier = request.getNotifier(uow);

			if (notifier == null) {
				throw new WorkflowException("No bureau notifier is available, can't notify bureau.");
			} // if no notifier

			// notify the bureau of the delivery
			notifier.notifyDelivery(record);

			int batchId = new Integer(getBatchId()).intValue();

			// update values outside uow - packages are updated is transiton.
			getDeliveryRequest().setPackagesDelivered(batchId);

			m_dateDelivered = new Timestamp(System.currentTimeMillis());

			// In single-package mode build and delivery happen in one step, so both times are
			// equal.
			m_dateBuilt = m_dateDelivered;

			String notifyMsg = null;

			// A single-package batch always reports one delivered and one successful.
			if (m_packagesInBatch == 1) {
				notifyMsg = new StringBuilder()
						.append("Bureau Delivery Batch Created:\n\tBatch Id = ")
						.append(m_batchId).append("\n")
						.append("\tDate Built = ").append(m_dateBuilt).append("\n")
						.append("\tDate Delivered = ").append(m_dateDelivered)
						.append("\n").append("\tPackages Delivered =").append("1")
						.append(" (Success=").append("1").append(")")
						.toString();
			} else {
				notifyMsg = new StringBuilder()
						.append("Bureau Delivery Batch Created:\n\tBatch Id = ")
						.append(m_batchId).append("\n")
						.append("\tDate Built = ").append(m_dateBuilt).append("\n")
						.append("\tDate Delivered = ").append(m_dateDelivered)
						.append("\n").append("\tPackages Delivered =")
						.append(m_packagesInBatch).append(" (Success=")
						.append(m_packagesInBatch - m_failedPackages).append(")")
						.toString();
			}

			// send the client notification using the request
			if (getDeliveryRequest() == null) {
				String msg = "Failed to send client notification, no bureau delivery request associated with this batch.";
				throw new WorkflowException(msg);
			} // if

			((GenericBureauDeliveryRequest) getDeliveryRequest()).sendClientNotification(uow, notifyMsg, 0);
		} // try
		catch (BureauNotificationFailedException e) {
			logger.error("Attempt to notifying Bureau failed: " + e.toString());
			// Both notifier failures become WorkflowExceptions, and workflowMessage then decides
			// whether to park or abort.
			throw new WorkflowException("Parking the workflow since unable to find the BureauManagerBean");
		} // try/catch
		catch (NoExternalBureauException e) {
			logger.error("Attempt to notifying Bureau failed: " + e.toString());
			throw new WorkflowException("Parking the workflow since unable to find the BureauManagerBean");
		} // try/catch
		catch (Exception e) {
			logger.error("Unexpected error sending notification to bureau: " + e);
			throw new WorkflowException("BureauDeliveryBatch.notifyForSingleDeliveryPackage(): Unexpected error sending notification to bureau: " + e);
		} finally {
			uow.revertObject(getDeliveryRequest());
		}
	} // notifyForSingleDeliveryPackage

	/**
	 * Notifies the associated bureau that the batch file was delivered.
	 * 
	 * @param uow
	 *            - Context for the request.
	 * @throws WorkflowException
	 * @throws FatalBatchBuildException
	 */
	private void notify(UnitOfWork uow) throws WorkflowException, FatalBatchBuildException {
		logger.trace("Enter notify()");
		try {
			BureauDeliveryRequest request = getDeliveryRequest();

			if (request == null) {
				throw new WorkflowException("No request associated with this batch.");
			} // if no bureau

			// get the associated bureau and have it notify
			BureauNotifier notifier = request.getNotifier(uow);

			if (notifier == null) {
				throw new WorkflowException("No bureau notifier is available, can't notify bureau.");
			} // if no notifier

			// get a data object for notification info from this batch
			DeliveryDataObjectBuilder builder = new DeliveryDataObjectBuilder();
			// notify the bureau of the delivery
			notifier.notifyDelivery(builder.getNotifyData(this, uow));

			m_dateDelivered = new Timestamp(System.currentTimeMillis());
			// the batch is complete, but need to send clients notification so
			// transition to notify request
			changeState(BureauDeliveryBatchState.AWAITING_NOTIFY_CONFIRMATION);
		} // try
		catch (DataObjectBuildException e) {
			String msg = "Failed building delivery data: " + e.toString();

			// A data-object failure cannot succeed on retry. It is made fatal, which moves the
			// batch to CANCELLING.
			throw new FatalBatchBuildException(msg);
		} // try/catch
		catch (BureauNotificationFailedException e) {
			logger.error("Attempt to notifying Bureau failed: " + e.toString());
			throw new WorkflowException("Parking the workflow since unable to find the BureauManagerBean");
		} // try/catch
		catch (NoExternalBureauException e) {
			logger.error("Attempt to notifying Bureau failed: " + e.toString());
			throw new WorkflowException("Parking the workflow since unable to find the BureauManagerBean");
		} // try/catch
		catch (Exception e) {
			logger.error(e.toString());
			throw new WorkflowException("BureauDeliveryBatch:General Exception");
		} // try/catch
		finally {
			uow.revertObject(getDeliveryRequest());
		}
	} // notify

	/**
	 * Notifies the PO that packages have been pushed to the bureau
	 * 
	 * @param uow
	 *            - Context for the request.
	 * @throws WorkflowException
	 */
	private void notifyRequest(UnitOfWork uow) throws WorkflowException {
		logger.trace("Enter notifyRequest(..)");
		int platform = 0;
		DeliveryPackage pkg = null;
		StringBuffer criteria = new StringBuffer();
		Iterator iter = getPackages(uow);
		DataStore store = null;
		List<String> trackingIds = new ArrayList<String>();
		boolean criteriaAdded = false;

		while (iter.hasNext()) {
			try {

				pkg = (DeliveryPackage) iter.next();
				platform = pkg.getCardPlatform();
				store = ((GenericBureauDeliveryRequest) getDeliveryRequest()).getBatchCriteria(uow, pkg);
				
				if(pkg.getPackageId() != null) {
					logger.info("Delivery Package ID :" + pkg.getPackageId());
					trackingIds.add(pkg.getPackageId());
				}
				else {
					logger.info("Delivery Package ID : No package id found for DP ");
				}
				

				// Add the batch criteria data (first element only)
				Iterator storeIter = store.getElements();

				// criteriaAdded is never reset, so only the first element of the first package
				// that has any criteria goes into the message.
				while (storeIter != null && storeIter.hasNext() && criteriaAdded == false) {
					DataStoreElement element = (DataStoreElement) storeIter.next();

					criteria.append("\t").append(element.getName());
					criteria.append(" = ");
					criteria.append(element.getValue()).append("\n");
					criteriaAdded = true;
				} // for each criteria element
			} catch (InvalidDeliveryPackageException e) {
				logger.warn("DeliveryPackage has missing criteria: " + e);
			} finally {
				uow.revertObject(getDeliveryRequest());
			}
		} // while
		// store stays null when there are no packages or every package lacked criteria. The batch
		// still completes without sending a client notification.
		if (store == null) {
			logger.error("Bureau Delivery Batch " + m_batchId + " has no DeliveryPackages with criteria, see warnings. Batch "
					+ "will now complete, as all processing has been carried out.");
		} // if no criteria
		else {
			String notifyMsg = new StringBuilder()
					.append("Bureau Delivery Batch Created:\n\tBatch Id = ")
					.append(m_batchId).append("\n")
					.append("\tDate Built = ").append(m_dateBuilt).append("\n")
					.append("\tDate Delivered = ").append(m_dateDelivered)
					.append("\n").append("\tDelivery File = ")
					.append(m_batchFileName).append("\n").append(criteria)
					.append("\tPackages Delivered =").append(m_packagesInBatch)
					.append(" (Success = ")
					.append(m_packagesInBatch - m_failedPackages)
					.append(" , Failed = ").append(m_failedPackages)
					.append(")").toString();

			// send the client notification without the failure information (it
			// makes no sense)
			if (m_failedPackages <= 0) {
				notifyMsg = new StringBuilder()
						.append("Bureau Delivery Batch Created:\n\tBatch Id = ")
						.append(m_batchId).append("\n")
						.append("\tDate Built = ").append(m_dateBuilt).append("\n")
						.append("\tDate Delivered = ").append(m_dateDelivered)
						.append("\n").append("\tDelivery File = ")
						.append(m_batchFileName).append("\n").append(criteria)
						.append("\tPackages Delivered = ").append(m_packagesInBatch)
						.toString();
			} // if no failed packages

			// send the client notification using the request
			if (getDeliveryRequest() == null) {
				String msg = "Failed to send client notification, no bureau delivery request associated with this batch.";

				logger.error(msg);
				throw new WorkflowException(msg);
			} else {
				((GenericBureauDeliveryRequest) getDeliveryRequest()).sendClientNotification(uow,
						notifyMsg, 0);
				uow.revertObject(getDeliveryRequest());
				
				logger.debug("********* Send an alert message as a new card has been created in Affina **********");
				//send Alert message
				for (String trkId :  trackingIds) {
					logger.debug("send card setup alert message for tracking id:"+trkId);
					sendEspCardSetupAlertMessage(trkId);
				}
			}
		} // if packages

		// batch is finished
		changeState(BureauDeliveryBatchState.COMPLETE);
		logger.trace("Exit notifyRequest(..)");
	} // notifyRequest

	/**
	 * Cancel all packages which are locked againt this batch. Used when a
	 * request is deleted.
	 */
	private void cancelPackagesFromBatch(UnitOfWork uow) throws WorkflowException {
		Iterator iter = getPackages(uow);
		DeliveryPackage roPkg = null;
		DeliveryPackage pkg = null;
		int count = 0;

		// Cancels at most m_recProcessSize packages per step. The batch stays in CANCELLING until
		// the iterator is exhausted.
		while (iter.hasNext() && count < m_recProcessSize) {
			roPkg = (DeliveryPackage) iter.next();

			// register and refresh in this uow
			pkg = (DeliveryPackage) uow.registerExistingObject(roPkg);
			pkg = (DeliveryPackage) uow.refreshObject(pkg);

			if (pkg == null) {
				throw new WorkflowException("Unable to aquire DP from DB for update (Cancel DP), is NULL");
			} // if package null
			// remove from batch and revert DP to pending sate
			String pkgScope = (pkg.getScope() != null) ? pkg.getScope().getName() : null;
			logger.trace("Cancel Package from Batch: <" + pkgScope + ">" + pkg.getPackageId() + " - packages remaining "
					+ m_packagesInBatch + ", in batch " + getBatchId());

			// Returning the package to pending and clearing its batch id lets it be allocated to
			// another batch.
			pkg.revertToPendingState();
			pkg.setBatchId(null);
			// adjust count
			m_packagesInBatch--;
			count++;
			pkg = null;
			roPkg = null;
		} // while

		// finish the batch if all packages cancelled
		if (!iter.hasNext()) {
			m_packagesBuilt = 0;
			changeState(BureauDeliveryBatchState.CANCELLED);
		} // if no more left
	} // cancelPackagesFromBatch

	/**
	 * Fail the delivering packages in this batch. Used when all packages for a
	 * batch fail.
	 */
	private void failPackagesInBatch(UnitOfWork uow) throws WorkflowException {
		// Only DELIVERING (state 1) packages are aborted here. Packages in other states are left
		// as they are.
		Iterator iter = getPackages(uow, 1);
		DeliveryPackage roPkg = null;
		DeliveryPackage pkg = null;
		int count = 0;

		while (iter.hasNext() && count < m_recProcessSize) {
			roPkg = (DeliveryPackage) iter.next();

			// register and refresh package in this uow
			pkg = (DeliveryPackage) uow.registerExistingObject(roPkg);
			pkg = (DeliveryPackage) uow.refreshObject(pkg);

			// issue
			if (pkg == null) {
				String msg = "Unable to aquire DP from DB for update (Fail DP): is NULL";
				logger.error(msg);
				throw new WorkflowException(msg);
			} // package is null

			String pkgScope = (pkg.getScope() != null) ? pkg.getScope().getName() : null;
			logger.trace("Fail Package in Batch: <" + pkgScope + ">" + pkg.getPackageId() + " - packages failed "
					+ m_failedPackages + ", in batch " + getBatchId());

			// abort the package with the batch failure reason
			String reason = "Build Error found in all packages from this batch";

			// The abort uses one shared reason, since the failure belongs to the whole batch.
			pkg.abort(uow, reason);

			// adjust count
			m_failedPackages++;
			m_packagesBuilt--;

			count++;
		} // while

		// if no more left
		if (!iter.hasNext()) {
			changeState(BureauDeliveryBatchState.CANCELLED);
		} // if no more left
	} // failPackagesInBatch

	private void abortPackagesInBatch(UnitOfWork uow) throws WorkflowException {
		Iterator iter = getPackages(uow);
		DeliveryPackage roPkg = null;
		DeliveryPackage pkg = null;
		int count = 0;

		while (iter.hasNext() && count < m_recProcessSize) {
			roPkg = (DeliveryPackage) iter.next();

			// register and refresh package in this uow
			pkg = (DeliveryPackage) uow.registerExistingObject(roPkg);
			pkg = (DeliveryPackage) uow.refreshObject(pkg);

			// issue
			if (pkg == null) {
				throw new WorkflowException("Unable to acquire DP from DB for update (DP is NULL");
			} // package is null

			// transition package to cancelled state. The reason is assumed to
			// come through via the abort() method
			pkg.setToCancelled();

			// adjust count
			m_failedPackages++;
			m_packagesBuilt--;

			count++;
		} // while

		// if no more left
		if (!iter.hasNext()) {
			changeState(BureauDeliveryBatchState.CANCELLED);
		} // if no more left
	} // abortPackagesInBatch

	/**
	 * Simple method removes a package from this batch, and alarms the error.
	 * Should be used only when there is an invalid state encountered, and the
	 * package should be handled later on. This does NOT alter the state of the
	 * package.
	 * 
	 * @param uow
	 *            - Context used for the operation
	 * @param pkg
	 *            - The package to be removed
	 * @param msg
	 *            - Error message explaining the reason the package is being
	 *            removed
	 */
	private void removePackageFromBatch(UnitOfWork uow, DeliveryPackage pkg, String msg) {
		// The change is made on the registered clone, so it is committed with this unit of work.
		// The package's state is deliberately left unchanged.
		DeliveryPackage wkPkg = (DeliveryPackage) uow.registerExistingObject(pkg);

		wkPkg = (DeliveryPackage) uow.refreshObject(wkPkg);
		wkPkg.setBatchId(null);

		Message.alarm("Package [" + pkg.toString() + "] removed from batch (oid: " + m_primaryKey.toString() + " ), reason: " + msg);

		// adjust count
		m_packagesInBatch--;
	} // removePackageFromBatch

	private void handleVisitFailException(DeliveryPackage pkg, UnitOfWork uow, VisitFailedException e) {
		String msg = "BDB:Invalid Package=" + pkg.getPackageId() + ", (Details=" + e.getMessage() + ")";

		logger.error(msg, e);

		// if package is still being processed then fail the package
		if ((pkg.getState() == 0) || (pkg.getState() == 1)
				|| (pkg.getState() == 2)) {
			pkg.abort(uow, msg);

			m_failedPackages++;
		} // if failed early
	}

	/**
	 * Return a string representation of the object.
	 * 
	 * @return java.lang.String
	 */
	public String toString() {
		try {
			return ("BureauDeliveryBatch: state=" + BureauDeliveryBatchState.getDescription(m_state)
					+ ",batchId=" + getBatchId() + ",forRequestOID="
					+ (getDeliveryRequest() != null ? getDeliveryRequest().getOID().toString() : null)
					+ ",builtPackages=" + numberOfPackagesInBatch()
					+ ",dateBuilt=" + m_dateBuilt + ",dateDelivered="
					+ m_dateDelivered + ",batchFileName=" + m_batchFileName);
		} finally {
			// Discards the request's in-memory changes even when only logging, so calling toString
			// never leaves the request held in the unit of work.
			WorkflowServices.getUnitOfWork().revertObject(getDeliveryRequest());
		}
	} // toString

	/**
	 * Process any messages sent to the workflow, including the workflow
	 * invocation. Note; that is where actual workflows are started.
	 * 
	 * @param workflow
	 *            - WorkflowUnit reference for this workflow.
	 * @return com.evvalio.sds.DistributedWorkflow.WorkflowReturn
	 */
	public WorkflowReturn workflowMessage(WorkflowData workflow) {
		// Every outcome of a step is decided here. COMPLETE and POPULATING report completed,
		// CANCELLED reports failed, and a forked result from sub-contracting is passed through.
		// Exceptions lead to a retry, a park, or a full abort, depending on the exception text and
		// the ParkWorkflow system property.
		WorkflowReturn wr = null;

		// isComplete moved in moveToNext, since database calls are blocked
		// while in the workflow process method, an exception is thrown by the
		// platform when this is the case
		try {
			wr = moveToNextState(workflow);
		} catch (OptimisticLockException ole) {

			logger.trace("BureauDeliveryBatch[" + getBatchId() + "]:Inside OptimisticLockException with state -->" + getState());

			try {
				if (getDeliveryRequest().getBureau().getMessageDeliveryMode()) {
					// These range checks depend on the numeric order of the
					// BureauDeliveryBatchState constants. In message-delivery mode every state
					// numbered from BUILDING to COMPLETE is taken as already notified. Renumbering
					// states or adding new ones changes which lock clashes are swallowed.
					if (getState() >= BureauDeliveryBatchState.BUILDING && getState() <= BureauDeliveryBatchState.COMPLETE) {
						// We dont do any thing since we have already notified
						// through couple of notifications
						return WorkflowReturn.createSucceeded();
					}
				}
				// From NOTIFYING through AWAITING_NOTIFY_CONFIRMATION the bureau has already been
				// told, so a lock clash counts as success and the notification is not sent twice.
				// In all other states the step is retried.
				if (getState() >= BureauDeliveryBatchState.NOTIFYING && getState() <= BureauDeliveryBatchState.AWAITING_NOTIFY_CONFIRMATION) {

					// We dont do any thing since we have already notified
					// through couple of notifications
					return WorkflowReturn.createSucceeded();
					// handle the exception will happen,when update
					// Transaction or workFlowStub update is happening at same
					// time.
				}

				return WorkflowReturn.createRetrying(0, "OptimisticLockException caught", ole);
			} finally {
				WorkflowServices.getUnitOfWork().revertObject(getDeliveryRequest());
			}
		} catch (WorkflowException we) {
			logger.warn("BureauDeliveryBatch[" + getBatchId() + "]:Inside WorkflowException with state -->" + getState(), we);

			if (getDeliveryRequest().getBureau().getMessageDeliveryMode()) {

				if (getState() >= BureauDeliveryBatchState.BUILDING && getState() <= BureauDeliveryBatchState.COMPLETE) {

					// We dont do any thing since we have already notified
					// through couple of notifications
					return WorkflowReturn.createSucceeded();

				}

			} // End of Message delivery mode

			// Matches the text thrown by dispatchToBureauArea. A repeated delivery ends the
			// workflow as succeeded instead of being retried, parked or failed.
			if (we.getMessage().indexOf("Batch already been delivered") > -1) {
				return WorkflowReturn.createSucceeded();
			}

			if (getState() >= BureauDeliveryBatchState.NOTIFYING && getState() <= BureauDeliveryBatchState.AWAITING_NOTIFY_CONFIRMATION) {

				// We dont do any thing since we have already notified through
				// couple of notifications
				return WorkflowReturn.createSucceeded();

				// handle the exception will happen,when update Transaction or
				// workFlowStub update is happening at same time.
			} // Modification code is completed

			// On loss of the database connection, ParkWorkflow "false" cancels and aborts every
			// package and fails the workflow. Any other value parks it so it can be resumed later.
			if (we.toString().indexOf("not connected to ORACLE") > -1) {
				if (System.getProperty("ParkWorkflow").trim()
						.equalsIgnoreCase("false")) {
					UnitOfWork uow = WorkflowServices.getUnitOfWork();
					Iterator it = this.getPackages(uow);
					DeliveryPackage dp = null;
					while (it.hasNext()) {
						dp = (DeliveryPackage) it.next();
						Message.trace("BureauDeliveryBatch:Aborting package with package id : "
								+ dp.getPackageId());
						dp.setToCancelled();
						dp.abort(uow, " encountered problem during Database communication.");
						try {
							// After the first package is cancelled, the batch switches to
							// ABORTDPS. moveToNextState then runs abortPackagesInBatch, which
							// cancels up to m_recProcessSize further packages in the same pass.
							changeState(BureauDeliveryBatchState.ABORTDPS);
							this.moveToNextState(workflow);
						} catch (Exception e) {
							return WorkflowReturn
							.createFailed(
									"due to Database communication problem", e);
						}
					}
					return WorkflowReturn.createFailed(
							"due to Database communication problem", we);
				} 
				return WorkflowReturn.createParked(we.getMessage());
			}

			// Messages naming these database or deserialisation errors are taken as transient and
			// retried at once, before the park-or-fail decision below.
			if (we.getMessage().indexOf("SQLException") > -1
					|| we.getMessage().indexOf("DatabaseException") > -1
					|| we.getMessage().indexOf("DescriptorException") > -1
					|| we.getMessage().indexOf("Could not deserialize object from byte array") > -1
					|| we.getMessage().indexOf("EOFException") > -1) {

				return WorkflowReturn.createRetrying(0, "Workflow exception caught", we);

			} // end of if for database error message check
			
			// Any other WorkflowException: ParkWorkflow "false" aborts every package with the
			// exception message and fails the workflow; any other value parks it.
			if (System.getProperty("ParkWorkflow").trim()
					.equalsIgnoreCase("false")) {
				UnitOfWork uow = WorkflowServices.getUnitOfWork();
				Iterator it = this.getPackages(uow);
				DeliveryPackage dp = null;
				while (it.hasNext()) {
					dp = (DeliveryPackage) it.next();
					logger.trace("BureauDeliveryBatch:Aborting package with package id : "
							+ dp.getPackageId());
					dp.setToCancelled();
					dp.abort(uow, we.getMessage());
					try {
						changeState(BureauDeliveryBatchState.ABORTDPS);
						this.moveToNextState(workflow);
					} catch (Exception e) {
						return WorkflowReturn.createFailed(we.getMessage(), e);
					}
				}
				return WorkflowReturn.createFailed(we.getMessage(), we);
			} 
			return WorkflowReturn.createParked(we.toString());
		} // WorkflowException catch
		catch (ClassCastException we) {
			// Applies the same already-notified checks as the handlers above; in all other states
			// a ClassCastException is retried.
			logger.trace("BureauDeliveryBatch[" + getBatchId() + "]:Inside ClassCastException with state -->" + getState());

			if (getDeliveryRequest().getBureau().getMessageDeliveryMode()) {

				if (getState() >= BureauDeliveryBatchState.BUILDING && getState() <= BureauDeliveryBatchState.COMPLETE) {

					// We dont do any thing since we have already notified
					// through couple of notifications
					return WorkflowReturn.createSucceeded();

				}

			} // End of Message delivery mode

			if (getState() >= BureauDeliveryBatchState.NOTIFYING && getState() <= BureauDeliveryBatchState.AWAITING_NOTIFY_CONFIRMATION) {

				// We dont do any thing since we have already notified through
				// couple of notifications
				return WorkflowReturn.createSucceeded();

				// handle the exception will happen,when update Transaction or
				// workFlowStub update is happening at same time.
			} // Modification code is completed

			// class cast exception is retried
			return WorkflowReturn.createRetrying(0, "ClassCastException caught", we);
		} // ClassCast catch
		catch (Exception we) {

			we.printStackTrace(System.out);
			logger.trace("BureauDeliveryBatch[" + getBatchId() + "]:Inside Exception with state -->" + getState());

			if (we.toString().indexOf("not connected to ORACLE") > -1) {
				if (System.getProperty("ParkWorkflow").trim()
						.equalsIgnoreCase("false")) {
					UnitOfWork uow = WorkflowServices.getUnitOfWork();
					Iterator it = this.getPackages(uow);
					DeliveryPackage dp = null;
					while (it.hasNext()) {
						dp = (DeliveryPackage) it.next();
						logger.trace("BureauDeliveryBatch:Aborting package with package id : "
								+ dp.getPackageId());
						dp.setToCancelled();
						dp.abort(uow, " encountered problem during Database communication.");
						try {
							changeState(BureauDeliveryBatchState.ABORTDPS);
							this.moveToNextState(workflow);
						} catch (Exception e) {
							return WorkflowReturn
							.createFailed(
							"due to Database communication problem", e);
						}
					}
					return WorkflowReturn.createFailed(
					"due to Database communication problem", we);
				} 
				return WorkflowReturn.createParked(we.getMessage());
			}

			// getMessage may be null. In that case the database-text check is skipped and toString
			// becomes the abort or park reason.
			String exceptionMessage = we.getMessage();

			if (null != exceptionMessage) {

				if (exceptionMessage.indexOf("SQLException") > -1
						|| exceptionMessage.indexOf("DatabaseException") > -1
						|| exceptionMessage.indexOf("DescriptorException") > -1
						|| exceptionMessage.indexOf("Could not deserialize object from byte array") > -1
						|| exceptionMessage.indexOf("EOFException") > -1) {
					return WorkflowReturn.createRetrying(0, "Workflow exception caught", we);
				}
			} else {
				exceptionMessage = we.toString();
			}

			if (System.getProperty("ParkWorkflow").trim()
					.equalsIgnoreCase("false")) {
				UnitOfWork uow = WorkflowServices.getUnitOfWork();
				Iterator it = this.getPackages(uow);
				DeliveryPackage dp = null;
				while (it.hasNext()) {
					dp = (DeliveryPackage) it.next();
					logger.trace("BureauDeliveryBatch:Aborting package with package id : "
							+ dp.getPackageId());
					dp.setToCancelled();
					dp.abort(uow, exceptionMessage);
					try {
						changeState(BureauDeliveryBatchState.ABORTDPS);
						this.moveToNextState(workflow);
					} catch (Exception e) {
						return WorkflowReturn.createFailed(exceptionMessage, e);
					}
				}
				return WorkflowReturn.createFailed(exceptionMessage, we);
			} 
			return WorkflowReturn.createParked(exceptionMessage);
		} // Exception catch

		// if workflow completed or still populating then we are finished
		if ((m_state == BureauDeliveryBatchState.COMPLETE) || (m_state == BureauDeliveryBatchState.POPULATING)) {
			return (WorkflowReturn.createCompleted());
		} else if (m_state == BureauDeliveryBatchState.CANCELLED) {
			return (WorkflowReturn.createFailed());
		}

		// default return value
		if (wr != null) {
			// Carries the fully-forked result from sub-contracted transitioning, so the engine
			// waits for the children to join.
			return (wr);
		}

		return (WorkflowReturn.createSucceeded());
	} // workflowMessage

	/**
	 * Process an externally passed event.
	 * 
	 * @param workflow
	 *            - Parent workflow.
	 * @param eventNumber
	 *            - Number of the event to process.
	 * @param data
	 *            - Data associated with the event.
	 * @return com.evvalio.sds.DistributedWorkflow.WorkflowReturn
	 */
	public WorkflowReturn workflowEvent(WorkflowData workflow, int eventNumber, Serializable data) {
		return (WorkflowReturn.createSucceeded());
	} // workflowEvent

	/**
	 * Response to the timeout of an awaited event.
	 * 
	 * @param workflow
	 *            - Parent workflow.
	 * @return com.evvalio.sds.DistributedWorkflow.WorkflowReturn
	 */
	public WorkflowReturn workflowTimedOut(WorkflowData workflow) {
		return (WorkflowReturn.createFailed());
	} // workflowTimedOut

	public WorkflowReturn workflowJoin(WorkflowData workflow, boolean succeeded, WorkflowData readOnlyChildData) {
		WorkflowStub stub = (WorkflowStub) workflow;
		if (!succeeded) {
			// Each child reports one package; a child that did not succeed counts as a failed
			// package.
			m_failedPackages++;
		} else {
			m_packagesBuilt++;
		}
		
		// if have children set to leave rather than check for complete
		if (stub.allChildrenJoined()) {
			return (WorkflowReturn.createSucceeded());
		} // if all children joined
		
		// The parent keeps waiting until every forked child has joined.
		return (WorkflowReturn.createNull("Not yet fully joined"));

	} // workflowJoin

	public WorkflowReturn workflowFullyJoined(WorkflowData workflow) {
		// now fully built transition to build batch state
		changeState(BureauDeliveryBatchState.BUILDING);

		return (WorkflowReturn.createSucceeded());
	} // workflowFullyJoined

	public void setWorkflowStubOID(BigDecimal stubOID) {
	} // setWorkflowStubOID

	public String getProfilingContext(WorkflowData workflow) {
		// for now just add state to description
		return ("BurDevBat " + BureauDeliveryBatchState.getDescription(m_state));
	} // getProfilingContext

	public String getLoggingContext(WorkflowData workflow) {
		// return a logging context based on batch and waiting on
		return ("BurDevBat[" + getPrimaryKey().toString()
				+ ((m_batchFileName != null) ? ":" + m_batchFileName : "")
				+ "]");
	} // getLoggingContext

	public Boolean shouldLockWorkflow() {
		// only default needed, sub workflows should lock all
		return (null);
	} // shouldLockWorkflow
	
	public String getTrackingId() {
		try {
			return getDeliveryRequest().getTrackingId();
		} finally {
			// do not hold the master delivery request object in the uow when
			// exiting this method
			WorkflowServices.getUnitOfWork().revertObject(
					getDeliveryRequest());
		}
	}

	// Sends the card setup alert for the tracking id when alerts are enabled
	private void sendEspCardSetupAlertMessage(String trkId) {
		logger.trace(" -> Enter sendEspCardSetupAlertMessage()");
		String checkAlertMsgProperty = System.getProperty(SEND_CARD_SETUP_ALERT_MSG_CHECK);
		// Alerts are sent only when the system property is "TRUE", ignoring case. An absent
		// property disables them.
		if("TRUE".equalsIgnoreCase(checkAlertMsgProperty)) {
			logger.debug("sendEspCardSetupAlertMessage()");

			try{
				AffinaEspAlertMsgService espService = (AffinaEspAlertMsgServiceImpl)AppConfig.getBean("cardSetup");
				espService.sendCardSetupAlertMessage(trkId);
			}catch(Exception e){
				logger.error( " sending Cardsetup Alert message failed :"+e.getMessage());
			}
			logger.debug("-> CardSetup Alert message is sent");
		}
	}
	

	
} // BureauDeliveryBatch
