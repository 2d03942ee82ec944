/*
 * Turns add, delete and command operations into APDU sequences with the APDU translator, wraps
 * each sequence in an SCML XML script tagged with the operation's label, and sends it over the
 * card connection. Every sent operation is kept as pending in apduOperations under that label.
 * When a response script arrives, handleResponseMessage parses it, finds its "OperationId=" label
 * and attaches the parsed APDU responses to the matching pending operation. getResult later
 * decodes that operation through the translator and drops it from the table, so the call order is
 * visit, response, then getResult.
 */
package com.evvalio.sdsextensions.cardsession.hyperion;

import com.evvalio.sds.cardconnection.CardConnection;
import com.evvalio.sds.cardconnection.exception.InvalidResponseException;
import com.evvalio.sds.cardoperation.AddOperation;
import com.evvalio.sds.cardoperation.CardOperation;
import com.evvalio.sds.cardoperation.CommandOperation;
import com.evvalio.sds.cardoperation.DeleteOperation;
import com.evvalio.sds.cardoperation.OperationResult;
import com.evvalio.sds.cardsession.ApduCardSession;
import com.evvalio.sds.cardsession.ClientInformation;
import com.evvalio.sds.deliverypackage.exception.CardTerminalException;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.deliverypackage.exception.VisitFailedException;
import com.evvalio.sds.ejb.online.CardScript;
import com.evvalio.sds.ejb.online.CardScriptResult;
import com.evvalio.sds.ejb.online.DeliveryMessage;
import com.evvalio.sds.translator.TranslatorFactory;
import com.evvalio.sds.translator.apdu.ApduOperation;
import com.evvalio.sds.translator.apdu.TerminalResponse;
import com.evvalio.sds.translator.exception.CryptoEngineConnectionException;
import com.evvalio.sds.translator.exception.NoTranslatorAvailableException;
import com.evvalio.sds.translator.exception.TranslationFailureException;
import com.evvalio.sdsextensions.cardsession.hyperion.exception.SCMLException;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * The session's state is the SCML helper plus the pending-operation table; the translator and
 * connection fields come from ApduCardSession and are filled by setTranslator and
 * setCardConnection.
 */
public class HyperionCardSession extends ApduCardSession {
	
	/**
	 * Built once per card id in the constructor and used for every SCML encode, serialise, parse
	 * and response conversion in this session.
	 */
	protected SCMLUtilities scmlHelper;
    /**
     * Pending operations keyed by label: an entry is added when its script is sent and removed
     * only by a successful getResult, so failed or uncollected operations stay here.
     */
    protected Hashtable apduOperations;

	

	/**
	 * An SCMLException from the helper is rethrown as a plain Exception carrying its message, so
	 * callers cannot catch the SCML type itself.
	 */
	public HyperionCardSession(ClientInformation clientInformation, String cardId) throws Exception {
		super(clientInformation, cardId);
    	this.apduOperations = new Hashtable<String, ApduOperation>();
    	try {
			scmlHelper = new SCMLUtilities(cardId);
		} catch (SCMLException e) {
			Message.error("Unable to create SCML helper class : " +  e);
			throw new Exception("Unable to create SCML helper class : " + e.getMessage());
		}
	}

	/**
	 * Does nothing: pending entries in apduOperations and the registered connection are left as
	 * they are.
	 */
	public void closeSession() {
	}

	/**
	 * Throws instead of leaving theApduTranslator null when the factory offers no APDU translator.
	 */
	public void setTranslator(TranslatorFactory translatorFactory) throws NoTranslatorAvailableException {
		theApduTranslator = translatorFactory.createApduTranslator();
		if (theApduTranslator == null)
			throw new NoTranslatorAvailableException("Unable to locate an appropriate APDU Translator.");
	}

