package com.evvalio.sds.bureaudestination;

import com.evvalio.affinainterface.sds.BureauReturnMessage;
import com.evvalio.affinainterface.sds.BureauType;
import com.evvalio.affinainterface.sds.NVPType;
import com.evvalio.affinainterface.sds.RejectionType;
import com.evvalio.affinainterface.sds.TrackingReferenceType;
import com.evvalio.sds.bureaudelivery.ReturnDataValidator;
import com.evvalio.sds.bureaudelivery.ReturnDataValidatorFactory;
import com.evvalio.sds.bureaudelivery.exception.ReturnDataValidatorException;
import com.evvalio.sds.bureaudestination.exception.BatchHelperFactoryException;
import com.evvalio.sds.bureaudestination.exception.BatchRetrieverDispatcherFactoryException;
import com.evvalio.sds.bureaudestination.exception.BureauNotificationFailedException;
import com.evvalio.sds.bureaudestination.exception.BureauNotifierFactoryException;
import com.evvalio.sds.bureaudestination.exception.InvalidBatchReturnException;
import com.evvalio.sds.bureaudestination.exception.InvalidBureauIdException;
import com.evvalio.sds.bureaudestination.exception.MultipleBureauIdException;
import com.evvalio.sds.bureaudestination.exception.NoExternalBureauException;
import com.evvalio.sds.bureaudestination.exception.ReturnProcessingFailedException;
import com.evvalio.sds.cardoperation.AddOperation;
import com.evvalio.sds.cardoperation.OperationResult;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.DeliveryPackageLocator;
import com.evvalio.sds.deliverypackage.DeliveryPackageResult;
import com.evvalio.sds.deliverypackage.exception.DuplicateDeliveryPackageException;
import com.evvalio.sds.deliverypackage.exception.InvalidArgumentException;
import com.evvalio.sds.exception.InvalidStateException;
import com.evvalio.sds.translator.utils.ByteArrayUtilities;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.datastorage.EncodingDataStoreElement;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowData;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowReturn;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowServices;
import com.evvalio.standardinfrastructure.multiissuer.Scope;
import com.evvalio.standardinfrastructure.multiissuer.ScopeNotFoundException;
import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.standardinfrastructure.utilities.encryption.exception.EncryptionException;
import com.evvalio.standardinfrastructure.workflow.Workflow;
import com.evvalio.standardinfrastructure.workflow.WorkflowException;
import com.evvalio.standardinfrastructure.workflow.WorkflowWithSubTxns;
import com.evvalio.stdsds.jmsimpl.bureaudelivery.MessageBuilder;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Workflow that processes a return from a bureau, either as a return file
 * or as a return message.
 */
public class GenericBureauReturnRequest implements BureauReturnRequest, BatchReturnCounter, BureauErrorConstants{

  private static Logger log = Logger.getLogger(GenericBureauReturnRequest.class);
  
  /** OID for this Action - retrieved from the db.*/
  private BigDecimal  m_primaryKey;

  /** Name of file returned by bureau */
  private String m_bureauFileName = null;
  
  /** Local file, where the file is brought to process */
  private String m_affinaFileName = null;
  
  /** byte array containing the bureau return message */
  private byte[] m_bureauMessage;
  
  /** Processing state of this return. */
  private int    m_state           = 0;
  
  /** Date request was created.  */
  private Timestamp  m_requestTime    = null;
  
  /** Number of records processed for this return. */
  private int    m_recordsProcessed = 0;
  
  /** Number of records failed for this return. */
  private int m_recordsFailed = 0;
  
  /** Bureau these actions refer to. */
  private BureauDestination m_bureau = null;
  
  /** Destination type used to intantiate interpreter.  */
  private String m_destinationType = null;
  
  /** BureauNotifier object used to send notifications to the bureau contacts. */
  private BureauNotifier m_bureauNotifier;
  
  /** The parent workflow that created this request.*/
  private Workflow m_parentWorkflow;
  
  /** object that will do the work of interpreting batch files from the bureau. */
  private BatchReturnInterpreter m_returnInterpreter = null;
  
  /** The validator used to validate the consistency of data in Bureau File. */
  private ReturnDataValidator m_returnDataValidator = null;
  
  /** 
   * BureauReturnRequestDetail for the record currently being processed, keyed by the
   * tracking reference id of the return message.
   */
  private BureauReturnRequestDetail bureauReturnRequestDetail= null;
  

  // -----< state management >------------------------------------------------

  /**
   * Create a new BureauRequestReturn.
   * 
   * @param destType  destination type used to create interpreter for file processing
   * @param returnFileName Name of the file the bureau returned  
   * @param uow
   * @return  new instance of the BureauRequestReturn
   */
  public static GenericBureauReturnRequest create(
      String destType,String returnFileName, UnitOfWork uow) {
    log.trace("GenericBureauReturnRequest.create(): destinationType=" + destType+ ", returnFileName=" + returnFileName);
    GenericBureauReturnRequest request = new GenericBureauReturnRequest(destType, returnFileName);
    request = (GenericBureauReturnRequest) uow.registerNewObject(request);
    return request;
  }

  /**
   * Create a new BureauRequestReturn along with the return message from
   * the bureau.
   *  
   * @param destType destination type used to create interpreter for file processing
   * @param returnFileName Name of the file received from the bureau.
   * @param message bureau's return message. 
   * @param uow
   * @return  new instance of the BureauRequestReturn
   */
  public static GenericBureauReturnRequest create(
      String destType,String returnFileName, byte[] message, UnitOfWork uow) {
    log.trace("GenericBureauReturnRequest.create(): destinationType=" + destType+ ", returnFileName=" + returnFileName);
    GenericBureauReturnRequest request = new GenericBureauReturnRequest(destType, returnFileName, message);
    request = (GenericBureauReturnRequest) uow.registerNewObject(request);
    return request;
  }
  
  /**
   * No-argument constructor so that the persistence layer can materialise an object
   * instance. 
   */
  public GenericBureauReturnRequest() {
  }
  
  /**
   * Constructor used by create factory method.
   * @param destType destination type used to create interpreter for file processing
   * @param fileName name the bureau returned
   */
  public GenericBureauReturnRequest(String destType,String fileName) {
    m_bureauFileName = fileName;
    m_destinationType = destType;
    m_requestTime = new Timestamp(System.currentTimeMillis());
  }
  
