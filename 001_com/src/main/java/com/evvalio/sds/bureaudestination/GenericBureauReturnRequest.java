package com.evvalio.sds.bureaudestination;

import org.apache.commons.net.ftp.FTPConnectionClosedException;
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
import com.evvalio.sds.bureaudestination.exception.DispatchException;
import com.evvalio.sds.bureaudestination.exception.InvalidBatchReturnException;
import com.evvalio.sds.bureaudestination.exception.InvalidBureauIdException;
import com.evvalio.sds.bureaudestination.exception.MultipleBureauIdException;
import com.evvalio.sds.bureaudestination.exception.NoExternalBureauException;
import com.evvalio.sds.bureaudestination.exception.RetrieveException;
import com.evvalio.sds.bureaudestination.exception.ReturnProcessingFailedException;
import com.evvalio.sds.bureaudestination.exception.TransportException;
import com.evvalio.sds.cardoperation.AddOperation;
import com.evvalio.sds.cardoperation.OperationResult;
import com.evvalio.sds.common.UniqueFilenameGenerator;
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
import com.evvalio.standardinfrastructure.workflow.Workflow;
import com.evvalio.standardinfrastructure.workflow.WorkflowException;
import com.evvalio.standardinfrastructure.workflow.WorkflowWithSubTxns;
import com.evvalio.stdsds.jmsimpl.bureaudelivery.MessageBuilder;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * This class is responsible for processing a bureau return, either a
 * return file or a return message.
 */

public class GenericBureauReturnRequest implements BureauReturnRequest, BatchReturnCounter, BureauErrorConstants  {
    
    private static Logger log = Logger.getLogger(GenericBureauReturnRequest.class);

	/**
	 * Generated primary key.
	 */
    private BigDecimal m_primaryKey;
    /**
     * External (bureau) name of batch return that needs to be received and processed.
     */
    private String m_bureauFileName = null;
    /**
     * The system calculates an internal file name for processing the return
     * file received from the bureau.
     */
    private String m_affinaFileName = null;

    private byte[] m_bureauMessage ;    
    /**
     * State indicates the different states the return can be in
     * during its life-cycle in the system.
     */
    private int m_state = BureauReturnRequestState.STATE_0_RECEIVED;
    /**
     * The time the request was received by the system.
     */
    private Timestamp m_requestTime = null;
    /**
     * Total number of packages in the return file that have been processed
     * for this workflow.
     */
    private int m_recordsProcessed = 0;
    /**
     * Total number of records that failed processing.
     */
    private int m_recordsFailed = 0;
    /**
     * Used to identify the bureau from the external ID in the return file.
     */
    private BureauDestination m_bureau = null;
    /**
     * Destination type, used to create the bureau notifier and the
     * interpreter for the return file.
     */
    private String m_destinationType = null;

    /**
     * Class used to talk back to Bureau, specific bureau notifier 
     * instantiated by BureauNotifierFactory depending on the bureau
     * type.  When an error is encountered in the return
     * file, the bureau notifier is used to notify the bureau of the error.
     */
    private BureauNotifier m_bureauNotifier ;
    /**
     * Workflow (parent) calling the workflow request.
     */
    private Workflow m_parentWorkflow;
    private BatchReturnInterpreter m_returnInterpreter = null;
    /**
     * Validates the production data returned for a delivery package.
     */
    private ReturnDataValidator m_returnDataValidator = null;
    private BureauReturnRequestDetail bureauReturnRequestDetail = null;

    
  /**
   * Returns a value indicating whether the return file from
   * the bureau should be copied from the source to the target directory.
   * @return true if the return file is to be copied
   */
  private boolean getCopyFile() {
    return Boolean.getBoolean("BureauReturnRequest.transport.safe");
  }

    /** Factory method:  create this object with a data layer.
     */
    public static GenericBureauReturnRequest create(String destType, String returnFileName, UnitOfWork uow){
        log.trace("GenericBureauReturnRequest.create(): destinationType=" + destType + ", returnFileName=" + returnFileName);
        GenericBureauReturnRequest request = new GenericBureauReturnRequest(destType, returnFileName);
        request = (GenericBureauReturnRequest)uow.registerNewObject(request);
        return request;
    }


	    /** Factory method:  create this object with a data layer.
     */
    public static GenericBureauReturnRequest create(String destType, String returnFileName, byte[] message, UnitOfWork uow){
        log.trace("GenericBureauReturnRequest.create(): destinationType=" + destType + ", returnFileName=" + returnFileName);
        GenericBureauReturnRequest request = new GenericBureauReturnRequest(destType, returnFileName, message);
        request = (GenericBureauReturnRequest)uow.registerNewObject(request);
        return request;
    }    

    /** Default constructor for data layer.
     */
    public GenericBureauReturnRequest() {
    }

    /**
     * Create a workflow, ready to receive a batch return for the given destination.
     * The return file may not exist yet -- this will be validated later, when
     * the request is prepared.  This allows the workflow to be queued ready for
     * workflow service.
     * @param destType  String representing the destination type.  BureauNotifierFactory
     *                   will use this to generate a BureauNotifier object for sending error
     *                   notifications.  Also used to identify the appropriate 
     *                   BatchReturnRetriever subclass.
     * @param fileName  String representing the name of the bureau file to be 
     *                  interpreted.
     */
    public GenericBureauReturnRequest(String destType, String fileName) {
        // Bureau file name.
        m_bureauFileName = fileName;
        // Send error notifications for Bureau.
        m_destinationType = destType;
        // Set the time the workflow request was made.
        m_requestTime =  new Timestamp(System.currentTimeMillis());
    }

    public GenericBureauReturnRequest(String destType, String fileName, byte[] message) {
        // Bureau file name.
        m_bureauFileName = fileName;
        // Send error notifications for Bureau.
        m_destinationType = destType;
        //set the message
        m_bureauMessage = message;
        // Set the time the workflow request was made.
        m_requestTime =  new Timestamp(System.currentTimeMillis());
    }
    public String getBureauReturnMessage(){
    	return new String(m_bureauMessage);
    }
    
    private void logAndAlarm(String msg) {
        Message.alarm(msg);
    }

    /**
     * Create the BureauNotifier if it has not been created yet.
     * Logs a warning if the BureauNotifier cannot be created.
     * @exception ReturnProcessingFailedException if the BureauNotifier cannot
     *            be created.
     */
    private void createBureauNotifier() throws ReturnProcessingFailedException {
        if (m_bureauNotifier == null) {
            try {
                m_bureauNotifier = BureauNotifierFactory.getInstance().createBureauNotifier(m_destinationType);
            }
            catch (BureauNotifierFactoryException e) {
                String errMsg = 
                    "Unable to create BureauNotifier. Bureau cannot be notified of errors in return file: " 
                    + e.getMessage();
                log.warn(errMsg);
                throw new ReturnProcessingFailedException(errMsg);
            }
        }//end of if m_bureauNotifier
    }//end of createBureauNotifier

