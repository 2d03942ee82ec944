package com.evvalio.sds.deliverypackage;

import com.evvalio.sds.cardoperation.CardOperation;
import com.evvalio.sds.cardoperation.OperationResult;
import com.evvalio.sds.deliverypackage.exception.CardTerminalException;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.deliverypackage.exception.VisitFailedException;

/**
 * 
 * This provides an interface definition for visitors who will manage
 * the delivery of a delivery package to the card terminal and will
 * return to the application the run-time results of delivery.
 * It extends the top-level DeliveryPackageVisitor and implementing
 * classes must implement the default visit methods and:
 * (1) a getResult() method that will be called at the card-operation
 * level, and
 * (2) an apply() method that will be called after visiting.
 */
public interface DeliveryVisitor extends DeliveryPackageVisitor {

	/**
	 * Gets the result for the given operation
	 * 
	 * @param addOp : The operation that the visitor will record the result for
	 * @return OperationResult : The result for the operation as a whole
	 * @throws ExternalProblemException 
	 */
	public OperationResult getResult(CardOperation addOp) throws ExternalProblemException, CardTerminalException;

	/**
	 * Applies the results of the sub-visits that have been performed on the individual operations
	 * (and also applies the overall operation result to the application domain object)
	 * @throws VisitFailedException 
	 * @throws ExternalProblemException 
	 */
	public void apply() throws VisitFailedException, ExternalProblemException;
}
