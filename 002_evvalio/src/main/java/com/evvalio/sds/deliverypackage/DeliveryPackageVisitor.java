package com.evvalio.sds.deliverypackage;

import com.evvalio.sds.cardoperation.AddOperation;
import com.evvalio.sds.cardoperation.CommandOperation;
import com.evvalio.sds.cardoperation.DeleteOperation;
import com.evvalio.sds.deliverypackage.exception.CardTerminalException;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.deliverypackage.exception.VisitFailedException;

import java.io.Serializable;

/**
 * 
 * This generic visitor interface provides a mechanism for traversing the
 * Card Interaction Object structure.  These objects include all of the operation
 * types, the fulfilment data and the delivery package itself.
 * It defines abstract visit methods that are concrete in implementing
 * sub-type visitors.
 * 
 */
public interface DeliveryPackageVisitor extends Serializable{
	/**
	 * Hand-over to the visitor an AddOperation which it may process
	 * @return true if all pre-visiting initialisation completed successfully,
	 * false if not (such information will be handed to the applicable
	 * Visitor apply method who will then know to not apply the visit)
	 * @throws VisitFailedException 
	 */
	public boolean visitAddOperation(AddOperation add) 
	throws VisitFailedException, ExternalProblemException, CardTerminalException;

	/**
	 * Hand-over to the visitor an DeleteOperation which it may process
	 * @return true if all pre-visiting initialisation completed successfully,
	 * false if not (such information will be handed to the applicable
	 * Visitor apply method who will then know to not apply the visit)
	 * @throws VisitFailedException 
	 */
	public boolean visitDeleteOperation(DeleteOperation delete) 
	throws VisitFailedException, ExternalProblemException, CardTerminalException;

	
	/**
	 * Hand-over to the visitor an CommandOperation which it may process
	 * @return true if all pre-visiting initialisation completed successfully,
	 * false if not (such information will be handed to the applicable
	 * Visitor apply method who will then know to not apply the visit)
	 * @throws VisitFailedException 
	 */
	public boolean visitCommandOperation(CommandOperation command)
	throws VisitFailedException, ExternalProblemException, CardTerminalException;
	
	
	/**
	 * Hand-over to the visitor the Fulfilment Data which it may process
	 * @return true if all pre-visiting initialisation completed successfully,
	 * false if not (such information will be handed to the applicable
	 * Visitor apply method who will then know to not apply the visit)
	 * @throws VisitFailedException 
	 */
	public boolean visitFulfilmentData(FulfilmentDataStore fulfilmentData)
	throws VisitFailedException, ExternalProblemException, CardTerminalException;
	
	
	/**
	 * Hand-over to the visitor an DeliveryPackage which it may process
	 * @return true if all pre-visiting initialisation completed successfully,
	 * false if not (such information will be handed to the applicable
	 * Visitor apply method who will then know to not apply the visit)
	 * @throws VisitFailedException 
	 */
	public boolean visitDeliveryPackage(DeliveryPackage delivPack)
	throws VisitFailedException, ExternalProblemException, CardTerminalException;
}