	/**
	 * Checks come first, so a duplicate or missing id fails before any translator work. The entry
	 * is stored before sending, so the operation is already pending when its response reaches
	 * handleResponseMessage.
	 */
	public boolean visitAddOperation(AddOperation operation)
			throws VisitFailedException, ExternalProblemException {
		try {
			verifyTranslator();
			verifyOperationId(operation);
			ApduOperation newAddOperation = theApduTranslator.encodeAddOperation(operation);
			Iterator apdus = newAddOperation.getCommandIterator();
			// The same label is used in the SCML script and as the table key;
			// handleResponseMessage relies on the response carrying it back.
			String label = getLabel(operation);
			String scmlAddString = scmlHelper.SCMLToString(scmlHelper.encodeAddSequence(apdus, label));
			// The post-processed string, not the raw serialised SCML, is what goes to the card.
			scmlAddString = scmlHelper.postProcessXMLString(scmlAddString);
			apduOperations.put(label, newAddOperation);
	        // String.getBytes() with no argument encodes with the platform default charset.
	        cardConnection.sendMessage(new DeliveryMessage(new CardScript(scmlAddString.getBytes())));
	        Message.trace("HyperionCardSession.visitAddOperation(): sent operationId="+label);
	        return true;
		} catch (SCMLException e) {
			Message.error("submitAddOperation() SCML Generation Failure: " + e.getMessage());  
			e.printStackTrace(System.err);
			throw new VisitFailedException("submitAddOperation(): SCML Generation Failure: " + e.getMessage());		}
		catch (TranslationFailureException f) {
			Message.error("submitAddOperation(): Translation Failure: " + f.getMessage());  
			f.printStackTrace(System.err);
			throw new VisitFailedException("submitAddOperation(): Translation Failure: " + f.getMessage());
		} catch (CryptoEngineConnectionException c) {
			Message.error("submitAddOperation(): SCE Connection failure: " + c.getMessage());  
			c.printStackTrace(System.err);
			throw new ExternalProblemException("submitAddOperation(): SCE Connection failure: " + c.getMessage());
		}
	}

	/**
	 * Same steps and error mapping as visitAddOperation, using the translator's delete encoding
	 * and the helper's delete sequence.
	 */
	public boolean visitDeleteOperation(DeleteOperation operation)
			throws VisitFailedException, ExternalProblemException {
		try {
			verifyTranslator();
			verifyOperationId(operation);
			ApduOperation newDeleteOperation = theApduTranslator.encodeDeleteOperation(operation);
			Iterator apdus = newDeleteOperation.getCommandIterator();
			String label = getLabel(operation);
			String scmlDeleteString = scmlHelper.SCMLToString(scmlHelper.encodeDeleteSequence(apdus, label));
			scmlDeleteString = scmlHelper.postProcessXMLString(scmlDeleteString);
			apduOperations.put(label, newDeleteOperation);
	        cardConnection.sendMessage(new DeliveryMessage(new CardScript(scmlDeleteString.getBytes())));
	        Message.trace("HyperionCardSession.visitDeleteOperation(): sent operationId="+label);
	        return true;
		} catch (SCMLException e) {
			Message.error("submitDeleteOperation() SCML Generation Failure: " + e.getMessage());  
			e.printStackTrace(System.err);
			throw new VisitFailedException("submitAddOperation(): SCML Generation Failure: " + e.getMessage());		} 
		catch (TranslationFailureException f) {
			Message.error("submitDeleteOperation(): Translation Failure: " + f.getMessage());
			f.printStackTrace(System.err);
			throw new VisitFailedException("submitAddOperation(): Translation Failure: " + f.getMessage());
		} catch (CryptoEngineConnectionException c) {
			Message.error("submitDeleteOperation(): SCE Connection failure: " + c.getMessage());
			c.printStackTrace(System.err);
			throw new ExternalProblemException("submitDeleteOperation(): SCE Connection failure: " + c.getMessage());
		}
	}