    /**
     * Create the interpreter for the return file, using the
     * BureauNotifier and a retriever for the internal file name.
     * @exception ReturnProcessingFailedException if the retriever or the
     *            interpreter cannot be created.
     */
    private void createInterpreter() throws InvalidBatchReturnException, ReturnProcessingFailedException {
        createBureauNotifier();
        BatchReturnRetriever retriever;
        try {
            retriever = BatchRetrieverDispatcherFactory.getInstance()
                .getBatchReturnRetriever(m_affinaFileName );
        }
        catch (BatchRetrieverDispatcherFactoryException e) {
            throw new ReturnProcessingFailedException("Unable to create BatchReturnRetriever : "
                                                        + e.getMessage());
        }//end of try/catch
        try {
            m_returnInterpreter = 
            BatchHelperFactory.getInstance().createInterpreter(m_destinationType, 
                                                         retriever, 
                                                         m_bureauNotifier,
                                                         m_bureauFileName);
      }
      catch(BatchHelperFactoryException e) {
            log.warn("Failed to create BatchReturnInterpretor from factory", e);
            throw new ReturnProcessingFailedException("Failed to create BatchReturnInterpretor from factory: " + e);
        }
    }

    private void preParseBureauResults(UnitOfWork uow)
        throws InvalidBatchReturnException, ReturnProcessingFailedException {
            log.trace("GenericBureauReturnRequest.preParseBureauResults()");
        createInterpreter();
        m_returnInterpreter.preParse(uow);
        m_bureau = m_returnInterpreter.getBureauDestination();
    }//end of preParseBureauResults
    
   private void preParseBureauResults(UnitOfWork uow, BureauReturnRequest bureauReturnRequest)
        throws InvalidBatchReturnException, ReturnProcessingFailedException {
            log.trace("GenericBureauReturnRequest.preParseBureauResults()");
        createInterpreter();
        m_returnInterpreter.preParse(uow, bureauReturnRequest);
        m_bureau = m_returnInterpreter.getBureauDestination();
    }


    private void prepareBureauResults(UnitOfWork uow)
        throws InvalidBatchReturnException, ReturnProcessingFailedException {
            log.trace("GenericBureauReturnRequest.prepareBureauResults()");
        createInterpreter();
        m_returnInterpreter.prepareReturn(uow);
    }

    private void processBureauMessageResults( UnitOfWork uow)
        throws InvalidBatchReturnException, ReturnProcessingFailedException {
    	processMessageReturn( uow,this);
    }//end of processBureauMessageResults

    /**
     * Passes the return file to the interpreter for processing and marks
     * the request as processed once the interpreter has completed.
     * @return false if processing is complete, true otherwise.
     * @exception InvalidBatchReturnException
     * @exception ReturnProcessingFailedException
     */
    private boolean processBureauResults( UnitOfWork uow)
    throws InvalidBatchReturnException, ReturnProcessingFailedException {

        boolean continueProcessing = true;
                
        m_returnInterpreter.processReturn(uow, this);
        
        if (m_returnInterpreter.processingComplete()) {
            m_state = BureauReturnRequestState.STATE_6_PROCESSED;
            continueProcessing = false;
        }//end of if m_returnInterpreter

        return continueProcessing;

    }//end of processBureauResults
    
    /**
     * If clean-up is enabled through the sds.bureaureturn.removefile
     * property, removes the return file from the FTP site.
     */
    private void removeBatchReturnFile() {
        log.trace("GenericBureauReturnRequest.removeBatchReturnFile()");
        if (Boolean.getBoolean("sds.bureaureturn.removefile")) {
            try {
            	log.debug(" in clean up");
                BatchReturnRetriever retriever = 
                BatchRetrieverDispatcherFactory.getInstance().getBatchReturnRetriever(m_affinaFileName );
                retriever.deleteBatchReturn();
            }
            catch (Exception e) {
                logAndAlarm("Unable to remove bureau return file: " + e);
            }
        }
        else {
            log.trace("Clean-up DISABLED: not removing bureau return file from FTP site.");
        }
    }

    //Comply with BureauReturnRequest interface ...

    public BigDecimal getOID() {
      return m_primaryKey;
    }//end of getOID
    
    /**
     * The bureau identified from the return.
     *
     * @return the logical BureauDestination
     */
    public BureauDestination getBureau() {
      return m_bureau;
    }//end of getBureau
    
    /**
     * From BatchReturnCounter.
     *
     * @return the number of records processed in the batch.
     */
    public int getCount() {
      return m_recordsProcessed;
    }//end of getCount

    /**
     * From BatchReturnCounter.
     *
     * The count of the number of records processed at the request
     * of the interpreter.
     *
     * @param position  number of records processed
     */
    public void storePosition(int position) {
      m_recordsProcessed = position;
    }//end of storePosition

  // From the Workflow interface ...

    /**
     * Return the int value reflecting the state of the Generic Return Request
     * business process.
     * @return int reflecting the state of the return workflow.
     */
    public int getState() {
      return m_state;
    }//end of getState



    public boolean awaitingEvent() {
      return false;
    }//end of awaitingEvent

