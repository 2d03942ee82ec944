/*
 * Turns bureau data, bureau errors and delivery packages into XML strings for posting on a
 * providers queue, and parses incoming bureau return XML back into an object. Each builder creates
 * an object of the com.evvalio.affinainterface.sds package, fills its fields and hands it to
 * marshalToString, which creates the shared JAXB context on first use and writes formatted XML.
 * buildBureauReturnRejectMessage first checks that the error is complete, then maps its error code
 * to a negative rejection code and a file-level or record-level reject builder. getMessageType
 * gives the token for the message type that a code produces. JAXB failures are logged and
 * rethrown, as MessageBuilderException in the bureau builders and as plain Exception in the
 * delivery package builders.
 */
package com.evvalio.stdsds.jmsimpl.bureaudelivery;

import com.evvalio.affinainterface.sds.BureauReturnMessage;
import com.evvalio.affinainterface.sds.BureauReturnRejectFile;
import com.evvalio.affinainterface.sds.BureauReturnRejectRecord;
import com.evvalio.affinainterface.sds.DeliveryPackageFileAlert;
import com.evvalio.affinainterface.sds.DeliveryPackageReady;
import com.evvalio.affinainterface.sds.RejectionType;
import com.evvalio.affinainterface.sds.TrackingReferenceType;
import com.evvalio.sds.bureaudestination.BureauDataObject;
import com.evvalio.sds.bureaudestination.BureauError;
import com.evvalio.sds.bureaudestination.BureauErrorConstants;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.stdsds.jmsimpl.bureaudelivery.exception.MessageBuilderException;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.util.Calendar;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Builds SDS bureau interface messages to post on providers queue.
 * <p>
 */
public class MessageBuilder
{

    /* ============================================================================================
     * CLASS FIELDS / CONSTANTS
     * ============================================================================================
     */

    private static Logger log = Logger.getLogger(com.evvalio.stdsds.jmsimpl.bureaudelivery.MessageBuilder.class);
    
    /** Token that indicates message is BureauDeliveryFileAlert */
    public static final String BUREAU_DELIVERY_FILE_ALERT = "BureauDeliveryFileAlert";

	/** Token that indicates message is BureauReturnFileAlert */
	public static final String BUREAU_RETURN_FILE_ALERT = "BureauReturnFileAlert";

    /** Token that indicates message is BureauReturnRejectFile */
    public static final String BUREAU_RETURN_REJECT_FILE = "BureauReturnRejectFile";

    /** Token that indicates message is BureauReturnRejectRecord */
    public static final String BUREAU_RETURN_REJECT_RECORD = "BureauReturnRejectRecord";
    
    /** Token that indicates message is DeliveryPackage */
    public static final String DELIVERY_MESSAGE_ALERT = "DeliveryPackage";    

    /**
     * Shared context for the whole interface package, created by the first marshalToString call
     * and reused after that; parseBureauReturnMessage does not use it and builds its own context
     * on every call.
     */
    private static JAXBContext jc = null;
    /* ============================================================================================
     * CONSTRUCTOR
     * ============================================================================================
     */

    private MessageBuilder() { /* no instantiation */ }

    
    /* ============================================================================================
     * PUBLIC METHODS
     * ============================================================================================
     */