  /**
   * Constructor used by create factory method.
   * @param destType destination type used to create interpreter for file processing
   * @param fileName name the bureau returned
   * @param message  bureau return message.
   */
  public GenericBureauReturnRequest(String destType,String fileName, byte[] message) {
    m_bureauFileName = fileName;
    m_destinationType = destType;
    m_bureauMessage = message;
    m_requestTime = new Timestamp(System.currentTimeMillis());
  }
  
  
  
  public String getBureauReturnMessage(){
	  return new String(m_bureauMessage);
  }
  
  // -----< common error/logging helpers >------------------------------------
  
	/**
	 * Raises Message.alarm() with the given message.
	 * @param msg message string.
	 */
	private void logAndAlarm(String msg) {
		Message.alarm(msg);
	}

 private void createBureauNotifier() throws ReturnProcessingFailedException{

    if (m_bureauNotifier == null){
      try {
        // create notifier for specific destination type
        m_bureauNotifier = BureauNotifierFactory.getInstance().
        createBureauNotifier(m_destinationType);
      } catch (BureauNotifierFactoryException e) {
        // can't create error-notifier, log and fail processing.
        String errMsg = "Unable to create BureauNotifier. Bureau cannot " +
        "be notified of errors in return file: " + e.getMessage();
        log.warn(errMsg);
        throw new ReturnProcessingFailedException(errMsg);
      } 
    }
  }

  /**
   * Create the interpreter object that will read and process the batch 
   * return from the bureau.
   * @throws InvalidBatchReturnException when invalid bureau files processed 
   * (see message for recoverable error flag)
   */
  private void createInterpreter() throws InvalidBatchReturnException, 
    ReturnProcessingFailedException {

    createBureauNotifier();
    
    // second section, lets get the batch file for processing 
    BatchReturnRetriever retriever = null;
    try{
      retriever = BatchRetrieverDispatcherFactory.getInstance()
              .getBatchReturnRetriever(m_affinaFileName);
    } catch (BatchRetrieverDispatcherFactoryException e) {
      throw new ReturnProcessingFailedException("Unable to create BatchReturnRetriever : " + e.getMessage());
    }

    // third section, now create the interpreter & use it.
    try{
      m_returnInterpreter = BatchHelperFactory.getInstance().
          createInterpreter(m_destinationType,retriever,m_bureauNotifier, m_bureauFileName);
    } catch (BatchHelperFactoryException e) {
      // interpreter cannot be constructed.
      log.warn("Failed to create BatchReturnInterpretor from factory", e);
      throw new ReturnProcessingFailedException("Failed to create BatchReturnInterpretor from factory: " + e);
    }
  }
  

  private void preParseBureauResults(UnitOfWork uow)
  throws InvalidBatchReturnException, ReturnProcessingFailedException,
  EncryptionException{
    log.trace("GenericBureauReturnRequest.preParseBureauResults()");

    //Below method takes care of instantiating the correct Interpreter class
    createInterpreter();
    
    m_returnInterpreter.preParse(uow);
    m_bureau = m_returnInterpreter.getBureauDestination();
  }

  private void preParseBureauResults(UnitOfWork uow, BureauReturnRequest bureauReturnRequest)
  throws InvalidBatchReturnException, ReturnProcessingFailedException,
  EncryptionException{
    log.trace("GenericBureauReturnRequest.preParseBureauResults()");

    //Below method takes care of instantiating the correct Interpreter class
    createInterpreter();
    
    m_returnInterpreter.preParse(uow, bureauReturnRequest);
    m_bureau = m_returnInterpreter.getBureauDestination();
  }

  /**
   * Calls correct read method of interpreter object.
   * @param uow unit of work used during(also encode if encryption used).
   * @throws InvalidBatchReturnException occurs when the return file 
   * from the bureau is corrupt in anyway.
   */
  private void prepareBureauResults(UnitOfWork uow)
  throws InvalidBatchReturnException, ReturnProcessingFailedException{
    log.trace("GenericBureauReturnRequest.prepareBureauResults()");

    //Below method takes care of instantiating the correct Interpreter class
    createInterpreter(); 
    m_returnInterpreter.prepareReturn(uow);
  }
  
  /**
   * Processes the bureau return message held by this request.
   * 
   * @param uow Unit Of Work
   * @throws InvalidBatchReturnException occurs when the return message 
   * from the bureau is corrupt in anyway.
   */
  private void processBureauMessageResults(UnitOfWork uow)
  throws InvalidBatchReturnException, ReturnProcessingFailedException{
    processMessageReturn(uow, this);
  }

    /**
     * Process: calls interpreter to interpret the return from the bureau.
     * @param uow Unit of work that the related objects will be processed at.
     * @return returns true while more records need to be processed, returns 
     * false to indicate this stage is complete. If true is returned then the
     * workflow stays in same state.
     * @throws InvalidBatchReturnException when it cannot be parsed.  
     */
    private boolean processBureauResults(UnitOfWork uow)
    throws InvalidBatchReturnException, 
    ReturnProcessingFailedException, EncryptionException {
  
      // assume we return true;
      boolean continueProcessing = true;
      
      // do the actual process of the return 
      m_returnInterpreter.processReturn(uow,this);

      // Still work to perform ?
      if (m_returnInterpreter.processingComplete()){
        m_state = BureauReturnRequestState.TIDY_PRE_COMPLETE;
        continueProcessing = false;
      }
      
      return continueProcessing;
  }
  
  
  private void removeBatchReturnFile(){
    
    log.trace("GenericBureauReturnRequest.removeBatchReturnFile()");
    
    // it can be disabled !!
    if (Boolean.getBoolean("sds.bureaureturn.removefile")){
  
      try{
      	// need the return retriever so we can delete the file.
      	log.debug(" in clean up");
        BatchReturnRetriever retriever = BatchRetrieverDispatcherFactory.getInstance().
        getBatchReturnRetriever(m_affinaFileName);
        retriever.deleteBatchReturn();
        
      } catch (Exception e) {
        // ignore and continue as this is last thing we were trying to do
        logAndAlarm("Unable to remove bureau return file: " + e);
      } 
    } else {
      // clean-up not enabled, leave the file in place.
      log.trace("Clean-up DISABLED: not removing bureau return file from FTP site.");
    }
  }
  
	/**
	 * Returns the primary key for this object.
	 * 
	 * @return primary key for instance.
	 */
  public BigDecimal getOID() {
    return m_primaryKey;
  }
  
  /** 
   * Returns the bureau destination details.
   */
  public BureauDestination getBureau(){
    return m_bureau;
  }
  
  public int getCount(){
    return  m_recordsProcessed;
  }

	/**
	 * Called by Batch Retriever when a record or position is found.
	 * 
	 * @param position in file
	 */
  public void storePosition(int position){
    m_recordsProcessed = position;
  }

