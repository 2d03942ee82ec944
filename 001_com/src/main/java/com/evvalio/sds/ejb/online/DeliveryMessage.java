package com.evvalio.sds.ejb.online;

import java.io.Serializable;

/**
 *  Transfer from client to server, and back. Facilitates card transactions by defining one or more
 *  command scripts, any resulting data, and more.  Essentially passive.
 */

public class DeliveryMessage implements Serializable
{
    /** Script and (optional) meessage to be consumed by card */
    private CardScript cardScript;

    /** Card-provided-info relative to progress of current delivery operation (may be <code>null</code>) */
    private DeliveryProgressInfo progressInfo;

    /** Final result informaiton provided to describe result of delivery operation as a whole.  If non-null, then operation is considered to be complete. */
    private DeliveryResultsInfo resultsInfo;

    /**
     *  Create empty message.  The basic pattern used in the Services Delivery Service is to allow a series
     *  of card-executable commands (e.g. SELECT, LOAD, INSTAL, etc.) to be sent in a batch, to execute
     *  those commands in a single operation, and finally send back the result of executing all of the batched commands.
     *  <p>
     *  For a given delivery operation, there should first be an instance of this class created
     *  and one or more of the populate methods invoked to assign card commands (i.e. scripts) to the instance.
     *  Only one script at a time can be assigned to an instace of this class, but it can be reused later in the operation
     *  to assign additional scripts.
     *  <p>
     *  For each assigned script, whether or not there is a final result class set (e.g. is last one of batch) is
     *  a decison left up to the operation creator.  The process, in the most basic sense, is simply to send a
     *  DeliveryMessage with an assigned command, to receive a result, and to send that result along with an additional command if necessary
     *  and to receive that response, and so on.  Once the call is made and any final result required returns
     *  as non-null, the operation has completed.
     */
    public DeliveryMessage()
    {
    }

    /**
     *  Create a message with a specified card-script to execute.
     *
     *  @param  cardScript  The script that the card should execute and a message
     *          to be presented to the end-user.
     *
     */
    public DeliveryMessage(CardScript cardScript)
    {
        this(cardScript, null, null);
    }

    /**
     *  Create a message with script and progress info.  This constructor is called
     *  by web application when preparing to send command back to card, but doesn't want
     *  to lose any progress information provided by previous card result.
     *
     *  @param  cardScript  The script that the card should execute and a message
     *          to be presented to the end-user.
     *
     *  @param  progressInfo    The progress information to retain.
     */
    public DeliveryMessage(CardScript cardScript, DeliveryProgressInfo progressInfo)
    {
        this(cardScript, progressInfo, null);
    }

    /**
     *  Create a message with a final result.  This is the result that the client applet
     *  should return as a final status to the web application.
     *
     *  @param  resultsInfo The result to use as final one.
     */
    public DeliveryMessage(DeliveryResultsInfo resultsInfo)
    {
        this(null, null, resultsInfo);
    }

    /**
     *  Full parameter constructor, which supports for all optional parameters to be specified.
     *
     *  @param  cardScript  The script that the card should execute.
     *
     *  @param  progressInfo    The progress information to retain.
     *
     *  @param  resultsInfo The result to use as final one.
     */
    private DeliveryMessage(CardScript cardScript, DeliveryProgressInfo progressInfo, DeliveryResultsInfo resultsInfo)
    {
        this.cardScript = cardScript;
        this.progressInfo = progressInfo;
        this.resultsInfo = resultsInfo;
    }

    /**
     *  Set the card script associated with this message.
     *
     *  @param  cardScript  The script that the card should execute and a message
     *          to be presented to the end-user.
     */
    public void setCardScript(CardScript cardScript)
    {
        this.cardScript = cardScript;
    }

    /**
     *  Get the card script associated with this message.
     *
     *  @return The card script or <code>null</code> if no associated one.
     */
    public CardScript getCardScript()
    {
        return cardScript;
    }

    /**
     *  Set the delivery progress information, which can be transmitted at any time.
     *
     *  @param  progressInfo    The progress information to retain.
     */
    public void setProgressInfo(DeliveryProgressInfo progressInfo)
    {
        this.progressInfo = progressInfo;
    }

    /**
     *  Retrieve delivery operation progress information that may be associated with
     *  this message.
     *
     *  @return The progress information or <code>null</code> if none.
     */
    public DeliveryProgressInfo getProgressInfo()
    {
        return progressInfo;
    }

    /**
     *  Set the final result information, causing entire operation to be considered complete.
     *
     *  @param  resultsInfo The result to use as final one.
     */
    public void setResultsInfo(DeliveryResultsInfo resultsInfo)
    {
        this.resultsInfo = resultsInfo;
    }

    /**
     *  Get the final result information, if any (to signal conclusion of batched script operation,
     *  or <code>null</code> if the operation is not complete.
     *
     *  @return The final result (and thereby indicate completion of the entier operation) or <code>null</code> if not complete.
     */
    public DeliveryResultsInfo getResultsInfo()
    {
        return resultsInfo;
    }

    /**
     *  Check if final results have been set, thus indicating that operation has concluded.
     *
     *  @return <code>true</code> if results have been set, thereby indicating this message represents a logical
     *          end of a particular batch request.
     */
    public boolean isFinal()
    {
        return resultsInfo != null;
    }

    public String toString()
    {
        return "CardScript: " + cardScript + "\nProgressInfo: " + progressInfo + "\nResultsInfo: " + resultsInfo;
    }
}
//---------------------------------------------- END DeliveryMessage.java -----------------------------------------------