    /**
     * Creates a <code>DeliveryPackageFileAlert</code> message (i.e., a 
     * <code>MessageAlert</code> xml message for input file load on the SDS 
     * bureau interface) to post on providers queue.
     * @param alertData <code>BureauDataObject</code> with alert data.
     * @return String with serialized xml <code>DeliveryPackageFileAlert</code>.
     * @throws MessageBuilderException if the <code>DeliveryPackageFileAlert</code> xml message
     * cannot be built.
     */
    public static String buildDeliveryPackageFileAlertMessage(BureauDataObject alertData)
            throws MessageBuilderException 
	{
        String alert = null;
        
		try {
		    // Only the file name and issuing system are copied from alertData; a null alertData
		    // raises a NullPointerException, which is not caught here and reaches the caller
		    // unwrapped.
		    DeliveryPackageFileAlert fileAlert = new DeliveryPackageFileAlert();
            fileAlert.setFileName(alertData.getFilename());
            fileAlert.setIssuingSystem(alertData.getIssuingSystem());
            
            alert = marshalToString(fileAlert);
		}
		catch(JAXBException jaxbe) { 
		    Message.error("Error building DeliveryPackageFileAlert xml message: "+jaxbe, jaxbe);
			// MessageBuilderException only takes a message string, so the JAXB exception survives
			// as text here and as the cause in the log entry, not as a chained cause.
			throw new MessageBuilderException("Error building DeliveryPackageFileAlert xml message: "+jaxbe);
        }
        
        return alert;
    }

    /**
     * Creates a <code>BureauReturnReject*</code> message to post on providers 
     * queue, based on the content of the given <code>BureauError</code>.
     * @param error <code>BureauError</code> with data to build the return reject message.
     * @return String with serialized xml <code>BureauReturnReject</code>.
     * @throws MessageBuilderException if BureauError is missing required data parameter(s) for the
     * error code or if the error code is of an invalid type.
     */
    public static String buildBureauReturnRejectMessage(BureauError error) throws MessageBuilderException
    {
        String rejectMessage = null;
        
        // verify BureauError object has required data
        if (!error.isComplete()) {
            // The completeness check runs before the switch, so an incomplete error is logged and
            // thrown without any XML being built, whatever its code.
            String msg = "SDS bureau error is missing required data parameter(s): "+error.toString();
            Message.error(msg);
            throw new MessageBuilderException(msg);
        }
            
        // The description is read once and passed unchanged into the rejection of whichever
        // builder the code selects.
        String desc = error.getDescription();
        
        // process according to error code, mapping it to the interface rejection code
        switch (error.getErrorCode())
        {
        // Each case pairs a bureau error constant with a fixed interface rejection code and a
        // message shape: file-level rejects carry the file name, record-level rejects carry the
        // tracking reference. For example FILE_NOT_FOUND becomes a BureauReturnRejectFile with
        // error code -19110.
        case BureauErrorConstants.FILE_NOT_FOUND:
            rejectMessage = buildBureauReturnRejectFileMessage(-19110, error, desc);
            break;

        case BureauErrorConstants.FILE_COULD_NOT_BE_OPENED:
            rejectMessage = buildBureauReturnRejectFileMessage(-19120, error, desc);
            break;
            
        // Two error constants share one rejection code, so the interface message cannot tell them
        // apart; only the description differs.
        case BureauErrorConstants.INVALID_FILE_FORMAT:
        case BureauErrorConstants.INVALID_FILE_DATA_FIELD:
            rejectMessage = buildBureauReturnRejectFileMessage(-19060, error, desc);
            break;
            
        case BureauErrorConstants.INVALID_FILE_RECORD_COUNT:
            rejectMessage = buildBureauReturnRejectFileMessage(-19070, error, desc);
            break;
            
        // Both tracking-reference and package-id errors become record rejects with the same code.
        case BureauErrorConstants.INVALID_TRACKING_REFERENCE:
        case BureauErrorConstants.INVALID_PACKAGE_ID:
            rejectMessage = buildBureauReturnRejectRecordMessage(-19170, error, desc);
            break;
            
        case BureauErrorConstants.PACKAGE_RESULTS_NOT_EXPECTED:
            rejectMessage = buildBureauReturnRejectRecordMessage(-19410, error, desc);
            break;
            
        // Unlike the other listed codes, this one yields no message: it is logged and thrown as
        // MessageBuilderException.
        case BureauErrorConstants.PACKAGE_RESULTS_NOT_FOUND:
            {
                String msg = "SDS bureau error code 203 (PACKAGE_RESULTS_NOT_FOUND) is not supported " +
                        "on the standard bureau interface: "+error.toString();
                Message.error(msg);
                throw new MessageBuilderException(msg);
            }
            
        case BureauErrorConstants.INVALID_PACKAGE_RESULTS:
        case BureauErrorConstants.INVALID_OPERATION_RESULTS:
            rejectMessage = buildBureauReturnRejectRecordMessage(-19420, error, desc);
            break;
            
        case BureauErrorConstants.OPERATION_RESULTS_NOT_EXPECTED:
            rejectMessage = buildBureauReturnRejectRecordMessage(-19450, error, desc);
            break;
            
        case BureauErrorConstants.OPERATION_RESULTS_NOT_FOUND:
            rejectMessage = buildBureauReturnRejectRecordMessage(-19430, error, desc);
            break;
            
        case BureauErrorConstants.INVALID_CARD_PERSO_DATE:
            rejectMessage = buildBureauReturnRejectRecordMessage(-19470, error, desc);
            break;
            
        case BureauErrorConstants.INVALID_BUREAU_ID:
            rejectMessage = buildBureauReturnRejectFileMessage(-19260, error, desc);
            break;

        case BureauErrorConstants.INVALID_MCD_PUBLIC_KEY:
            rejectMessage = buildBureauReturnRejectFileMessage(-19090, error, desc);
            break;
            
        case BureauErrorConstants.BUREAUBEAN_NOT_FOUND:
            rejectMessage = buildBureauReturnRejectFileMessage(-19460, error, desc);
            break;

        // Any code that is not listed above is logged and thrown, so this method never returns
        // null for a complete error.
        default:
            Message.error("SDS bureau error code is invalid: "+error.toString());
            throw new MessageBuilderException("SDS bureau error code is invalid: "+error.toString());
        }
        
        return rejectMessage;
    }
    