	/**
	 * Called by Batch Retriever when one more record has been processed.
	 */
  public void incrementAndStore(){
    m_recordsProcessed++;
  }

  public int getState() {
    return m_state;
  }
  
  /**
   * does not yet make sense to store events on bureau return processing
   */
  public boolean awaitingEvent() {
    return false;
  }
  
  // encapsulates the event processing for the current state

  public void moveToNextState() throws WorkflowException {

    log.trace("GenericBureauReturnRequest.moveToNextState(): " + this);
    UnitOfWork uow = WorkflowServices.getUnitOfWork();
        
    try {
      switch (m_state) {
        case BureauReturnRequestState.PENDING:
          m_state = BureauReturnRequestState.PREPARING;
          break;
          
        case BureauReturnRequestState.PREPARING: 
          if(m_bureauMessage != null){
            // if we already have the bureau message, directly move to processing!!
        	  m_affinaFileName = m_bureauFileName;
        	  log.debug(" PREPARING STATE :bureauMessage is not null - m_affinaFileName :"+m_affinaFileName);
        	  m_state = BureauReturnRequestState.PROCESSING;
          }else{
        	  log.debug(" PREPARING STATE :bureauMessage is null ");
        	  copyFileFromExternalToInternalArea(uow);
        	  prepareBureauResults(uow);
        	  m_state = BureauReturnRequestState.VALIDATING;
          }
          break;
          
        case BureauReturnRequestState.VALIDATING:
          // TODO: uow: if parse fails, uow needs cancelling and worfklow 
          // event raised. ramifications of doing this ? (not hitting db, yes I think so)            
          preParseBureauResults(uow, this);
          m_state = BureauReturnRequestState.PROCESSING;
          break;

        case BureauReturnRequestState.PROCESSING:
          if(m_bureauMessage != null){
        	  log.debug("PROCESSING STATE :stage1 - bureaumessage is not null");
        	  createBureauNotifier();
        	  log.debug("PROCESSING STATE :stage2");
        	  processBureauMessageResults(uow);
        	  log.debug(" PROCESSING STATE :stage3");
        	  m_recordsProcessed =1;
        	  // message has been processed, clear it
        	  m_bureauMessage = null;
        	  m_state = BureauReturnRequestState.TIDY_PRE_COMPLETE;
          }else{
        	  log.debug("PROCESSING STATE : stage1 - bureaumsf is null");
        	  createInterpreter();
        	  log.debug("PROCESSING STATE :stage2");
        	  processBureauResults(uow);
        	  log.debug(" PROCESSING STATE :stage3");
          }
          break;
          
        case BureauReturnRequestState.CANCELLING:
        case BureauReturnRequestState.CANCELLED:
        case BureauReturnRequestState.COMPLETE:
         break;
          
        case BureauReturnRequestState.TIDY_PRE_COMPLETE:
          // processing finished, clean up and complete.
          removeBatchReturnFile();
          m_state = BureauReturnRequestState.COMPLETE;
          break;
          
        case BureauReturnRequestState.TIDY_PRE_CANCELLED:
          // processing failed, clean up and cancel.
          removeBatchReturnFile();
          m_state = BureauReturnRequestState.CANCELLED;
          break;
          
        default:
          logAndAlarm("Bureau Return Request is in an invalid state, this needs to be investigated" +
          " by SDS support.");
          break;
      }
    } catch(InvalidBatchReturnException e) {
      m_state = BureauReturnRequestState.TIDY_PRE_CANCELLED;
      throw new WorkflowException(e.getMessage());
    } catch (EncryptionException e) {
      m_state = BureauReturnRequestState.TIDY_PRE_CANCELLED;
      throw new WorkflowException(e.getMessage());
    }catch (ReturnProcessingFailedException e){
        throw new WorkflowException(e.getMessage());
    }

  }
  
  public boolean processSubTxn(WorkflowWithSubTxns priorWorkflow) throws WorkflowException {
    return false;
  }

  public boolean subTxnsInNextStateChange() {
    return false;
  }
  
  public String[] getRequiredResources() {
    return new String[0];
  }

  public boolean isComplete() {
    return (m_state == BureauReturnRequestState.COMPLETE || m_state == BureauReturnRequestState.CANCELLED);
  }

  public BigDecimal getPrimaryKey() {
    return m_primaryKey;
  }

  public long getPriority() {
    return 100;
  }

  public void processEvent(int eventNumber, Object data) {
    // no events so no implementation
  }


  public void setParentWorkflow(Workflow parentWorkflow) throws WorkflowException {
    m_parentWorkflow = parentWorkflow;
  }

  public Workflow getParentWorkflow() throws WorkflowException {
    return m_parentWorkflow;
  }
  
  public BureauNotifier getBureauNotifier(){
    return m_bureauNotifier;
  }
  
  public BatchReturnInterpreter getReturnInterpreter(){
    return m_returnInterpreter;
  }
  
  /**
   * Sets the m_affinaFileName attribute to the bureau file name for future reads.
   * @throws WorkflowException
   */
  private void copyFileFromExternalToInternalArea(UnitOfWork uow) 
    throws WorkflowException, InvalidBatchReturnException, 
    ReturnProcessingFailedException, EncryptionException {
        m_affinaFileName = m_bureauFileName;
  } 
  
  private void copyFileFromDBToInternalArea(UnitOfWork uow) 
  throws WorkflowException, InvalidBatchReturnException, 
  ReturnProcessingFailedException {
      m_affinaFileName = m_bureauFileName;
  }
  
  private BureauError getError(int errorCode, String desc){
    
    return new BureauError(m_bureauFileName,errorCode,
    		                   new Date(), desc);
  }
  
  
  private void notifyError(BureauError err)
  throws WorkflowException,ReturnProcessingFailedException {
  
    String msg = "GenericBureauReturnRequest.notifyError(): Failed to notify bureau";
    try {
        createBureauNotifier();
        m_bureauNotifier.notifyError( err );
    }  
    catch (NoExternalBureauException nob) {
      log.error(msg + ", no bureau reference.", nob);
      throw new WorkflowException("No external bureau exception encountered: " + nob.getMessage());
    } 
    catch (BureauNotificationFailedException bnf){
      log.error(msg + ", notification failed.", bnf);
      throw new WorkflowException("Bureau notification failed: " + bnf.getMessage());
    }
  }
    
  public String getBureauFilename(){    
    return m_bureauFileName;
  }
  
