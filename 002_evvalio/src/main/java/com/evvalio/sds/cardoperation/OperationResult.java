package com.evvalio.sds.cardoperation;

import com.evvalio.sds.deliverypackage.DeliveryPackageResult;
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Iterator;

/**
 * The result of executing a {@link com.evvalio.sds.cardoperation.CardOperation}.  This includes a record of the status of the
 * operation and any data which needs to be returned as a result.
 */
public class OperationResult implements Serializable {

    static final long serialVersionUID = -9111978450231808404L;
    /**
     *  The database primary key.
     */
    private BigDecimal m_primaryKey;

    /** Parent delivery package result */
    private DeliveryPackageResult m_parentDPResult;
    /**
     * This is the ID of the associated operation.
     */
    private String m_operationId;

    /**
     * This value is used to record the result of an operation.
     */
    private boolean m_result;

    /**
     * This field is used to store the failure code for the operation.
     */
    private int m_failureCode;

    /**
     * This stores the message that is returned along with the result. This message is specific to this operation
     */
    private String m_resultMessage;

    /**
     * The result may have a {@link com.evvalio.standardinfrastructure.datastorage.DataStore} associated with it for extended result data.
     */
    private DataStore m_data;
    private String businessApplicationId;
	private String cardOpr;

    /**
     * No args constructor.
     */
    public OperationResult() {
        m_data = new OperationResultDataStore();
    }

    /**
     * Constructor taking all params.
     */
    public OperationResult(boolean result, String resultMessage, int failureCode) {
        this();
        m_operationId = null;
        m_result = result;
        m_resultMessage = resultMessage;
        m_failureCode = failureCode;
    }

    /**
     * Constructor taking boolean result and message only
     * Sets failure code to unknown fail code
     * @param result
     * @param resultMessage
     */
    public OperationResult(boolean result, String resultMessage) {
    	this(result, resultMessage, OperationFailCodes.UNKNOWN);
    }
    
    /**
     * Set the operation Id for this (result) object.
     * 
     * @param id The Operation Id.
     */
    public synchronized void setOperationId(String id) {
        m_operationId = id;
    }

    /**
     * Get the operation Id for this (result) object.
     * 
     * @return Operation Id.
     */
    public synchronized String getOperationId() {
        return m_operationId;
    }

    /**
     * Determine from the {@link com.evvalio.sds.cardoperation.OperationResult} whether the {@link com.evvalio.sds.cardoperation.CardOperationImpl} was successful.
     * 
     * @return <code>true</code> if the {@link com.evvalio.sds.cardoperation.CardOperationImpl} executed successfully.
     */
    public synchronized boolean isSuccessful() {
        return m_result;
    }

    /**
     * This method can be called to find out what message was returned during the execution of the {@link com.evvalio.sds.cardoperation.CardOperationImpl}.
     * 
     * @return The result message.
     */
    public synchronized String getMessage() {
        return m_resultMessage;
    }

    /**
     * This method can be called to set the message returned to the associated {@link com.evvalio.sds.cardoperation.CardOperationImpl}.
     * 
     * @param msg The result message.
     */
    public synchronized void setMessage(String msg) {
        m_resultMessage = msg;
    }

    /**
     * Get the failure code returned by the {@link com.evvalio.sds.cardoperation.CardOperationImpl} execution.
     * 
     * @return the failure code
     */
    public synchronized int getFailureCode() {
        return m_failureCode;
    }

    /**
     * This method can be called to set the failure code for the associated {@link com.evvalio.sds.cardoperation.CardOperationImpl}.
     * 
     * @param code The failure code.
     */
    public synchronized void setFailureCode(int code) {
        m_failureCode = code;
    }

    /**
     * Set the parent delivery package result.
     *
     * @param dpr The parent DeliveryPackageResult.
     */
    public synchronized void setParentDPR(DeliveryPackageResult dpr) {

        m_parentDPResult = dpr;
    }

    /**
     * This allows data to be retrieved from the result data store.
     * 
     * @return An {@link Iterator} for the result {@link DataStore}, or <code>null</code> if there is none.
     */
    public Iterator getData() {
        if (m_data != null) {
            OperationResultDataStore store = getOpResult();
            if (store != null) {
                return store.getElements();
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * This method should be called after the {@link com.evvalio.sds.cardoperation.CardOperationImpl} has been executed and the result populated with
     * possible return values.
     * 
     * @return A Copy of the result data store containing any additional data.
     */
    public synchronized OperationResultDataStore getOperationResult() {
        OperationResultDataStore store = getOpResult();
        OperationResultDataStore storeCopy = new OperationResultDataStore();
        if (store != null) {
            storeCopy.copyFrom(store);
        }
        return storeCopy;
    }

    private synchronized OperationResultDataStore getOpResult() {
        return (OperationResultDataStore) m_data;
    }

    /**
     * This method adds a data element to the {@link com.evvalio.sds.cardoperation.OperationResult}.
     * 
     * @param element A {@link com.evvalio.standardinfrastructure.datastorage.DataStoreElement} to add to the result data store.
     */    
    public synchronized void addDataElement(DataStoreElement element) {
        if (element != null) {  // being tolerant!
            getOpResult().addElement(element);
        }
    }

    public String toString() {
        return new StringBuilder().
                append("OperationResult: id=").append(m_operationId).
                append(", success=").append(m_result).
                append(", failCode=").append(m_failureCode).append("(").append(OperationFailCodes.toString(m_failureCode)).
                append(")").append(", msg=").append(m_resultMessage).
                append(",cardOpr=").append(cardOpr).
                append(",businessApplication = ").append(businessApplicationId).
                toString();
    }

	public void setBusinessApplicationId(String businessApplicationId) {
		this.businessApplicationId = businessApplicationId;
	}

	public void setCardOprType(String cardOpr) {
		this.cardOpr = cardOpr;
	}
	
	public String getBusinessApplicationId(){
		return this.businessApplicationId;
	}
	
	public String getCardOprType(){
		return this.cardOpr;
	}
}
