package com.evvalio.sds.ejb.online;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 *  Information provided by client about status of online delivery operation.  Passive data class.
 */

public class DeliveryProgressInfo implements Serializable
{
    /** Card serial/ID number */
    private String cardID;

    /** Date when delivery operation began on client */
    private Date startTime;

    /** Estimated number of seconds left until completion of operation (good for "get coffee" type of estimates only) */
    private long timeRemaining;

    /** Total number of messages which client anticipates sending */
    private int totalMessages;

    /** Number of messages that has been approved by card so far */
    private int messageNumber;

    /** (Optional) data map of objects that are meaningful to operaton */
    private Map optionalData;

    /**
     *  Create basic status information with information which is totally reset with each
     *  entity-entity communication.  This entity-entity specific information depends on a data
     *  object created when some initial card communication was set up and is here to facilitate progress indication
     *  (e.g. progress bars on client) and is not used to maintain and manage state for later access.
     *
     *  @param  cardID  The card serial number.
     *
     *  @param  startTime   The time that card operation initially began - will be reset if starting new operation.
     */
    public DeliveryProgressInfo(String cardID, Date startTime)
    {
        this(cardID, startTime, 0l, 0, 0, null);
    }

    /**
     *  Create full definition status information with information which is totally reset with each
     *  entity-entity communication.  This entity-entity specific information depends on a data
     *  object created when some initial card communication was set up and is here to facilitate progress indication
     *  (e.g. progress bars on client) and is not used to maintain and manage state for later access.
     *
     *  @param  cardID  The card serial number.
     *
     *  @param  startTime   The time that card operation initially began.
     *
     *  @param  timeRemaining   The number of seconds left to complete all delivery operations.
     *
     *  @param  totalMessages   Total number of messages comprising the entire set of total messages necessary
     *          to complete the delivery operation.
     *
     *  @param  messageNumber   Which number message is this one with respect to total messages which will be sent.
     *
     *  @param  optionalData    (Optional) data map of objects that are meaningful to operaton
     */
    public DeliveryProgressInfo(String cardID, Date startTime, long timeRemaining, int totalMessages, int messageNumber, Map optionalData)
    {
        this.cardID = cardID;

        this.startTime = startTime;

        this.timeRemaining = timeRemaining;

        this.totalMessages = totalMessages;

        this.messageNumber = messageNumber;

        this.optionalData = optionalData;
    }

    /**
     *  Get the card serial/ID number associated with this status.
     *
     *  @return The card serial number.
     */
    public String getCardID()
    {
        return cardID;
    }

    /**
     *  Get the time that delivery operation began.
     *
     *  @return The time that operation began or <code>null</code> if start time not set.
     */
    public Date getStartTime()
    {
        return startTime;
    }

    /**
     *  Set the number of seconds client's estimate calculates that it should take to complete entire delivery operaiton.
     *  Should be a very rough estimate - 10%, 20% accuracy is probably more than satisfactory.
     *
     *  @param  seconds The number of seconds left to complete all delivery operations (e.g. downloads).
     */
    public void setTimeRemaining(long seconds)
    {
        this.timeRemaining = seconds;
    }

    /**
     *  Get the number of seconds client estimates it'll take to completely finish operation.
     *
     *  @return The number of seconds estimated to complete operation.
     */
    public long getTimeRemaining()
    {
        return timeRemaining;
    }

    /**
     *  Set the total number of messages that client application expects to end up sending for the set
     *  of batched delivery instructions.  For example, in card download operation,
     *  client might end up sending a total of 235 messages to complete card download.  In such a case,
     *  the number 235 is what client application should specify to track their progress.
     *
     *  @param  total   The total number of messages that client expects
     *          to end up sending for this batched set of comamnds.
     */
    public void setTotalMessages(int total)
    {
        this.totalMessages = total;
    }

    /**
     *  Get the total number of messages that client application expects to send for the set
     *  of batched delivery instructions.  For example, in card upload operation, client
     *  showing progress with a bar may want to do so based on number of total expected messages to send
     *  as well as number of messages that have already been sent via <code>setMessageNumber()</code>.
     *
     *  @return The total number of messages that client expects
     *          to end up sending for this batched set of comamnds.  For those operations where this number
     *          is unable to be determined, or not applicable, the number can be ignored.
     */
    public int getTotalMessages()
    {
        return totalMessages;
    }

    /**
     *  Set the number used to identify which number of the total messages is being sent.  For example,
     *  in card upload operation, client may end up sending out a total of 100 messages to get the card
     *  uploaded and sized appropriately - incrementing this number for each message sent, starting with
     *  1 for the first message, and the total for the last.  The server implementation can then, for example,
     *  graphically show progress and/or estiamted time-of-completion to the end-user using the client.
     *
     *  @param  num How many messages have been sent so far, or -1 if number not applicable.
     */
    public void setMessageNumber(int num)
    {
        this.messageNumber = num;
    }

    /**
     *  Get the number used to identify which number of the total messages is being sent.
     *
     *  @return Which message number of the total anticipated number of messages.
     *          For the way this number is intended, see <code>setMessageNumber()</code>
     */
    public int getMessageNumber()
    {
        return messageNumber;
    }

    /**
     *  Get the optional data map containing any objects that might be of meaningful use to the delivery operation.
     *
     *  @return The data map which may be used to transfer progress-specific objects to client during
     *          an operation, or <code>null</code> if none specified.
     */
    public Map getOptionalData()
    {
        return optionalData;
    }

    /**
     *  Get the percent completed based on how many messages were sent and how many messages were
     *  expected to be sent.
     *
     *  @return The percentage completed based on information of total number of messages and information
     *          of what message is about to be sent.
     */
    public int getPercentComplete()
    {
        return (int) (((double) messageNumber / totalMessages) * 100.0);
    }

    public String toString()
    {
        return "[cardID=" + cardID + ", startTime=" + startTime + ", timeLeft=" + timeRemaining + ", #msgs=" + totalMessages + ", msg #=" + messageNumber + ", % complete=" + getPercentComplete() + "%\noptional data=" + optionalData + "]";
    }
}
//---------------------------------------------- END DeliveryProgressInfo.java -----------------------------------------------