  public String toString() {
	  
	  String bureauId;
	  if (m_bureau != null)
	  {
	      	if((m_bureau.getArea() == null)|| (m_bureau.getArea().getScope()==null))
	      	{
	      		bureauId = new StringBuffer("<null>").toString();
	      	}
	      	else
	      	{
	      		bureauId = new StringBuffer(m_bureau.getArea().getScope().getName()).toString();
	      	}
	      bureauId = bureauId+"/"+m_bureau.getDestinationId();
	  }
	  else
	  {
		  bureauId = new StringBuffer("<null>/<null>").toString();
	  }

	    StringBuffer buf = new StringBuffer("GenericBureauReturnRequest: requestOID=");
	    buf.append(m_primaryKey);
	    buf.append(",requestTime=").append(m_requestTime);
	    buf.append(",BureauReturnFileName=").append(m_bureauFileName);
	    buf.append(",AffinaReturnFileName=").append(m_affinaFileName);
	    buf.append(",bureau=").append(bureauId);
	    buf.append(",recordsProcessed=").append(m_recordsProcessed);
	    buf.append(",state=" + BureauReturnRequestState.getDescription(m_state));
    
    return buf.toString();
  }
  
  //////////////////////////////////////////////////////////////////////////////
  // WorkflowHandler methods
  //////////////////////////////////////////////////////////////////////////////
  
  public WorkflowReturn workflowMessage(WorkflowData workflow) {    
	  try {
          moveToNextState();
      } catch (WorkflowException we) {
          log.error("Error moving to next state", we);
          if (m_state == BureauReturnRequestState.CANCELLED) {
              return WorkflowReturn.createFailed("GenericBureauReturnRequest: BureauReturnRequestState = CANCELLED",we);
          }
          return m_state == BureauReturnRequestState.TIDY_PRE_CANCELLED ? WorkflowReturn.createSucceeded() : WorkflowReturn.createRetrying(0,"Workflow exception caught",we);
      }
      if (m_state == BureauReturnRequestState.COMPLETE) {
          return WorkflowReturn.createCompleted();
      }
      if (m_state == BureauReturnRequestState.CANCELLED) {
          return WorkflowReturn.createFailed("GenericBureauReturnRequest: BureauReturnRequestState = CANCELLED",null);
      }
      return WorkflowReturn.createSucceeded();
  }  
  
  public WorkflowReturn workflowEvent(WorkflowData workflow, int eventNumber, Serializable data) {
    return WorkflowReturn.createSucceeded();
  }  
  
  public WorkflowReturn workflowTimedOut(WorkflowData workflow) {
    return WorkflowReturn.createFailed("GenericBureauReturnRequest: workflow timed out", null);
  } 
  
  public WorkflowReturn workflowJoin(WorkflowData workflow, boolean succeeded, WorkflowData readOnlyChildData) {
    return WorkflowReturn.createSucceeded();
  }
  
  public WorkflowReturn workflowFullyJoined(WorkflowData workflow) {
    return WorkflowReturn.createSucceeded();
  }

  public void setWorkflowStubOID(BigDecimal stubOID) {
  }
  
  //////////////////////////////////////////////////////////////////////////////
  // ProfilingWorkflowHandler methods
  //////////////////////////////////////////////////////////////////////////////
  
  public String getProfilingContext(WorkflowData workflow) {
    return "GenBurRet " + BureauReturnRequestState.getDescription(m_state);
  }
  
  //////////////////////////////////////////////////////////////////////////////
  // LoggingWorkflowHandler methods
  //////////////////////////////////////////////////////////////////////////////
  
  public String getLoggingContext(WorkflowData workflow) {
      return "GenBurRet[" + getPrimaryKey().toString() + (m_bureauFileName!=null? (":" + m_bureauFileName) : "") + "]";
  }

  /*
   * LockingWorkflowHandler methods 
   */
  
  public Boolean shouldLockWorkflow() {
      return null;  // Do not override default locking procedure.
  }

  
  /**
   * Returns the Return request date 
   */
  public Timestamp getRequestTime() {
      return m_requestTime;
  }
  
  /**
   * No TRN for this process.
   */
  public String getTrackingId(){
    return null;
  }
  
  /**
   * Increase the number of records failed for this bureau return.
   */
  public void updateRecordsFailed() {
      m_recordsFailed++;
  }
  
  /**
   * Returns the number of records failed for this bureau return.
   */
  public int getRecordsFailed() {
      return m_recordsFailed;
  }


	public void processMessageReturn(UnitOfWork uow, BureauReturnRequest bureauRequestMessage) 
	throws InvalidBatchReturnException, ReturnProcessingFailedException {
		 
		if (log.isTraceEnabled()) {
	        log.trace("About to Parse the Bureau Message");
	      }  
		 
		parseMessage(uow,bureauRequestMessage.getBureauReturnMessage()); 
		 	
		 if (log.isTraceEnabled()) {
		        log.trace("Completed parsing Bureau Message");
		      }      
	}
	