    /**
     * Classifies an error code by the same grouping the builders use: codes sent to
     * buildBureauReturnRejectFileMessage give BUREAU_RETURN_REJECT_FILE, and codes sent to the
     * record builder give BUREAU_RETURN_REJECT_RECORD. It does not check isComplete, and since the
     * switch has no default it returns null for any other code.
     */
    public static String getMessageType(BureauError error)
    {
		String messageType = null;
		switch (error.getErrorCode())
		{
			case BureauErrorConstants.FILE_NOT_FOUND:
			case BureauErrorConstants.FILE_COULD_NOT_BE_OPENED:
			case BureauErrorConstants.INVALID_FILE_FORMAT:
			case BureauErrorConstants.INVALID_FILE_DATA_FIELD:
			case BureauErrorConstants.INVALID_FILE_RECORD_COUNT:
			case BureauErrorConstants.INVALID_BUREAU_ID:
			case BureauErrorConstants.INVALID_MCD_PUBLIC_KEY:
			case BureauErrorConstants.BUREAUBEAN_NOT_FOUND:
			{
				messageType = BUREAU_RETURN_REJECT_FILE;
				break;
			}
			case BureauErrorConstants.INVALID_TRACKING_REFERENCE:
			case BureauErrorConstants.INVALID_PACKAGE_ID:
			case BureauErrorConstants.PACKAGE_RESULTS_NOT_EXPECTED:
			case BureauErrorConstants.PACKAGE_RESULTS_NOT_FOUND:
			case BureauErrorConstants.INVALID_PACKAGE_RESULTS:
			case BureauErrorConstants.OPERATION_RESULTS_NOT_EXPECTED:
			case BureauErrorConstants.OPERATION_RESULTS_NOT_FOUND:
			case BureauErrorConstants.INVALID_OPERATION_RESULTS:
			case BureauErrorConstants.INVALID_CARD_PERSO_DATE:
			{
				messageType = BUREAU_RETURN_REJECT_RECORD;
				break;
			}
		}
		
		return messageType;
    	
    }
    