    public void moveToNextState() throws WorkflowException {
        log.trace("GenericBureauReturnRequest.moveToNextState(): " + this);
        UnitOfWork uow =   WorkflowServices.getUnitOfWork();
        try {
            //
            // This workflow is a simple state machine, executing the appropriate
            // logic each time it is kicked into life.
            //
            switch (m_state) {
                case BureauReturnRequestState.STATE_0_RECEIVED:
                    m_state = BureauReturnRequestState.STATE_1_PREPARING;
                    break;

                case BureauReturnRequestState.STATE_1_PREPARING:
                    if (m_bureauMessage != null) {
                    	//It is new message through JMS listener. 
                    	m_affinaFileName=m_bureauFileName;
                    	log.debug(" PREPARING STATE :bureauMessage is not null - m_affinaFileName :"+m_affinaFileName);
                        m_state = BureauReturnRequestState.STATE_3_PROCESSING;
                    } else {
                    	 log.debug(" PREPARING STATE :bureauMessage is null ");
                    	//Create the NOTIFIER etc
                        copyFileFromExternalToInternalArea(uow);
                        prepareBureauResults(uow);
                        m_state = BureauReturnRequestState.STATE_2_PRE_PARSING;
                    }
                    break;

                case BureauReturnRequestState.STATE_2_PRE_PARSING:
                    //Only applicable for the file upload; a message received
                	// from the JMS listener skips this state
            		preParseBureauResults(uow,this);
                                  	
                    m_state = BureauReturnRequestState.STATE_3_PROCESSING;
                    break;

                case BureauReturnRequestState.STATE_3_PROCESSING:
                  //Will be the case for XML document received from JMS Listener
                    if (m_bureauMessage != null) {
                        log.debug( "PROCESSING STATE :stage1 - bureaumessage is not null");
                        createBureauNotifier();
                        log.debug( "PROCESSING STATE :stage2");
                        
                        processBureauMessageResults(uow);
                        log.debug( " PROCESSING STATE :stage3");
                        m_recordsProcessed = 1;
                        m_bureauMessage = null;
                        m_state = BureauReturnRequestState.STATE_6_PROCESSED;
                    } 
                  //Only applicable for the file upload
                    else {
	                    log.debug( "PROCESSING STATE : stage1 - bureaumsf is null");
	                    createInterpreter();
	                    log.debug( "PROCESSING STATE :stage2");
	                    processBureauResults( uow);
	                    log.debug( " PROCESSING STATE :stage3");
                    }
                    break;
                case BureauReturnRequestState.STATE_4_PROCESSING_FAILED:
                case BureauReturnRequestState.STATE_5_CANCELLED:
                case BureauReturnRequestState.STATE_6_PROCESSED:
                    // Completed, nothing more to do.
                    break;
                default:
                    logAndAlarm("Bureau Return Request is in an invalid"
                            + " state, this needs to be investigated by SDS support.");
            }//end of switch
        }//end of try
        catch (InvalidBatchReturnException e) {
            // We treat this as a cancelled return file.
            m_state = BureauReturnRequestState.STATE_5_CANCELLED;
            // Abandon anything we've done and return.
            throw new WorkflowException(e.getMessage());
        }//end of catch
        catch (ReturnProcessingFailedException e) {
            // Abandon anything we've done and return.
            throw new WorkflowException(e.toString());
        }//end of catch
        finally {
            if (isComplete()) {
                // Consignment complete, so clean up the batch return
                // file from the FTP site
                removeBatchReturnFile();
            }//end of if isComplete
        }//end of finally
    }//end of moveToNextState

    public boolean processSubTxn(WorkflowWithSubTxns workflow)
        throws WorkflowException {
      return false;
    }//end of processSubTxn

    public boolean subTxnsInNextStateChange() {
      return false;
    }//end of subTxnsInNextStateChange

    public String[] getRequiredResources() {
      return new String[0];
    }//end of getRequiredResources

    public boolean isComplete() {
        return m_state == BureauReturnRequestState.STATE_6_PROCESSED
            || m_state == BureauReturnRequestState.STATE_5_CANCELLED;
    }//end of isComplete

    public BigDecimal getPrimaryKey() {
        return  m_primaryKey;
    }//end of getPrimaryKey

    public long getPriority() {
        return 100;
    }//end of getPriority

    public void processEvent(int eventNumber, Object data) {
    }//end of processEvent

    public void setParentWorkflow(Workflow parentWorkflow)
            throws WorkflowException {
        m_parentWorkflow = parentWorkflow;
    }//end of setParentWorkflow

    public Workflow getParentWorkflow() throws WorkflowException {
        return m_parentWorkflow;
    }//end of getParentWorkflow

    public BureauNotifier getBureauNotifier() {
        return m_bureauNotifier;
    }//end of getBureauNotifier

    public BatchReturnInterpreter getReturnInterpreter() {
        return m_returnInterpreter;
    }//end of getReturnInterpreter
    
    private void copyFileFromExternalToInternalArea(UnitOfWork uow)
        throws WorkflowException, InvalidBatchReturnException,
                ReturnProcessingFailedException {     
          if (getCopyFile()) {
                            
                 // First create unique filename for the internal area filename.
                 // this takes the external filename and adds a unique identifier
                 // to it to prevent clashes.
                 String uniqueFilename = m_bureauFileName;
                  int posOfDot = uniqueFilename.lastIndexOf('.');
                  if( posOfDot != -1)
                    uniqueFilename = uniqueFilename.substring(0,posOfDot);
                    
                  uniqueFilename =  uniqueFilename + "-BR" + m_primaryKey.toString() 
                                        + "-" + UniqueFilenameGenerator.getInstance().getUniqueFilename()
                                        + ".xml";
              if (log.isTraceEnabled())
                  log.trace("copyFileFromExternalToInternalArea() Copying file "+m_bureauFileName+" to " + uniqueFilename);
              
              BatchRetrieverDispatcherFactory factory = null;      
              BatchReturnCopier copier = null;
              try {
                  factory = BatchRetrieverDispatcherFactory.getInstance();
              }
              catch (BatchRetrieverDispatcherFactoryException e) {
                  String message = "Unable to get an instance of the BatchRetrieverDispatcherFactory";
                  log.error(message, e);
                  throw new WorkflowException(message + ": " + e.getMessage());
              }//end of try/catch
              
              try {
                  copier = factory.getBatchReturnCopier(true);
              }
              catch (BatchRetrieverDispatcherFactoryException e) {
                  String message = "Unable to get an instance of the BatchReturnCopier";
                  log.error(message, e);
                  throw new WorkflowException(message + ": " + e.getMessage());
              }//end of try/catch
              try {
                  copier.doCopy(m_bureauFileName, uniqueFilename);
              }
		        catch (FTPConnectionClosedException de) {
				      String message = "Unable to copy batch return " + de.getMessage();
					  log.error(message,de);				   
				   	  log.trace(" Workflow re-trying due to problem in FTP server connection.");
					  try {
						log.debug("Waiting 30 seconds...");			
						Thread.sleep(30000);	
					  } catch (Exception e) {
					  	log.warn("Sleep interrupted");	
					  }	
				  	  throw new WorkflowException(message + ": "+ de.getMessage());		
				  }
             catch (RetrieveException re) {
                  if (re.getFailCode() == RetrieveException.FILE_DOES_NOT_EXIST) {
                     String msg = "Bureau Return File " 
                                + m_bureauFileName
                                + " does not exist.";
                     log.error(msg);
                     // Alarm and error to MQ
                     uow.registerObject(ProviderError.createBureauReturnConsignmentReject
                                    (this, 100, 
                                     msg));
                     if (m_destinationType != null) {
                        notifyError(getError(FILE_NOT_FOUND, msg));
                     }//end of if m_destinationType
                     throw new InvalidBatchReturnException(msg + "; Error Code: " 
                                        + 100);
                  }//end of if re.getFailCode
                  else {
                      String message = "Unable to copy batch return - problem reading data stream";
                      log.error(message, re);
                      // Alarm to MQ.
                      Message.alarm(re.getMessage());
                      throw new WorkflowException(message + ": " + re.getMessage());
                  }//end of else
                
              }
              catch (DispatchException de) {
                  String message = 
                      "Unable to copy batch return - problem writing data stream: "
                      + de.getMessage();
                  log.error(message, de);
                  // Alarm to MQ.
                  Message.alarm(message);
                   throw new WorkflowException(message);
              }//end of catch
              catch (TransportException te) {
                  if (te.getMessage().indexOf("Null stream returned retrieveing file") > -1) {
                     String msg = "Unable to copy the BRF " + m_bureauFileName + 
                                  ", check for file permissions or file may not exist";
                     log.warn(msg, te);
                     // Alarm to MQ.
                     uow.registerObject(ProviderError.createBureauReturnConsignmentReject
                                    (this, 101, 
                                    msg));
                     notifyError
                     (getError(FILE_COULD_NOT_BE_OPENED, msg));              
                     throw new InvalidBatchReturnException(msg);
                  }//end of if Null streamreturned
                  else {
                      String message = 
                          "Unable to copy batch return - transport problem";
                      log.error(message, te);
                      throw new WorkflowException(message + ": " + te.getMessage());
                  }//end of else
              }//end of catch
              m_affinaFileName =  uniqueFilename;  
        }//end of if getCopyFile 
        else {
            // No copy, so set external and internal names equal.
            m_affinaFileName =  m_bureauFileName;
        }//end of else
      }//end of copyFileFromExternalToInternalArea
      