	private void parseMessage(UnitOfWork uow,
			String bureauMessage) throws InvalidBatchReturnException, ReturnProcessingFailedException {
		
		BureauReturnMessage brm = null;
		try {
			 brm = MessageBuilder.parseBureauReturnMessage(bureauMessage);
			
			 if (log.isDebugEnabled()) {
				 log.debug("parseMessage() - enter");
			        log.debug("bureauMessage"+bureauMessage);	        
			        log.debug("bureau msg is parsed :"+brm.toString());
			        log.debug("call processBureauElement");
			      }
			processBureauElement(uow, brm.getBureau());
			
			log.debug("call processMessageElement ");
			
			processMessageElement(uow, brm);	
			log.debug("parseMessage() - exit");
    		
		}  catch (JAXBException e) {
			String errMsg = "Failure parsing message (JAXB): " + e.getMessage();
			log.warn(errMsg, e);
			// jaxb parsed failure, invalid batch.
			handleInvalidBatchInDom4jParser(uow, getError(INVALID_FILE_FORMAT,errMsg),e);
		}
		
	}
	
	
	private boolean isUnknownRejection(BureauReturnMessage brm){
		
		    if(brm.getFail().getClass().isInstance(brm.getFail()))
		    {
		      return brm.getFail().getErrorCode() == null;
		    }
		    else
		    {
		    	return false;
		    }
		  
	}
	
	
	private void processBureauElement(UnitOfWork uow,BureauType bureau) throws InvalidBatchReturnException, ReturnProcessingFailedException {
		//don't set any state here !
		try {
			
			if(log.isTraceEnabled()){
				log.trace(" processBureauElement - enter()");
			}			
			
			if(bureau == null) {
				handleInvalidBatchInDom4jParser(uow, getError(
						102, "Return file missing Bureau Id Element."));
      } else {			
				log.trace("Bureau: scope=" + bureau.getScope()+ ", name=" + bureau.getId());
				
				m_bureau=BureauDestination.locate(uow,bureau.getScope(),bureau.getId());
			if (m_bureau == null) {
        // error condition, bureau destination not found, send errors to bureau.
				String errMsg = "No Bureau Destination in SDS for bureau destination: bureau=" + bureau.getScope()+ "/" +bureau.getId();
        log.warn(errMsg);
        handleInvalidBatchInDom4jParser(uow,
        		getError(INVALID_BUREAU_ID,errMsg));
      } else if (m_bureau != null) { 
        // TODO: gp/bureau change: we need to sort out which scope is used here !!!
        // TODO: associate this return file for auditing to the bureau destination.
        // (this means associate it with the lookup bureau destination.)
    	  m_bureauNotifier.setBureauID(bureau.getScope(),bureau.getId());        
      }
   	
 	} 

		}catch (InvalidBureauIdException e) {
		      log.warn(e);
		      handleInvalidBatchInDom4jParser(uow, getError(INVALID_BUREAU_ID, e.getMessage()));
			} catch (MultipleBureauIdException e) {
				log.warn(e);
				handleProcessingFailInDom4jParser("Multiple Bureau Destinations exist in the SDS db "+
		                                              "for bureau destination: scope=" + bureau.getScope() + ", id=" + bureau.getId()
		                                              + ", INVALID SDS CONFIGURATION");
			    }
		
		if(log.isTraceEnabled()){
			log.trace("processBureauElement - exit()");
        }
	  
	}
	
	private void processMessageElement(UnitOfWork m_uow,BureauReturnMessage bm) throws InvalidBatchReturnException, ReturnProcessingFailedException{	
		
		log.debug(" processMessageElement - enter()");
		TrackingReferenceType trn=null;;
		try{
				
			  trn = (TrackingReferenceType) bm.getTrackingReference();

		      if (trn== null) {
		        handleInvalidBatchInDom4jParser(m_uow,
		        		getError(INVALID_FILE_FORMAT,
		                             "Return file is missing the TrackingReference element"));
		        return;
		      }		      
		     
		      bureauReturnRequestDetail = new BureauReturnRequestDetail(trn.getId(), this, 0); 
		     /*logging*/
		     if (log.isTraceEnabled()) {
		            log.trace("DeliveryPackageResult: TRN: scope=" + trn.getScope() + ", id=" + trn.getId());
		       }
		    Scope scope = Scope.locate(m_uow, trn.getScope());
		    
		    DeliveryPackageLocator m_usingLocator = (DeliveryPackageLocator) this.m_bureau.getPackageLocator();
		    
		    log.debug(" processmessage Element - stage1");
		         
		    if (scope == null) {
		          // error condition, scope not found, record cannot be found so it is a record failure.
		          BureauError err = getError(INVALID_TRACKING_REFERENCE, "Unable to Locate Delivery Package specified in BureauReturnFile (Invalid Scope): scope=" + trn.getScope()+ ", id=" + trn.getId());
		          err.setTRN(trn.getScope(), trn.getId());
		          handleInvalidRecordInDom4jParser(m_uow, err);
		          return;
		        }		    
		        
		        // try to retrieve the Delivery package from db.
		        DeliveryPackage readOnlyPkg = m_usingLocator.getPackage(m_uow, trn.getId(), scope);
		        
		        log.debug(" got package - stage2");    
		        
		        if (readOnlyPkg == null) {
		          // error condition, delivery package not found, record cannot be found so it is a record failure.
		          BureauError err = getError(INVALID_TRACKING_REFERENCE, 
		                                        "Unable to Locate Delivery Package specified in BureauReturnFile: scope="+ trn.getScope()+
		                                         ", id=" + trn.getId());
		          err.setTRN(trn.getScope(), trn.getId());
		          handleInvalidRecordInDom4jParser(m_uow, err);
		          return;
		        }
		        
		        else {
		          // create the correct return data validator for this delivery platform.
		        	log.debug(" createing validator- stage3");
		          m_returnDataValidator = ReturnDataValidatorFactory.createReturnDataValidator(readOnlyPkg.getCardPlatform());
		        }
		        
		        // Now we have the package associate it with this uow as it will be changed.
		        DeliveryPackage dp = (DeliveryPackage) m_uow.registerExistingObject(readOnlyPkg);
		        
		        BureauReturnMessage.Pass pass= (BureauReturnMessage.Pass)bm.getPass();
	            RejectionType fail = (RejectionType)bm.getFail();   

	            if(pass != null){
		        	 //  process pass 
		        	log.debug(" pass is not null - call processPass element");
		        	processPass(m_uow, dp,bm,pass);
		        } else if(fail != null){
		        	processFail(m_uow, dp,bm,fail);
		        	   if (bureauReturnRequestDetail.getState() != 1) {
	                        //mark as failed and update count
	                        updateRecordsFailed();
	                        bureauReturnRequestDetail.setState(2);
	                    }
		        } else {
		          // neither Pass nor Fail element present, invalid result.
		          handleInvalidBatchInDom4jParser(m_uow, 
		        		  getError(INVALID_FILE_FORMAT,
		                                       "DeliveryPackageResult had neither Pass or Fail element, invalid result."));
		        }
		        
		        // audit change to message.

		        m_uow.registerObject(bureauReturnRequestDetail);		         
      }
		catch (ScopeNotFoundException e) {
		      // error condition, scope not found, record cannot be found so it is a record failure.
		      String errMsg = "Unable to Locate Delivery Package specified in BureauReturnFile (Scope not found): scope="+ trn.getScope()+
                                 ", id=" + trn.getId();
		      log.warn(errMsg, e);
		      BureauError err = getError(INVALID_TRACKING_REFERENCE, errMsg);
		      err.setTRN(trn.getScope(), trn.getId());
		      handleInvalidRecordInDom4jParser(m_uow, err);
		    	
		 }
		 catch (DuplicateDeliveryPackageException e) {
		      // error condition, duplicate delivery package in db, record cannot be analysed
		      String errMsg = "Multiple Delivery Packages exist in the SDS db: scope=" + trn.getScope()+", id=" + trn.getId() +
			                   ", INVALID SDS CONFIGURATION";
		      log.warn(errMsg, e);
		      handleProcessingFailInDom4jParser(errMsg,e);
		}
		if(log.isDebugEnabled()){
			log.debug(" processMessageElement - exit()");
      }
		
	}
	