    /**
     * Builds a file-level reject holding the error's file name and a rejection whose code is the
     * given int as a BigInteger, the current time and the given description. For example code
     * -19110 with desc "x" gives a rejection with error code -19110 and description "x". It is
     * public, so a caller can pass any code and bypass the mapping in
     * buildBureauReturnRejectMessage.
     */
    public static String buildBureauReturnRejectFileMessage(int code, BureauError error, String desc) throws MessageBuilderException
    {
    	String message = null;
        // create a BureauReturnRejectFile object    	
    	try{
	        BureauReturnRejectFile fileError = new BureauReturnRejectFile();
	        fileError.setFileName(error.getFileName());
	        RejectionType rejection = new RejectionType(); 
	        rejection.setErrorCode(BigInteger.valueOf(code));
	        // The timestamp is taken when the message is built, not when the bureau error
	        // happened.
	        rejection.setDateAndTime(Calendar.getInstance());
	        rejection.setDescription(desc);
	        fileError.setFileRejection(rejection);
		    // Marshal the bureau response (i.e., the BureauReturnRejectFile object) to a string message
		    // for posting on provider's queue.
		    message = MessageBuilder.marshalToString(fileError);
	        
    	} catch (JAXBException e){
    		Message.error("Error building BureauReturnRejectFile xml message: "+ e, e);
    		throw new MessageBuilderException("Error building BureauReturnRejectRecord message: " + e);
    	}
    	
    	return message;
    }
    