      private void copyFileFromDBToInternalArea(UnitOfWork uow)
      throws WorkflowException, InvalidBatchReturnException,
              ReturnProcessingFailedException {     
        if (getCopyFile()) {
                          
               // First create unique filename for the internal area filename.
               // this takes the external filename and adds a unique identifier
               // to it to prevent clashes.
               String uniqueFilename = m_bureauFileName;
                int posOfDot = uniqueFilename.lastIndexOf('.');
                if( posOfDot != -1)
                  uniqueFilename = uniqueFilename.substring(0,posOfDot);
                  
                uniqueFilename =  uniqueFilename + "-BR" + m_primaryKey.toString() 
                                      + "-" + UniqueFilenameGenerator.getInstance().getUniqueFilename()
                                      + ".xml";
            if (log.isTraceEnabled())
                log.trace("copyFileFromDBToInternalArea() Copying file "+m_bureauFileName+" to " + uniqueFilename);
            
            BatchRetrieverDispatcherFactory factory = null;      
            try {
                factory = BatchRetrieverDispatcherFactory.getInstance();
            }
            catch (BatchRetrieverDispatcherFactoryException e) {
                String message = "Unable to get an instance of the BatchRetrieverDispatcherFactory";
                log.error(message, e);
                throw new WorkflowException(message + ": " + e.getMessage());
            }//end of try/catch
            
            String localInboundDirectory = null;
            try {
                factory.getBatchReturnCopier(true);
            }
            catch (BatchRetrieverDispatcherFactoryException e) {
                String message = "Unable to get an instance of the BatchReturnCopier";
                log.error(message, e);
                throw new WorkflowException(message + ": " + e.getMessage());
            }//end of try/catch
            try {
            	// Read the directory from the System Property localbatch.internal.outbound
            	localInboundDirectory = System.getProperty("localbatch.internal.outbound", ".");
            	// Get the Message
            	String sin = new String(this.m_bureauMessage);
            	log.trace("After retreiving from DB" + sin);
				// Get the File Handle
				PrintWriter out = new PrintWriter(new FileOutputStream(localInboundDirectory + "\\"+ uniqueFilename));
				// Write to the File
				out.println(sin);
				// Close the File
				out.close();
            }
            catch (Exception e) {
               log.warn("Failed to write to " + localInboundDirectory +"\\"+uniqueFilename, e);
               throw new WorkflowException(e.getMessage());
            }
                                          
            m_affinaFileName =  uniqueFilename;           
      }else {
          // No copy, so set external and internal names equal.
          m_affinaFileName =  m_bureauFileName;
      }//end of else
    }//end of copyFileFromDBToInternalArea

    private BureauError getError(int errorCode, String desc) {
        return new BureauError(m_bureauFileName, errorCode, new Date(), desc );
    }

    private void notifyError(BureauError err) 
        throws WorkflowException, ReturnProcessingFailedException 
    {
        String msg = "GenericBureauReturnRequest.notifyError(): Failed to notify bureau";
        try {
            createBureauNotifier();
            m_bureauNotifier.notifyError(err);
        }
        catch (NoExternalBureauException nob) {
            log.error(msg + ", no bureau reference.", nob);
            throw new WorkflowException("No external bureau exception encountered: " + nob.getMessage());
        }//end of catch
        catch (BureauNotificationFailedException bnf) {
            log.error(msg + ", notification failed.", bnf);
            throw new WorkflowException("Bureau notification failed: " + bnf.getMessage());
        }//end of catch
    }//end of notifyError


    /**
     * Providing access to the external/bureau file name.
     * @return String representing the bureau file name (external
     *         file name)
     */
    public String getBureauFilename() {
      return m_bureauFileName;
    }//end of getBureauFilename


 /**
  * Returns a string version of the bureau return request object.
  * Returns the identifying field Primary Key, the state and
  * receipt time.
  * @return String representing the bureau return request object.
  */
  public String toString() {
    StringBuffer bureauId;
    if (m_bureau != null) {
      if (m_bureau.getArea() != null && m_bureau.getArea().getScope() != null) {
        bureauId = new StringBuffer(m_bureau.getArea().getScope().getName());
      }//end of if m_bureau.getArea
      else {
        bureauId = new StringBuffer("<null>");
      }//end of else m_bureau.getArea
      bureauId.append("/").append(m_bureau.getDestinationId());
    }//end of if m_bureau
    else {
      bureauId = new StringBuffer("<null>/<null>");
    }//end of else m_bureau
    StringBuffer buf = 
        new StringBuffer("GenericBureauReturnRequest: requestOID=");
    buf.append(m_primaryKey);
    buf.append(",requestTime=").append(m_requestTime);
	buf.append(",BureauReturnFileName=").append(m_bureauFileName);
	buf.append(",AffinaReturnFileName=").append(m_affinaFileName);
    buf.append(",bureau=").append(bureauId.toString());
    buf.append(",recordsProcessed=").append(m_recordsProcessed);
    buf.append(",state=").append(
        BureauReturnRequestState.getDescription(m_state));
    return buf.toString();
  }//end of toString

