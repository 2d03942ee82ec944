package com.evvalio.sds.bureaudestination;

import java.io.Serializable;

/**
 * Constants for describing the state of BureauReturnRequest objects.
 */

public class BureauReturnRequestState implements Serializable {

    /**
     * Indicates that the bureau return request is waiting for completion.
     */
    public static final String PENDING_STATE = "PENDING";

    /**
     * Indicates that the bureau return request is preparing for completion.
     */
    public static final String PREPARING_STATE = "PREPARING";

    /**
     * Intermediate state similar to preparing.
     */
    public static final String VALIDATING_STATE = "VALIDATING";

    /**
     * Intermediate state similar to preparing.
     */
    public static final String PROCESSING_STATE = "PROCESSING";

    /**
     * Indicates that the bureau return request is in the process of cancelling itself.
     */
    public static final String CANCELLING_STATE = "CANCELLING";

    /**
     * Indicates that the bureau return request has been cancelled.
     */
    public static final String CANCELLED_STATE = "CANCELLED";

    /**
     * Indicates that the bureau return request has completed successfully.
     */
    public static final String COMPLETE_STATE = "COMPLETE";

    /**
     * Indicates that the bureau return request finished processing, but will be not marked as complete until the
     * archiving / cleanup is completed.
     */
    public static final String TIDY_PRE_COMPLETE_STATE = "TIDY_PRE_COMPLETE";

    /**
     * Indicates that the Bureau Return Request has been cancelled but will be not marked as cancelled until the
     * archiving / cleanup is completed.
     */
    public static final String TIDY_PRE_CANCELLED_STATE = "TIDY_PRE_CANCELLED";

    /***************************************************************************************************************
     * State values for normal states.
     **************************************************************************************************************/
    /**
     * Indicates that the bureau return request is waiting for completion.
     */
    public static final int PENDING = 0;

    /**
     * Indicates that the bureau return request is preparing for completion.
     */
    public static final int PREPARING = 1;

    /**
     * Intermediate state similar to preparing.
     */
    public static final int VALIDATING = 2;

    /**
     * Intermediate state similar to preparing.
     */
    public static final int PROCESSING = 3;

    /**
     * Indicates that the bureau return request is in the process of cancelling itself.
     */
    public static final int CANCELLING = 4;

    /**
     * Indicates that the bureau return request has been cancelled.
     */
    public static final int CANCELLED = 5;

    /**
     * Indicates that the bureau return request has completed successfully.
     */
    public static final int COMPLETE = 6;

    /**
     * Indicates that the bureau return request finished processing, but will be not marked as complete until the
     * archiving / cleanup is completed.
     */
    public static final int TIDY_PRE_COMPLETE = 7;

    /**
     * Indicates that the bureau return request has been cancelled but will be not marked as cancelled until the
     * archiving / cleanup is completed.
     */
    public static final int TIDY_PRE_CANCELLED = 8;

    private static final int s_startMarker = 0;
    private static final int s_endMarker = 8;

    private BureauReturnRequestState() {}

    /**
     * Return true if the status is valid.
     * 
     * @param status
     *            status.
     * @return true if the status is valid.
     */
    public static boolean validStatus(final int status) {
        return (status >= s_startMarker && status <= s_endMarker);
    }

    public static String getDescription(final int msgCode) {
        switch (msgCode) {
            case PENDING:
                return PENDING_STATE;
            case PREPARING:
                return PREPARING_STATE;
            case VALIDATING:
                return VALIDATING_STATE;
            case PROCESSING:
                return PROCESSING_STATE;
            case CANCELLING:
                return CANCELLING_STATE;
            case CANCELLED:
                return CANCELLED_STATE;
            case COMPLETE:
                return COMPLETE_STATE;
            case TIDY_PRE_COMPLETE:
                return TIDY_PRE_COMPLETE_STATE;
            case TIDY_PRE_CANCELLED:
                return TIDY_PRE_CANCELLED_STATE;
            default:
                return "UNKNOWN Bureau Return Request STATE (internal error!)";
        }
    }
}