	/**
	 * Same steps and error mapping as visitAddOperation, using the translator's command encoding
	 * and the helper's command sequence.
	 */
	public boolean visitCommandOperation(CommandOperation operation)
			throws VisitFailedException, ExternalProblemException {
		try {
			verifyTranslator();
			verifyOperationId(operation);
			ApduOperation newCommandOperation = theApduTranslator.encodeCommandOperation(operation);
			Iterator apdus = newCommandOperation.getCommandIterator();
			String label = getLabel(operation);
			String scmlCommandString = scmlHelper.SCMLToString(scmlHelper.encodeCommandSequence(apdus, label));
			scmlCommandString = scmlHelper.postProcessXMLString(scmlCommandString);
			apduOperations.put(label, newCommandOperation);
	        cardConnection.sendMessage(new DeliveryMessage(new CardScript(scmlCommandString.getBytes())));
	        Message.trace("HyperionCardSession.visitCommandOperation(): sent operationId="+label);
	        return true;
		} catch (SCMLException e) {
			Message.error("submitCommandOperation() SCML Generation Failure: " + e.getMessage());  
			e.printStackTrace(System.err);
			throw new VisitFailedException("submitCommandOperation() SCML Generation Failure: " + e.getMessage());		} 
		catch (TranslationFailureException f) {
			Message.error("submitCommandOperation(): Translation Failure: " + f.getMessage());
			f.printStackTrace(System.err);
			throw new VisitFailedException("submitCommandOperation(): Translation Failure: " + f.getMessage());
		} catch (CryptoEngineConnectionException c) {
			Message.error("submitCommandOperation(): SCE Connection failure: " + c.getMessage());
			c.printStackTrace(System.err);
			throw new ExternalProblemException("submitCommandOperation(): SCE Connection failure: " + c.getMessage());
		}
	}