    public WorkflowReturn workflowMessage(WorkflowData workflow) {
        try
        {
            moveToNextState();
        }
        catch (WorkflowException we)
        {
            log.error("Error moving to next state", we);
            Message.progressMessage(we.getMessage());

            if (m_state == BureauReturnRequestState.STATE_5_CANCELLED)
            {
                return WorkflowReturn.createFailed("GenericBureauReturnRequest: BureauReturnRequestState = CANCELLED", we);
            }
            else
            {
                return WorkflowReturn.createRetrying(0,"Workflow exception caught", we);
            }
        }
        if (m_state == BureauReturnRequestState.STATE_6_PROCESSED) {
            return WorkflowReturn.createCompleted();
        }

        if (m_state == BureauReturnRequestState.STATE_5_CANCELLED)
        {
            return WorkflowReturn.createFailed("GenericBureauReturnRequest: BureauReturnRequestState = CANCELLED", null);
        }
        return WorkflowReturn.createSucceeded();
    }//end of workflowMessage

    public WorkflowReturn workflowEvent(WorkflowData workflow, int eventNumber, Serializable data) {
        return WorkflowReturn.createSucceeded();
    }//end of workflowEvent

    public WorkflowReturn workflowTimedOut(WorkflowData workflow) {
        return WorkflowReturn.createFailed("GenericBureauReturnRequest: workflow timed out", null);
    }//end of workflowTimedOut

    public WorkflowReturn workflowJoin(WorkflowData workflow, boolean succeeded, WorkflowData readOnlyChildData) {
        return WorkflowReturn.createSucceeded();
    }//end of workflowJoin

    public WorkflowReturn workflowFullyJoined(WorkflowData workflow) {
        return WorkflowReturn.createSucceeded();
    }//end of workflowFullyJoined

    public void setWorkflowStubOID(BigDecimal stubOID)
    {
    }//end of setWorkflowStubOID

    public String getProfilingContext(WorkflowData workflow) {
        	return "GenBurRet " + BureauReturnRequestState.getDescription(m_state);
    }//end of getProfilingContext


    public String getLoggingContext(WorkflowData workflow) {
        return "GenBurRet["
            + getPrimaryKey().toString()
            + ((m_bureauFileName!=null)? ":" + m_bureauFileName :"")
            +"]";
    }//end of getLoggingContext

    /**
     * Indicate any special locking characteristics required by the workflow.
     * By default, no special indication is given.
     * @return Boolean.TRUE if workflow always needs to be locked
     *         Boolean.FALSE if workflow should never be locked
     *         null otherwise
     */
    public Boolean shouldLockWorkflow() {
        return null; // no special indication
    }//end of shouldLockWorkflow

    public Timestamp getRequestTime() {
        return m_requestTime;
        }//end of getRequestTime
        
        public String getTrackingId() {
        return null;
        }//end of getTrackingId

    public void updateRecordsFailed() {
        m_recordsFailed++;
    }//end of updateRecordsFailed

    public int getRecordsFailed() {
        return m_recordsFailed;
    }//end of getRecordsFailed
    
   public void processMessageReturn( UnitOfWork uow,BureauReturnRequest bureauRequestMessage)
	throws InvalidBatchReturnException, ReturnProcessingFailedException {
		log.trace("About to Parse the Bureau Message");
		this.parseMessage(uow,bureauRequestMessage.getBureauReturnMessage());
		log.trace("Completed parsing Bureau Message");
	}//process msg return ends