    /**
     * Builds a record-level reject in the same way as the file variant, but it identifies the
     * record by a tracking reference made from the error's TRN scope and id instead of a file
     * name.
     */
    public static String buildBureauReturnRejectRecordMessage(int code, BureauError error, String desc) throws MessageBuilderException
    {
    	String message = null;

        // create a BureauReturnRejectRecord object        
    	try{
    		BureauReturnRejectRecord recordError = new BureauReturnRejectRecord();
    		TrackingReferenceType trackingRef = new TrackingReferenceType(); 
    		// Scope and id are copied as they stand; no check here that they are present beyond
    		// what isComplete did for callers that went through buildBureauReturnRejectMessage.
    		trackingRef.setScope(error.getTRNScope());
    		trackingRef.setId(error.getTRNId());
    		recordError.setTrackingReference(trackingRef);
        
    		RejectionType rejection = new RejectionType(); 
    		rejection.setErrorCode(BigInteger.valueOf(code));
    		rejection.setDateAndTime(Calendar.getInstance());
    		rejection.setDescription(desc);
    		recordError.setRecordRejection(rejection);
    		message = MessageBuilder.marshalToString(recordError);
    	} catch (JAXBException e){
    		Message.error("Error building BureauReturnRejectRecord xml message: "+ e, e);
    		throw new MessageBuilderException("Error building BureauReturnRejectRecord message: " + e);
    	}
        
       return message;
    }
    
    
    /**
     * Marshals any object bound in the interface package. It creates a new Marshaller on each call
     * and returns the writer's buffer as a string; a JAXBException is thrown to the caller, and
     * the builders wrap it.
     */
    public static String marshalToString(Object obj) throws JAXBException
    {
        StringWriter xmlwriter = null;
    	// The context is created only when it is still null, so the package lookup cost is paid
    	// once and later calls reuse it.
    	if(jc == null) jc = JAXBContext.newInstance("com.evvalio.affinainterface.sds");
        javax.xml.bind.Marshaller m = jc.createMarshaller();
        // The EncodingType system property is read on every call, so changing it affects later
        // messages; if it is not set, UTF-8 is used.
        m.setProperty(javax.xml.bind.Marshaller.JAXB_ENCODING, System.getProperty("EncodingType", "UTF-8"));
        m.setProperty(javax.xml.bind.Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        xmlwriter = new StringWriter();
        m.marshal(obj, xmlwriter);
        return xmlwriter.getBuffer().toString();

    }
    
    /**
     * Creates a <code>DeliveryPackageReady</code> xml message carrying only the
     * tracking reference of the cancelled delivery package, to post on providers queue.
     * @param alertData <code>DeliveryPackage</code> with alert data.
     * @return String with serialized xml <code>DeliveryPackageReady</code>.
     * @throws Exception if the xml message cannot be built.
     */
    public static String buildDeliveryPackageCancelledMessage(DeliveryPackage alertData)
    	throws Exception 
	{
	    String alert = null;
	    
		try {
		    // The cancelled message carries only the tracking reference, made from the scope's
		    // name and the package id; the other DeliveryPackageReady fields are left unset.
		    DeliveryPackageReady fileAlert = new DeliveryPackageReady();
		    TrackingReferenceType trackRef = new TrackingReferenceType();
		    trackRef.setScope(alertData.getScope().getName());
		    trackRef.setId(alertData.getPackageId());
		    fileAlert.setTrackingReference(trackRef);
		    
		    alert = marshalToString(fileAlert);
		}
		catch(JAXBException jaxbe) { 
		    Message.error("Error building DeliveryPackageFileAlert xml message: "+jaxbe, jaxbe);
			// A plain Exception is thrown here, so callers must catch Exception rather than
			// MessageBuilderException.
			throw new Exception("Error building DeliveryPackageFileAlert xml message: "+jaxbe);
	    }
	    
	    return alert;
	}
    
    /**
     * Builds the ready message with the same tracking reference as the cancelled message plus
     * plastic number, card id, email and expiration date. A null scope or expiry date raises a
     * NullPointerException that is not caught here.
     */
    public static String buildDeliveryPackageFileReadyMessage(DeliveryPackage alertData, String plasticNumber, String email)
	throws Exception 
	{
		String alert = null;
		
		try {
			DeliveryPackageReady fileAlert = new DeliveryPackageReady();
			TrackingReferenceType trackRef = new TrackingReferenceType();
			trackRef.setScope(alertData.getScope().getName());
			trackRef.setId(alertData.getPackageId());
			fileAlert.setTextualPlasticNumber(plasticNumber);
			fileAlert.setTrackingReference(trackRef);
			// The expiration date is sent as the numeric value returned by getTime(), wrapped in a
			// BigInteger, not as a formatted date.
			fileAlert.setDPExpirationDate(BigInteger.valueOf(alertData.getDateExpired().getTime()));
			fileAlert.setCardId(alertData.getCardId());
			fileAlert.setEmail(email);
			alert = marshalToString(fileAlert);
		}
		catch(JAXBException jaxbe) { 
			Message.error("Error building DeliveryPackageFileAlert xml message: "+jaxbe, jaxbe);
			throw new Exception("Error building DeliveryPackageFileAlert xml message: "+jaxbe);
		}
		
		return alert;
	}    
    
    /**
     * Parses bureau return XML into a BureauReturnMessage. A new JAXB context and unmarshaller are
     * made on every call, and the input is fed through a SAX reader set up here rather than the
     * default one.
     */
    public static com.evvalio.affinainterface.sds.BureauReturnMessage parseBureauReturnMessage(String bureauMessage)
    		throws JAXBException
    {
        // Unmarshal the string message into a bureau response object for error processing.
        javax.xml.bind.JAXBContext jc = JAXBContext.newInstance("com.evvalio.affinainterface.sds");
        
        javax.xml.bind.Unmarshaller m_unmarshaller = jc.createUnmarshaller();

        // parse without resolving external entities
        XMLReader xmlReader;
        try {
            // Namespace awareness is turned on because JAXB matches elements by their
            // namespace-qualified names; the two feature switches stop the parser from loading
            // external general and parameter entities.
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            xmlReader = spf.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException | SAXException e) {
            // Parser setup failures are wrapped so that callers only handle JAXBException, the
            // same type that unmarshalling throws.
            throw new JAXBException(e);
        }

        // The cast assumes that the root element maps to BureauReturnMessage; a different root
        // type from the package raises ClassCastException.
        return (com.evvalio.affinainterface.sds.BureauReturnMessage) m_unmarshaller.unmarshal(
                    new SAXSource(xmlReader, new InputSource(new StringReader(bureauMessage))));
    }    
}