    /**
     * Handles a response message from the Hyperion SCE.
     * The label of the response is used to find the pending operation, which then
     * receives the APDU responses parsed from the message.
	 */
	public void handleResponseMessage(CardScriptResult message)
			throws InvalidResponseException {
		// A null message or a message with a null result is only logged and ignored; it raises no
		// exception.
		if (message != null && message.getResult() != null) {
            Element responseTree = null;
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(message.getResult());
                responseTree = scmlHelper.parseSCML(bais);
            } catch (SCMLException e) {
                // Parse failures become InvalidResponseException, so callers of the response
                // handler see one exception type for bad input.
                throw new InvalidResponseException("Problem parsing the response message: "+e.toString());
            }
            //Fish the label out of the response XML
            Iterator labelIterator = scmlHelper.getLabels(responseTree).listIterator();
            String label = null;
            if (labelIterator != null) {
            	Element nextElement = null;
            	// Takes the first label whose text starts with "OperationId="; other labels are
            	// skipped. Given labels "Card" and "OperationId=42", the key becomes
            	// "OperationId=42".
            	while (labelIterator.hasNext()) {
            		nextElement = (Element) labelIterator.next();
            		if (nextElement.getText().startsWith("OperationId=")) {
            			label = nextElement.getText();
            			break;
            		}
            	}
            }
            // A response without such a label cannot be matched to any pending operation, so it is
            // rejected.
            if (label == null)
            	throw new InvalidResponseException("Unable to extract the label from the response message.");
            //Convert the XML to a list of APDU responses
            List responseList = scmlHelper.SCMLToApduList(responseTree);
            //Look up the corresponding request - this tells us the responses we are expecting.
            ApduOperation apduOperation = (ApduOperation) apduOperations.get(label);
            // Rejects a valid response whose label is not pending, for example one that was never
            // sent or was already collected by getResult.
            if (apduOperation != null) {
                apduOperation.setCommandResponseList(responseList);
            } else {
                //No request waiting for this response
                throw new InvalidResponseException("The response received was valid but no operation is expecting this response (label of received response: "+ label +")");
            }
		} 
        else {
            Message.trace("HyperionCardSession.handleResponseMessage(): Response message is null, ignoring.");
        }
	}

    /**
     * Called from clients to find out whether an operation has been done, and if so, with what results.
     *
     * @param operation CardOperation for which the status is required.
     *
     * @return OperationResult The operation results for requested operation.
     */
	public OperationResult getResult(CardOperation operation)
			throws ExternalProblemException, CardTerminalException {
		
        // Prefix used by the trace and error lines of this call.
        String logMsg = "HyperionCardSession.getResult(opId=" + operation.getId() + "): ";
        //Get the label for this operation
        String label = getLabel(operation);
        ApduOperation apduOperation = (ApduOperation)apduOperations.get(label);

        // A null return means nothing can be reported yet: the operation is not pending, or its
        // responses are absent or empty. Because an unknown operation also yields null, a null
        // result does not show whether the operation was ever sent.
        if(apduOperation == null ||
           apduOperation.getResponseIterator() == null ||
           apduOperation.getResponseIterator().hasNext() == false) {
            return null;
        }

        TerminalResponse response =  apduOperation.getTerminalResponse();
        
        // A non-null terminal response is treated as a failure report and thrown as
        // CardTerminalException. The entry is not removed, so each later call throws again.
        if(response != null)
        {
        	Message.trace(logMsg + "Terminal Response Received: " + response.toString());
        	throw new CardTerminalException(response.getFailureMessage(),
					response.getTerminalFailCode());
        }
        
		OperationResult operationResult = null;
		try 
		{
			// The decoder is chosen by the operation's runtime type. An operation of any other
			// type is logged and gets null, and its entry stays in the table.
			if (operation instanceof AddOperation)
				operationResult = theApduTranslator.decodeAddOperation(apduOperation);
			else if (operation instanceof DeleteOperation)
				operationResult = theApduTranslator.decodeDeleteOperation(apduOperation);
			else if (operation instanceof CommandOperation)
				operationResult = theApduTranslator.decodeCommandOperation(apduOperation);
			else {
				Message.error(logMsg + "Operation is of an unknown type.");
				return null;
			}
		} catch (TranslationFailureException f) {
			// A decode failure leaves the entry in place and is reported as
			// ExternalProblemException.
			throw new ExternalProblemException("Unable to translate the APDU response messages received in the response message: " + f.toString());
		}
		// Removal happens only after a successful decode, so a second getResult for the same
		// operation returns null and its id can be used again.
		apduOperations.remove(label);
        // The result's operation id is set to the label, not to the raw operation.getId().
        if (operationResult != null) operationResult.setOperationId(label);
		Message.trace(logMsg + "Result received: " + operationResult);
		return operationResult;

    }
	
	
	/**
     * Sets the APDU connection
     * 
     * @param connection CardConnection
     * 
     **/
    public void setCardConnection(CardConnection connection)
    {
        cardConnection = connection;
        // Registering this session as the response handler is what routes incoming scripts to
        // handleResponseMessage.
        connection.registerResponseHandler(this);
    }
    
	/**
	 * Verify that the supplied operation does not use an id that 
	 * is already in use by another operation in this ApduCardSession.
	 * Each operation must have a unique id.
	 * 
	 * @param operation The operation of which to verify the id.
	 * @throws VisitFailedException
	 */
	private void verifyOperationId(CardOperation operation) throws VisitFailedException {
		// A null or empty id has no usable label, so it is refused.
		if (operation.getId() == null || operation.getId().length() == 0) {
			throw new VisitFailedException("Operation has no Id specified, all operations MUST specify an id.");
		}
		// Only pending labels count as duplicates, so the id of an operation already collected by
		// getResult can be visited again.
		if (apduOperations.containsKey(getLabel(operation))) {
			throw new VisitFailedException("Duplicate operation id encountered in Delivery Package, all operation ids in a Delivery Package MUST be unique. operationId=" + operation.getId());
		}
	}

}
