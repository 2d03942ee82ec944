package com.evvalio.sds.cardoperation;

import java.io.Serializable;

/**
 * Constants used to describe the VERIFY/UNDO system for CardOperations.
 * Card operations are state machines used to execute commands on the card. Each time a command is executed, the card could be lost.
 * When the card is brought back the operation semantics for the CardOperation dictate if the operation is repeated or not.
 */
public class CardOperationState
implements Serializable
{

	public static final String PENDING_STATE = "PENDING";
	public static final String SENDING_STATE = "SENDING";
	public static final String AWAITING_RESPONSE_STATE = "AWAITING_RESPONSE";
	public static final String VERIFY_STATE = "VERIFY";
	public static final String UNDO_STATE   = "UNDO";
	public static final String COMPLETED_STATE = "COMPLETED";

    /**
     * Start marker
     */
    private static final int s_startMarker = 0;

	/**
	 * Initial state
	 */
    public static final int PENDING = 0;

    /**
     * The command is being sent
     */
    public static final int SENDING = PENDING + 1;

    /**
     * Waiting for a response for the command to be able to determine if the command succeeded or not
     */
    public static final int AWAITING_RESPONSE = SENDING + 1;

    /**
     * Card is being interrogated to determine if the command succeeded or not.
     */
    public static final int VERIFY = AWAITING_RESPONSE + 1;

	/**
	 * Operation is being undone.
	 */
    public static final int UNDO = VERIFY + 1;

	/**
	 * The operation completion status
	 */
    public static final int COMPLETED = UNDO + 1;


    private static final int s_endMarker = COMPLETED;





    /**
     * private ctor
     */
    private CardOperationState()
    {
    }



    /**
     * Returns true if provided status is defined in this class.
     * @param status to check
     * @return true if status defined
     */
    public static boolean validStatus(int status)
    {
        return (status >= s_startMarker) && (status <= s_endMarker);
    }


    /**
     * Given a msg code, return a human readable string indicating the
     * nature of the condition.
     * @param msgCode
     * @return String message describing condition.
     */
    public static String getDescription(int msgCode)
    {
        switch (msgCode)
        {
            case PENDING:
                return PENDING_STATE;

            case SENDING:
                return SENDING_STATE;

            case AWAITING_RESPONSE:
                return AWAITING_RESPONSE_STATE;

            case VERIFY:
                return VERIFY_STATE;

            case UNDO:
                return UNDO_STATE;

            case COMPLETED:
                return COMPLETED_STATE;

            default:
                return "UNKNOWN CARD OPERATION STATE (internal error!)";
        }
    }
}