	private void processPass(UnitOfWork m_uow,DeliveryPackage pkg,
			BureauReturnMessage result, BureauReturnMessage.Pass pass) 
	     throws InvalidBatchReturnException, ReturnProcessingFailedException {
		log.debug(" processPass enter()");
	    
	     boolean validationRequired = true;
		 // check package is in a state where it is expecting results
	     if (pkg.getState() != 1 && 
	         pkg.getState() != 2 &&
	         pkg.getState() != 7) {
	       String errMsg = "DeliveryPackage is not expecting results: scope=" + pkg.getScope().getName()+ ", id=" + pkg.getPackageId();
	       log.warn(errMsg);
	       BureauError err = getError(PACKAGE_RESULTS_NOT_EXPECTED, errMsg);
	       err.setTRN(pkg.getScope().getName(), pkg.getPackageId());
	       handleInvalidRecordInDom4jParser(m_uow, err);
	       return;
	     }
	     
	     // Process the DeliveryPackageResult
	     DeliveryPackageResult dpResult = new DeliveryPackageResult(pkg.getPackageId(), pkg.getScope(), 
	                                                                  pkg.getClientId(), 0, "Delivery of package to bureau was successful.");

	    java.sql.Date date = new java.sql.Date(result.getCardPersonalisationDate().longValue());
	    dpResult.setDateApplied(date);
		
	    // Validate the card personalisation date
	    	Calendar cal=Calendar.getInstance();
	    	cal.setLenient(false);
	    	try {
	    		cal.setTime(date);
	    		int year=0;
	    		int month=0;
	    		int day=0;
	    		    	
	    		year = cal.get(Calendar.YEAR);
	    		month = cal.get(Calendar.MONTH);
	    		day = cal.get(Calendar.DAY_OF_WEEK);
	    		
	    		    	
	    		if( year<1970 || year>8099 || month<0 || month>11 || day<1 || day>7) {
	    			String errMsg = "Invalid CardPersonalisationDate " + date.toString()
					+ " supplied)";
			    		log.warn(errMsg);
			    		BureauError err = getError(INVALID_CARD_PERSO_DATE, errMsg);
						err.setTRN(pkg.getScope().getName(), pkg.getPackageId());
						handleInvalidRecordInDom4jParser(m_uow, err);
						return;
	    		}	    	
			} catch (Exception e) {
				log.trace("Exception caught while validating the CardPersonalisationDate " + e.toString());
				String errMsg = "Invalid CardPersonalisationDate " + date.toString()
				+ " supplied)";
		    		log.warn(errMsg, e);
		    		BureauError err = getError(INVALID_CARD_PERSO_DATE, errMsg);
					err.setTRN(pkg.getScope().getName(), pkg.getPackageId());
					handleInvalidRecordInDom4jParser(m_uow, err);
					return;
			}
	    	
	   //  Create the CardIdentifier   
	    BureauReturnMessage.Pass.CardIdentifier cardId = pass.getCardIdentifier();
	    TrackingReferenceType trn = (TrackingReferenceType)result.getTrackingReference();
	    
	    // if cardId not specified then we have a invalid case here where some card data was expected but not 
		 // supplied.
	    if((cardId.getValue() == null) || (cardId.getValue().equals(""))){	// record failure in this case.
	    	BureauError err = getError(200, "Unable to find CardId in the request file");
	         err.setTRN(trn.getScope(), trn.getId());
	         handleInvalidRecordInDom4jParser(m_uow, err);
	      }  else{
	        dpResult.addResultDataElement(new EncodingDataStoreElement("ChipId", cardId.getValue()));
	        log.debug(" read card and set as chipId in dpResult");
	        
	        	        
	        // handle some production data if supplied
			  log.debug(" reading productionData");
	        
	        List productionDataList =pass.getProductionData();
	        Map productionDataMap = new HashMap();
	        if(productionDataList != null){
	        	log.debug(" production data is not null");
	          
	        	Iterator iter = productionDataList.iterator();
	          
	        	NVPType nvp = null;
	        	
	          while (iter.hasNext()) {
	            nvp= (NVPType) iter.next();
	            dpResult.addResultDataElement(new EncodingDataStoreElement(nvp.getName(), nvp.getValue()));
	            if(nvp.getName().equalsIgnoreCase("ValidateBRF") && nvp.getValue().equalsIgnoreCase("false")){
	            	//The expectedProduction Data items, no need to be validated
	            	validationRequired=false;
	            }else{
	            	productionDataMap.put(nvp.getName(), nvp.getValue()); 
	            }
	          }
	        } else {
	          // there was no production data supplied, lets report it for debugging
	          // reasons only.
	          log.debug("DeliveryPackageResult has no production data.");
	        }
	        
	        /* the GP.IIN should be in the fulfilment data, so add it to the dp results and the
	         production data.*/
	        DataStoreElement gpiinElement = null;
	        if(validationRequired){
	        	gpiinElement = pkg.getFulfilmentDataElement("GP.IIN");
	        }
	        if (gpiinElement != null) {
	        	log.debug(" gpiinElement is not null");
	          String gpiin = (String) gpiinElement.getValue();
	          dpResult.addResultDataElement(new EncodingDataStoreElement("GP.IIN", gpiin));
	          productionDataMap.put("GP.IIN", gpiin);
	        }
	        
	        // Validate the production data using the validator if available.
	        if (m_returnDataValidator != null && validationRequired) {
	          try {
	        	  log.debug(" call validateProductionData for productionData");
	        	  m_returnDataValidator.validateProductionData(productionDataMap);
	          } catch(ReturnDataValidatorException e ) {
	            String errMsg = "Invalid Package Results: " + e.getMessage();
	            log.warn(errMsg, e);
	            BureauError err = getError(INVALID_PACKAGE_RESULTS, errMsg);
	            err.setTRN(pkg.getScope().getName(), pkg.getPackageId());
	            handleInvalidRecordInDom4jParser(m_uow,err);
	            return;
	          }
	        }
	        
	        // get the operation results from the Pass object
	        List opResultList = pass.getOperationResults();
	        
	        log.debug(" got OperationResults from PASS element");
	        
	        Iterator iter = pkg.getOperations();
	        boolean invalidRecord = false;
	        
	        // now go and validate the pkgs operations against the passed in results.
	     if (opResultList != null && validationRequired) {
	            Iterator resultIter = null;
	            while (iter.hasNext()) {
	              boolean found = false;
	              AddOperation operation = (AddOperation) iter.next();
	              
	              // for each operation iterate over the operations we received.
	              resultIter = opResultList.iterator();
	              
	              // grab the AID of the result, if not there then we have an error.
	              String resultAID = null;
	  
	              //obtain reference to operation result if we have found it.
	              OperationResult operationResult = null;
	              while (resultIter.hasNext() && !found) {  
	                BureauReturnMessage.Pass.OperationResults opResult = 
	                (BureauReturnMessage.Pass.OperationResults)resultIter.next(); 
	                resultAID = null;
	                if (opResult.getOperationId().equalsIgnoreCase(operation.getId())) {
	                  if (opResult.getAID() != null) {
	                    resultAID = ByteArrayUtilities.ByteBufferToStr(opResult.getAID(),opResult.getAID().length);
                          if (resultAID != null && resultAID.equalsIgnoreCase(operation.getAID())) {                                 		
                            if (log.isTraceEnabled()) {
                                log.trace("Found results for operation: id="+operation.getId()+" aid="+resultAID);
                              }                                  
                              operationResult = new OperationResult(true, "Bureau operation successful for AID: " + resultAID);
                              operationResult.setOperationId(operation.getId());
                              dpResult.addOperationResult(operationResult);
                              resultIter.remove();
                              found = true;
                          } else {
                              BureauError err = getError(INVALID_OPERATION_RESULTS,
                                                                "AID does not match original operation AID, invalid return record: result=" + resultAID +
                                                                ", operation=" + operation.getAID());
                              err.setTRN(pkg.getScope().getName(), pkg.getPackageId());
                              handleInvalidRecordInDom4jParser(m_uow,err);
                              invalidRecord = true;
                              return;                            
                          }
                        }  
                        else { // AID not found for operation, invalid data.
                          BureauError err = getError(INVALID_OPERATION_RESULTS, 
                                                            "AID of operation in return is INVALID or empty.");
                          err.setTRN(pkg.getScope().getName(), pkg.getPackageId());
                          handleInvalidRecordInDom4jParser(m_uow,err);
                          invalidRecord = true;
                          return;
                        }
                  }
              } // end while iterator over results for database operation.           
              if (!found) {    
                // error cant find result 
                 BureauError err = getError(OPERATION_RESULTS_NOT_FOUND, 
                                               "No operation results received for operation id=" + operation.getAID());
                 err.setTRN(pkg.getScope().getName(), pkg.getPackageId()); 
                 handleInvalidRecordInDom4jParser(m_uow,err);
                 invalidRecord = true;
                 return;
              }             
            } // end while iterator over package operations.
            
             // any results still here are not expected.
             resultIter = opResultList.iterator();
              if(resultIter.hasNext()){
            	    log.debug(" unexpected elements - throwing exception");
	            	BureauReturnMessage.Pass.OperationResults opResult = 
		                (BureauReturnMessage.Pass.OperationResults)resultIter.next();
		            BureauError err = getError(OPERATION_RESULTS_NOT_EXPECTED,
	                "Operation results not expected, operation id=" + opResult.getOperationId());
		        err.setTRN(pkg.getScope().getName(), pkg.getPackageId());
		        handleInvalidRecordInDom4jParser(m_uow,err);
		        invalidRecord = true;
               }  
	        } else{
	        	// Operation Results are null
	        	log.debug(" Operation results are null.");
	        	if(iter.hasNext() && validationRequired){
	        		// There were operations expected in the package but bureau didn't send any results so validate error
	        		log.debug(" .. but dp pkg has oper results..so throw exception");
	        		BureauError err = getError(INVALID_OPERATION_RESULTS,
	        				"No operations returned, but operations expected.");
	        		err.setTRN(pkg.getScope().getName(), pkg.getPackageId());
	        		handleInvalidRecordInDom4jParser(m_uow,err);
	        		invalidRecord = true;	                
	        	} else{
	        		log.debug("No operations expected, no operation results received.");
	            }
	        	
	        }
	     
	        // Post the result to the delivery package.
	        try {
	        	if(!invalidRecord){	        		
	        		log.debug(" pass results to dp ..which will validate"); 
	        		pkg.results(m_uow, dpResult);
	        	}	   
	        } catch (InvalidStateException e) {
	          	String errMsg = "DeliveryPackage is not expecting results: scope=" + pkg.getScope().getName() +
	          		", id=" + pkg.getPackageId();
	          	log.warn(errMsg, e);
	          	BureauError err = getError(PACKAGE_RESULTS_NOT_EXPECTED, errMsg);
	          	err.setTRN(pkg.getScope().getName(), pkg.getPackageId());
	          	handleInvalidRecordInDom4jParser(m_uow,err); 
	          	invalidRecord = true;
	        }catch (InvalidArgumentException e) {
	          	String errMsg = "DeliveryPackageResult sent to DP is invalid: scope=" + pkg.getScope().getName() +
                                     ", id=" + pkg.getPackageId() + ": " + e.getMessage();
	          	log.warn(errMsg, e);
	          	handleProcessingFailInDom4jParser(errMsg,e);
	          	invalidRecord = true;
	        }
	        // only delete the package data once the record is valid
	        if(!invalidRecord){   
              log.debug(" time to delete data in sds");
        	  pkg.setFulfilmentData(null);
			  pkg.setDestinationSpecificData(null);
		      pkg.setOperationsToNull(m_uow);
		    } 	          
	  }
	}
	
