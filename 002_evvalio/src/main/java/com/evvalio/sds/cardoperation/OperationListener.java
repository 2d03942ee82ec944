package com.evvalio.sds.cardoperation;

/**
 * A {@link com.evvalio.sds.cardoperation.OperationListener} is notified when a {@link com.evvalio.sds.cardoperation.CardOperation} completes.
 * 
 */
public interface OperationListener {

    /**
     * Called when a card operation has completed. The operation is passed into the method for
     * informational purposes. This method is essentially a post-processing notification that the operation has completed.
     * 
     * @param operation
     *            The operation that has just completed.
     * @param result
     *            The result of the operation.
     */
    public void operationComplete(CardOperation operation, OperationResult result);
}