	private void parseMessage(UnitOfWork uow, String bureauMessage) throws InvalidBatchReturnException, ReturnProcessingFailedException {
		try {
			BureauReturnMessage brm = MessageBuilder.parseBureauReturnMessage(bureauMessage);
			log.debug(" bureau msg is parsed :"+brm.toString());
			log.debug(" call processBureauElement");
			processBureauElement(uow, brm.getBureau());
			log.debug("call processMessageElement ");
			processMessageElement(uow, brm);
			log.debug(" parse message exit()");
		} catch(JAXBException e) {
			String errMsg = "Failure parsing message (JAXB): " + e.getMessage();
			log.warn(errMsg, e);
			handleInvalidBatchInDom4jParser(uow, getError(INVALID_FILE_FORMAT, errMsg), e);
		}
	}
	private void processBureauElement(UnitOfWork uow, BureauType bureau) throws InvalidBatchReturnException, ReturnProcessingFailedException {
        try {
        	log.trace(" processBureauElement - enter()");	
            if (bureau == null) {
                handleInvalidBatchInDom4jParser(uow, getError(INVALID_FILE_FORMAT, "Return file missing Bureau Id Element."));
            }
            else {
                log.trace("Bureau: scope=" + bureau.getScope() + ", name=" + bureau.getId());

                m_bureau = BureauDestination.locate(uow, bureau.getScope(), bureau.getId());           
                if (m_bureau == null) {
                    String errMsg = "No Bureau Destination in SDS for bureau destination: bureau="
                                        + bureau.getScope() + "/" + bureau.getId();
                    log.warn(errMsg);
                    handleInvalidBatchInDom4jParser(uow, getError(INVALID_BUREAU_ID, errMsg));
                }
                else {
                   m_bureauNotifier.setBureauID(bureau.getScope(), bureau.getId());
                }
            }
        }
        catch (InvalidBureauIdException e) {
                log.warn(e);
                handleInvalidBatchInDom4jParser(uow, getError(INVALID_BUREAU_ID, e.getMessage()));
        }
        catch (MultipleBureauIdException e) {
                log.warn(e);
                handleProcessingFailInDom4jParser("Multiple Bureau Destinations exist in the SDS db for bureau destination: scope="
                    + bureau.getScope() + ", id=" + bureau.getId() + ", INVALID SDS CONFIGURATION");
        }
	log.trace("processBureauElement - exit()");
    };

	
	private void processMessageElement(UnitOfWork m_uow, BureauReturnMessage bm) throws InvalidBatchReturnException, ReturnProcessingFailedException {
		log.debug(" processMessageElement - enter()");
		TrackingReferenceType trn = null;
		try {
			trn = bm.getTrackingReference();
			if(trn==null){
				handleInvalidBatchInDom4jParser(m_uow, getError(INVALID_FILE_FORMAT,
                        			"Return file is missing the TrackingReference element"));

				return ;
			}
			bureauReturnRequestDetail = new BureauReturnRequestDetail(trn.getId(), this,0);
			if (log.isTraceEnabled()) {
                log.trace("DeliveryPackageResult: TRN: scope=" + trn.getScope() + ", id=" + trn.getId());
            }//end of if log.isTraceEnabled
			Scope scope = Scope.locate(m_uow, trn.getScope()); 
			DeliveryPackageLocator m_usingLocator = m_bureau.getPackageLocator();
			log.debug(" processmessage Element - stage1");
			if(scope == null) {
				BureauError err = getError(INVALID_TRACKING_REFERENCE, 
                                "Unable to Locate Delivery Package specified in BureauReturnFile (Invalid Scope): scope=" 
                                + trn.getScope() + ", id=" + trn.getId());
                err.setTRN(trn.getScope(), trn.getId());
				handleInvalidRecordInDom4jParser(m_uow, err);
				return;
			}
			DeliveryPackage readOnlyPkg = m_usingLocator.getPackage(m_uow, trn.getId(), scope);
			log.debug(" got package - stage2");
    		    if (readOnlyPkg == null) {
                BureauError err = getError(INVALID_TRACKING_REFERENCE, 
                                "Unable to Locate Delivery Package specified in BureauReturnFile: scope=" 
                                + trn.getScope() + ", id=" + trn.getId());
                err.setTRN(trn.getScope(), trn.getId());
				handleInvalidRecordInDom4jParser(m_uow, err);
				return;
			}
			log.debug(" createing validator- stage3");
			m_returnDataValidator = ReturnDataValidatorFactory.createReturnDataValidator(readOnlyPkg.getCardPlatform());	
			DeliveryPackage dp = (DeliveryPackage) m_uow.registerExistingObject(readOnlyPkg);
			BureauReturnMessage.Pass pass = bm.getPass();
			RejectionType fail = bm.getFail();
			if (pass != null) {
				log.debug(" pass is not null - call processPass element");
				this.processPass(m_uow, dp, bm, pass);
			}else if (fail != null) {
				processFail(m_uow,dp,bm, fail);
				// state 1 means the record was already counted as failed
				if (bureauReturnRequestDetail.getState() != 1) {
                						updateRecordsFailed();
                    	bureauReturnRequestDetail.setState(2);
				}//end of nested if bureauReturnRequestDetail
            }else{
            	handleInvalidBatchInDom4jParser(m_uow, getError(INVALID_FILE_FORMAT,
                        					"DeliveryPackageResult had neither Pass or Fail element, invalid result."));
            }//end of if pass & fail
            m_uow.registerObject(bureauReturnRequestDetail);            					
		}catch(ScopeNotFoundException e){
			String errMsg = "Unable to Locate Delivery Package specified in BureauReturnFile (Scope not found): scope=" 
                    + trn.getScope() + ", id=" + trn.getId();
            log.warn(errMsg, e);
                BureauError err = getError(INVALID_TRACKING_REFERENCE, errMsg);
                err.setTRN(trn.getScope(), trn.getId());
            handleInvalidRecordInDom4jParser(m_uow, err);
		}catch(DuplicateDeliveryPackageException e){
			String errMsg = "Multiple Delivery Packages exist in the SDS db: scope=" + 
                            trn.getScope() + ", id=" + trn.getId() + ", INVALID SDS CONFIGURATION";
            log.warn(errMsg, e);
            handleProcessingFailInDom4jParser(errMsg, e);	
		} 
		log.debug(" processMessageElement - exit()");
	}//end of processMessageElement

	
	private void processPass(UnitOfWork m_uow, DeliveryPackage pkg, BureauReturnMessage result, BureauReturnMessage.Pass pass) throws InvalidBatchReturnException, ReturnProcessingFailedException {
		log.debug(" processPass enter()");
		boolean validationRequired = true;
		if ((pkg.getState() != DeliveryPackage.STATE_1_WITHDEL)
            && (pkg.getState()!= DeliveryPackage.STATE_2_UNFULF) && (pkg.getState() != DeliveryPackage.STATE_7_ONHOLD)) {
			String errMsg = "DeliveryPackage is not expecting results: scope=" + pkg.getScope().getName()
                            + ", id=" + pkg.getPackageId();
                log.warn(errMsg);
                BureauError err = getError(PACKAGE_RESULTS_NOT_EXPECTED, errMsg);
                err.setTRN(pkg.getScope().getName(), pkg.getPackageId());
			handleInvalidRecordInDom4jParser(m_uow, err);
			return;
		}//end of if not expecting results		
		DeliveryPackageResult dpResult = new DeliveryPackageResult(pkg.getPackageId(), pkg.getScope(), pkg.getClientId(), 
                                                0, "Delivery of package to bureau was successful.");
        
            java.sql.Date date = new java.sql.Date(result.getCardPersonalisationDate().longValue());
            dpResult.setDateApplied(date);
            /** validate the card personalisation date */
            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.setLenient(false);
            try {
                cal.setTime(date);
                                /** only extract the date fields that are validated */
                int year=0 ;
                int month=0 ;
                int day=0 ;
                year = cal.get(java.util.Calendar.YEAR);
                month = cal.get(java.util.Calendar.MONTH);
                day = cal.get(java.util.Calendar.DAY_OF_WEEK);
    
                /**Check the main components of the date*/
                if (year <1970 || year >8099 || month < 0 || month > 11 || day < 1 || day > 7 ) {
                    String errMsg = "Invalid CardPersonalisationDate " + date.toString()  
                                    + " supplied)";
                    log.warn(errMsg);
                    BureauError err = getError(INVALID_CARD_PERSO_DATE, errMsg);
                    err.setTRN(pkg.getScope().getName(), pkg.getPackageId());
                    handleInvalidRecordInDom4jParser(m_uow, err);
                    return;
                }//end of if year month day validity check
            }//end of try
            catch (Exception e) {
                log.trace("Exception caught while validating the CardPersonalisationDate " +e.toString());
                String errMsg = "Invalid CardPersonalisationDate " + date.toString()  
                                + " supplied)";
                log.warn(errMsg, e);
                BureauError err = getError(INVALID_CARD_PERSO_DATE, errMsg);
                err.setTRN(pkg.getScope().getName(), pkg.getPackageId());
                handleInvalidRecordInDom4jParser(m_uow, err);
                return;
            }//end of try
		BureauReturnMessage.Pass.CardIdentifier cardId = pass.getCardIdentifier();
		TrackingReferenceType trn = result.getTrackingReference();
		if ((cardId.getValue() != null) && (!cardId.getValue().equals(""))) {
				dpResult.addResultDataElement(new EncodingDataStoreElement("ChipId", cardId.getValue()));
				log.debug(" read card and set as chipId in dpResult");
		}else{
			BureauError err = getError(200, "Unable to find CardId in the request file");
			err.setTRN(trn.getScope(), trn.getId());			
            handleInvalidRecordInDom4jParser(m_uow, err);                       				
			return;	
		}		
		log.debug(" reading productionData");
		List productionDataList = pass.getProductionData();

		// map for validator to use
		Map productionDataMap = new HashMap();
		if (productionDataList != null) {
			log.debug(" production data is not null");
			Iterator iter = productionDataList.iterator();
			NVPType nvp = null;
			while(iter.hasNext()){
				nvp = (NVPType)iter.next();
				dpResult.addResultDataElement(new EncodingDataStoreElement(nvp.getName(), nvp.getValue()));
				if (nvp.getName().equalsIgnoreCase("ValidateBRF") && nvp.getValue().equalsIgnoreCase("false")) {
					// do not validate
					validationRequired = false;
				} else {
					productionDataMap.put(nvp.getName(), nvp.getValue());
				}
			}
		} else {
			log.debug("DeliveryPackageResult has no production data.");
		}//end of else if no production data

		// add the GP.IIN from the fulfilment data to the results and the validation data
		DataStoreElement gpiinElement = null;
		if (validationRequired) {
			gpiinElement = pkg.getFulfilmentDataElement("GP.IIN");
		}
		if(gpiinElement !=null){
			log.debug(" gpiinElement is not null");
			String gpiin = (String) gpiinElement.getValue();
			dpResult.addResultDataElement(new EncodingDataStoreElement("GP.IIN", gpiin));
			productionDataMap.put("GP.IIN", gpiin);
		}

		if(m_returnDataValidator != null && validationRequired){
			try{
				log.debug(" call validateProductionData for productionData");
				m_returnDataValidator.validateProductionData(productionDataMap);
			}
			catch (ReturnDataValidatorException e){
				String errMsg = "Invalid Package Results: " + e.getMessage();
                    log.warn(errMsg, e);	
                    BureauError err = getError(INVALID_PACKAGE_RESULTS, errMsg);
                    err.setTRN(pkg.getScope().getName(), pkg.getPackageId());			
				handleInvalidRecordInDom4jParser(m_uow, err);
				return;
			}
		}
		List opResultList =	pass.getOperationResults();
		log.debug(" got OperationResults from PASS element");
		Iterator iter = pkg.getOperations();
		boolean invalidRecord = false;
		if(opResultList!=null && validationRequired){
			Iterator resultIter = null;
			while(iter.hasNext()){
				boolean found = false;
				AddOperation operation = (AddOperation)iter.next();
				resultIter = opResultList.iterator();
				String resultAID = null;
				OperationResult operationResult = null;
				while(resultIter.hasNext() && !found){
					BureauReturnMessage.Pass.OperationResults opResult = (BureauReturnMessage.Pass.OperationResults)resultIter.next();
					resultAID = null;
					if(opResult.getOperationId().equalsIgnoreCase(operation.getId())){
						if(opResult.getAID()!=null){
							resultAID = ByteArrayUtilities.ByteBufferToStr(opResult.getAID(), opResult.getAID().length);
							if(resultAID!=null && resultAID.equalsIgnoreCase(operation.getAID())){
								if(log.isTraceEnabled()){
									log.trace("Found results for operation: id="+operation.getId()+" aid="+resultAID);
								}//end of if log.isTraceEnabled
								operationResult = new OperationResult(true,"Bureau operation successful for AID: "
                                                        + resultAID);
                              operationResult.setOperationId(operation.getId());
								dpResult.addOperationResult(operationResult);	
								// matched results are removed so that leftovers can be detected
										resultIter.remove();						
								found=true;
							}else{
								BureauError err = getError(INVALID_OPERATION_RESULTS, 
                                                    "AID does not match original operation AID, invalid return record: result="
                                                        + resultAID + ", operation=" + operation.getAID());
                                    err.setTRN(pkg.getScope().getName(), pkg.getPackageId());
                            	handleInvalidRecordInDom4jParser(m_uow, err);
                            	invalidRecord = true;
                            	
								return;
							}	
						}else{
							BureauError err = getError(INVALID_OPERATION_RESULTS, "AID of operation in return is INVALID or empty.");
                                err.setTRN(pkg.getScope().getName(), pkg.getPackageId());
                            handleInvalidRecordInDom4jParser(m_uow, err);
                            invalidRecord = true;
							return;
						}	
					}//only do something if operations IDs match					
				}//end of while resultIter.hasNext()
				if(!found){
                                BureauError err = getError(OPERATION_RESULTS_NOT_FOUND, 
							"No operation results received for operation id=" + operation.getAID());
                                err.setTRN(pkg.getScope().getName(), pkg.getPackageId());
					handleInvalidRecordInDom4jParser(m_uow, err);
                    invalidRecord = true;
					return;
                }//read all results to to make sure
			}//end of while iter.hasNext()
//    now check any results left to see if they are invalid (not a pair up)
			resultIter  = opResultList.iterator();
			if(resultIter.hasNext()){
				log.debug(" unexpected elements - throwing exception");
				BureauReturnMessage.Pass.OperationResults opResult = (BureauReturnMessage.Pass.OperationResults)resultIter.next();
				BureauError err = getError(OPERATION_RESULTS_NOT_EXPECTED, 
                                                        "Operation results not expected, operation id=" + opResult.getOperationId());
                            err.setTRN(pkg.getScope().getName(), pkg.getPackageId());
				handleInvalidRecordInDom4jParser(m_uow, err);
                invalidRecord = true;
				return;			
			}//end of if resultIter.hasNext()
		}else{
			log.debug(" Operation results are null.");
//			check if it was expected
			if(iter.hasNext() && validationRequired){
				log.debug(" .. but dp pkg has oper results..so throw exception");
				BureauError err = getError(INVALID_OPERATION_RESULTS, "No operations returned, but operations expected.");
                            err.setTRN(pkg.getScope().getName(), pkg.getPackageId());
				handleInvalidRecordInDom4jParser(m_uow, err);
                invalidRecord = true;	
				return;	
			}else{// no operations were expected or results passed
				log.debug("No operations expected, no operation results received.");
			}//end of not expecting operations
		}
  	    try {
            if (!invalidRecord) {
            	log.debug( " pass results to dp ..which will validate");
                pkg.results(m_uow, dpResult );
            }//end of if invalidRecord == false
		}//end of try
		catch (InvalidStateException e) {
            String errMsg = "DeliveryPackage is not expecting results: scope=" + pkg.getScope().getName()
                                + ", id=" + pkg.getPackageId();
            log.warn(errMsg, e);
            BureauError err = getError(PACKAGE_RESULTS_NOT_EXPECTED, errMsg);
            err.setTRN(pkg.getScope().getName(), pkg.getPackageId());
            invalidRecord = true;
            handleInvalidRecordInDom4jParser(m_uow, err);
		}//end of catch InvalidStateException e
		catch (InvalidArgumentException e) {
            String errMsg = "DeliveryPackageResult sent to DP is invalid: scope="
                            + pkg.getScope().getName()
                            + ", id=" + pkg.getPackageId() + ": " + e.getMessage();
            log.warn(errMsg, e);
            invalidRecord = true;
            handleProcessingFailInDom4jParser(errMsg, e);
		}//end of catch InvalidArgumentException e
       if (!invalidRecord) {
       		log.debug(" time to delete data in sds");
            pkg.setFulfilmentData(null);
            pkg.setDestinationSpecificData(null);
            pkg.setOperationsToNull(m_uow);
        }//end of if invalidRecord==false
    }//end of processPass	
		

	
	private void processFail(UnitOfWork m_uow, DeliveryPackage pkg, BureauReturnMessage result, RejectionType fail) throws InvalidBatchReturnException, ReturnProcessingFailedException {
		int bureauCode = fail.getErrorCode().intValue();
		String message = null;
		if ((pkg.getState() != DeliveryPackage.STATE_1_WITHDEL)
            && (pkg.getState()!= DeliveryPackage.STATE_2_UNFULF) && (pkg.getState() != DeliveryPackage.STATE_7_ONHOLD)) {
                BureauError err = getError(PACKAGE_RESULTS_NOT_EXPECTED, 
                                "DeliveryPackage is not expecting results: scope=" + pkg.getScope().getName()
                                + ", id=" + pkg.getPackageId());
                err.setTRN(pkg.getScope().getName(), pkg.getPackageId());
                handleInvalidRecordInDom4jParser(m_uow, err);
                return;
        }//end of DeliveryPackage is not expecting results
		int sdsCode = 9999;
		switch (bureauCode) {
			case -200:
				sdsCode = 1;
				message = "Card was not produced due to failure (bureauCode=" + bureauCode + ")";
			break;
            case -210: 
                sdsCode = 3;
                message = "Card was not produced as request was cancelled (bureauCode=" + bureauCode + ")";
            break;
            default: {
                if ( (bureauCode > -211) || (bureauCode < -299) ) {
                    BureauError err = getError(INVALID_PACKAGE_RESULTS, 
                                    "Unknown DeliveryPackage failure error: error=" + bureauCode 
                                    + ", scope=" + pkg.getScope().getName() + ", id=" + pkg.getPackageId());
                    err.setTRN(pkg.getScope().getName(), pkg.getPackageId());
                    handleInvalidRecordInDom4jParser(m_uow, err);
                    return;
                }//end of if bureauCode outside -299..-211
                else {
                    message = fail.getDescription() + " ";
                    sdsCode = bureauCode;
                }//end of else
             }//end of default
		}//end of switch bureauCode
		DeliveryPackageResult dpResult = new DeliveryPackageResult(pkg.getPackageId(), pkg.getScope(), pkg.getClientId(), sdsCode, message);
		dpResult.setDateApplied(new java.sql.Date(result.getCardPersonalisationDate().longValue()));
		
//                with fail we need to pass success or failure so that the DP statemachine gets the right state
		try{
			pkg.results(m_uow, dpResult);	
		}//end of try
		catch (InvalidStateException e) {
            String errMsg = "DeliveryPackage is not expecting results: scope="
                                + pkg.getScope().getName()
                                + ", id=" + pkg.getPackageId();
            log.warn(errMsg, e);
            BureauError err = getError(PACKAGE_RESULTS_NOT_EXPECTED, errMsg);
            err.setTRN(pkg.getScope().getName(), pkg.getPackageId());
            handleInvalidRecordInDom4jParser(m_uow, err);
		}//end of catch InvalidStateException e
		catch (InvalidArgumentException e) {
            String errMsg = "DeliveryPackageResult sent to DP is invalid: scope="
                            + pkg.getScope().getName() + ", id=" + 
                            pkg.getPackageId() + ": " + e.getMessage();
            log.warn(errMsg, e);
            handleProcessingFailInDom4jParser(errMsg, e);
		}//end of catch InvalidArgumentException e
	}//end of processFail