	private void handleError(UnitOfWork m_uow,DeliveryPackage pkg, int bureauCode)
	throws InvalidBatchReturnException{
	
		BureauError err =
			getError(INVALID_PACKAGE_RESULTS,
	             "Unknown DeliveryPackage failure error: error=" + bureauCode +
	             ", scope=" + pkg.getScope().getName() + ", id=" + pkg.getPackageId());
		err.setTRN(pkg.getScope().getName(), pkg.getPackageId());
		handleInvalidRecordInDom4jParser(m_uow,err);
	
	}
	  
	private void processFail(UnitOfWork m_uow,DeliveryPackage pkg,
			BureauReturnMessage result, RejectionType fail) throws InvalidBatchReturnException, ReturnProcessingFailedException{
		
		// Process the DeliveryPackageResult
	     DeliveryPackageResult dpResult;
	     boolean unKnownError = isUnknownRejection(result);
	     String unknownErrMsg = null;
	    
	     int bureauCode=0;
	     
	     if(unKnownError){
	    	 // no error code in the rejection, the bureau return is incorrectly formatted.
	    	 bureauCode = -1200;
	    	 unknownErrMsg = "Card was not produced due to failure. Incorrectly formatted bureau return file.";
	    	 
	     } else {
	    	 //rejectiontype enum.
	    	 bureauCode =fail.getErrorCode().intValue();
	     }
		  
	     String message = null;
	     if (pkg.getState() != 1 && 
	         pkg.getState() != 2 && 
	         pkg.getState() != 7) {
	    	 BureauError err = getError(PACKAGE_RESULTS_NOT_EXPECTED,
	            "DeliveryPackage is not expecting results: scope=" + pkg.getScope().getName() + ", id=" + pkg.getPackageId());
	    	 err.setTRN(pkg.getScope().getName(), pkg.getPackageId());
	    	 handleInvalidRecordInDom4jParser(m_uow,err);
	         
	    	 return;
	     }
	     
	     int sdsCode = 9999;
	     switch (bureauCode) {
		     case -1200:
		     case -200: {
		    	 sdsCode = 1;
		    	 message = unknownErrMsg==null? "Card was not produced due to failure (bureauCode=" + bureauCode + ")" : unknownErrMsg;
		     } break;
		     case -210: {
		    	 sdsCode = 3;
		     	message = "Card was not produced as request was cancelled (bureauCode=" + bureauCode + ")";
		     } break;
		     default: {
		     	// codes in the -211 to -299 range are passed through, anything else is unknown.
		     	if (bureauCode <= -211 && bureauCode >= -299) {
		     		message = fail.getDescription()+" "; 
		     		sdsCode = bureauCode;
		     	} else {
		     		BureauError err = getError(INVALID_PACKAGE_RESULTS, 
		     			"Unknown DeliveryPackage failure error: error=" + bureauCode + ", scope="
		    				+ pkg.getScope().getName() + ", id=" + pkg.getPackageId());
		     		err.setTRN(pkg.getScope().getName(), pkg.getPackageId());
		     		handleInvalidRecordInDom4jParser(m_uow,err);
		     		 
		     		return;
		     	}
		     }
		}
	
	    dpResult = new DeliveryPackageResult(pkg.getPackageId(), pkg.getScope(), pkg.getClientId(), sdsCode, message);
	    java.sql.Date date = new java.sql.Date(result.getCardPersonalisationDate().longValue());
		dpResult.setDateApplied(date);
		
	     try {
	            pkg.results(m_uow, dpResult);
	     } catch (InvalidStateException e) {
	          String errMsg = "DeliveryPackage is not expecting results: scope=" + pkg.getScope().getName()
                                 + ", id=" + pkg.getPackageId();
	          log.warn(errMsg, e);
	          BureauError err = getError(PACKAGE_RESULTS_NOT_EXPECTED, errMsg);
	          err.setTRN(pkg.getScope().getName(), pkg.getPackageId());
	          handleInvalidRecordInDom4jParser(m_uow,err);
	     }catch (InvalidArgumentException e) {
	          String errMsg = "DeliveryPackageResult sent to DP is invalid: scope=" + pkg.getScope().getName() +
	                          ", id=" + pkg.getPackageId() + ": " + e.getMessage();
	          log.warn(errMsg, e);
	          handleProcessingFailInDom4jParser(errMsg,e);
	    }
	}
	
