/*
 * Turns each delivery callback into a labelled, newline-separated text block and hands it to
 * Message.progressMessage, after a trace call naming the callback. The two result callbacks build
 * the same five-field block from the DestinationResult; the unit of work and destinationId
 * arguments are not read. No state is kept between calls, so each callback stands alone.
 */
package com.evvalio.sds.destination;

import com.evvalio.standardinfrastructure.systemlogging.Message;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Destination listener which reports delivery results as progress messages.
 */
public class DestinationListenerImpl implements DestinationListener {

    public DestinationListenerImpl() {
        super();
    }

    @Override
    public void deliveryPosted(UnitOfWork uow, String destinationId, DestinationResult result) {
        // Each call builds its own local buffer, so output from overlapping callbacks is not
        // interleaved.
        StringBuffer resultParameters = new StringBuffer("");
        Message.trace("DestinationResult#deliveryPosted");
        int m_resultCode = result.getResultCode();
        // Only result code 0 counts as SUCCESS; any other value, e.g. 3 or -1, is reported as
        // FAIL.
        String success = m_resultCode == 0 ? "SUCCESS" : "FAIL";
        resultParameters.append("\n DESTINATION RESULT ");
        resultParameters.append("\n Destination Id               : " + result.getDestination());
        resultParameters.append("\n Destination Scope Id         : " + result.getDestinationScope());
        resultParameters.append("\n Destination CardId           : " + result.getCardId());
        resultParameters.append("\n Destination Result           : " + success);
        resultParameters.append("\n Destination Result Message   : " + result.getMessage());
        Message.progressMessage(resultParameters.toString());
    }

    @Override
    public void deliveryComplete(UnitOfWork uow, String destinationId, DestinationResult result) {
        StringBuffer resultParameters = new StringBuffer("");
        Message.trace("DestinationResult#deliveryComplete");
        int m_resultCode = result.getResultCode();
        String success = m_resultCode == 0 ? "SUCCESS" : "FAIL";
        resultParameters.append("\n DESTINATION RESULT ");
        // Unlike deliveryPosted, the destination id is trimmed here, so a null destination throws
        // NullPointerException instead of printing null.
        resultParameters.append("\n Destination Id               : " + result.getDestination().trim());
        resultParameters.append("\n Destination Scope Id         : " + result.getDestinationScope());
        resultParameters.append("\n Destination CardId           : " + result.getCardId());
        resultParameters.append("\n Destination Result           : " + success);
        resultParameters.append("\n Destination Result Message   : " + result.getMessage());
        Message.progressMessage(resultParameters.toString());
    }

    @Override
    public void deliveryProgress(int totalElements, int elementsComplete, int elementsFailed, long estimatedDeliveryTime) {
        Message.trace("DestinationResult#deliveryProgress");
        StringBuffer result = new StringBuffer("");
        result.append("\n DESTINATION RESULT ");
        result.append("\n Total Elements     : " + totalElements);
        result.append("\n Elements Completed : " + elementsComplete);
        result.append("\n Elements Failed    : " + elementsFailed);
        // The estimate is printed as the raw long, with no unit conversion or formatting.
        result.append("\n Estimated Time     : " + estimatedDeliveryTime);
        Message.progressMessage(result.toString());
    }

}