	public void handleProcessingFailInDom4jParser(String msg) throws ReturnProcessingFailedException {
        handleProcessingFailInDom4jParser(msg, null);
    }//end of handleProcessingFailInDom4jParser

    public void handleProcessingFailInDom4jParser(String msg, Exception e) throws ReturnProcessingFailedException {
        if (e == null) {
            log.error(msg);
        }//end of if e
        else {
            log.error(msg, e);
        }//end of else
        throw new ReturnProcessingFailedException(msg);
    }//end of handleProcessingFailInDom4jParser

    public void handleInvalidBatchInDom4jParser(UnitOfWork m_uow, BureauError error) throws InvalidBatchReturnException {
        handleInvalidBatchInDom4jParser(m_uow, error, null);
    }//end of handleInvalidBatchInDom4jParser

    public void handleInvalidBatchInDom4jParser(UnitOfWork m_uow, BureauError error, Exception e) 
        throws InvalidBatchReturnException 
    {
        try {
            if (e == null) {
                log.error(error.toString());
            }//end of if e
            else {
                log.error(error.toString(), e);
            }//end of else
            m_uow.registerObject(ProviderError.createBureauReturnConsignmentReject
                (this, error.getErrorCode(), error.getDescription() ));
            notifyError(error);
        }//end of try
        catch (WorkflowException we) {
            log.warn(we);
            throw new InvalidBatchReturnException(we.toString());
        }//end of catch WorkflowException we
        catch (ReturnProcessingFailedException we) {
            log.warn(we);
            throw new InvalidBatchReturnException(we.toString());
        }//end of catch ReturnProcessingFailedException we
    }//end of handleInvalidBatchInDom4jParser

    public void handleInvalidRecordInDom4jParser(UnitOfWork m_uow, BureauError error) 
        throws InvalidBatchReturnException 
    {
        bureauReturnRequestDetail.setState(1);
        updateRecordsFailed();
        m_uow.registerObject(ProviderError.createBureauReturnRecordReject
                (bureauReturnRequestDetail, error.getErrorCode(), error.getDescription() ));
        handleInvalidRecordInDom4jParser(error, null);
    }//end of handleInvalidRecordInDom4jParser
    
    public void handleInvalidRecordInDom4jParser(BureauError error, Exception e)
        throws InvalidBatchReturnException
    {
        try {
            if (e == null) {
                log.error(error.toString());
            }//end of if e
            else {
                log.error(error.toString(),e);
            }//end of else
        
            // notify the bureau
            notifyError(error);
        }
        catch (WorkflowException we) {
            log.warn(we);
            throw new InvalidBatchReturnException(we.toString());
        }
        catch (ReturnProcessingFailedException we) {
            log.warn(we);
            throw new InvalidBatchReturnException(we.toString());
        }
        
    }//end of handleInvalidRecordInDom4jParser
    
    
}