	/**
	 * handles processing errors which are algorithmic and shouldn't occur.
	 * These are a little more severe than invalid batch issues.
	 * @param msg - error to log.
	 */
	public void handleProcessingFailInDom4jParser( String msg) throws ReturnProcessingFailedException {
		handleProcessingFailInDom4jParser(msg, null);
	  }
	
	/**
	 * handles processing errors which are algorithmic and shouldn't occur.
	 * These are a little more severe than invalid batch issues.
	 * @param msg - error to log.
	 * @param e - exception caught. 
	 * @throws ReturnProcessingFailedException always: the return is processed again later
	 */
	public void handleProcessingFailInDom4jParser(String msg,Exception e) throws ReturnProcessingFailedException {
    if (e == null) 
    	log.error(msg);
    else 
    	log.error(msg,e);
    throw new ReturnProcessingFailedException(msg);
	  }

	/**
	 * Logs the error, records a consignment reject in the DB and notifies the bureau.
	 */
	public void handleInvalidBatchInDom4jParser( UnitOfWork m_uow,
	                                             BureauError error)
	  throws InvalidBatchReturnException {
		handleInvalidBatchInDom4jParser(m_uow, error, null);
		
	  }
	
	public void handleInvalidBatchInDom4jParser( UnitOfWork m_uow, BureauError error, Exception e)
	  throws InvalidBatchReturnException {
	try {
	if (e == null) 
		log.error(error.toString());
	else
		log.error(error.toString(),e);
	
	// persist the batch reject to the db.
	m_uow.registerObject(
			 ProviderError.createBureauReturnConsignmentReject(
					this, error.getErrorCode(),  error.getDescription()));
	
	// bureau error, inform bureau of problem
	notifyError(error);
	
	} catch (WorkflowException we) {
	      // unrecoverable problem
		log.warn(we);
		throw new InvalidBatchReturnException(we.toString());
	} catch (ReturnProcessingFailedException we) {
	    // unrecoverable problem
		  log.warn(we);
		  throw new InvalidBatchReturnException(we.toString());
	  }
	
	}
	
	
	   /**
     * Marks the current record as rejected, records a record reject in the DB
     * and notifies the bureau.
     * @param m_uow unit of work.
     * @param error record error to send.
     */
    public void handleInvalidRecordInDom4jParser( UnitOfWork m_uow, BureauError error)
      throws InvalidBatchReturnException {
      
      // set the status of the DP Results.
      bureauReturnRequestDetail.setState(1);
      updateRecordsFailed();
         
      // application error (this) persist to database
      m_uow.registerObject(
              ProviderError.createBureauReturnRecordReject(
            		  bureauReturnRequestDetail,error.getErrorCode(),  error.getDescription()));
     
      handleInvalidRecordInDom4jParser( error,null);
    }
    
    
    public void handleInvalidRecordInDom4jParser( BureauError error, Exception e)
    throws InvalidBatchReturnException {
  try {
  if (e == null) 
    log.error(error.toString());
  else
    log.error(error.toString(),e);
 
  // bureau error, inform bureau of problem
  notifyError(error);
  
  
  } catch (WorkflowException we) {
        // unrecoverable problem
    log.warn(we);
    throw new InvalidBatchReturnException(we.toString());
      } catch (ReturnProcessingFailedException we) {
    // unrecoverable problem
      log.warn(we);
      throw new InvalidBatchReturnException(we.toString());
    }
  
  }
   
}
