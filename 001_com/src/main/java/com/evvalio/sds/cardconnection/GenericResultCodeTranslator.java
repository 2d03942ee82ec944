/*
 * Maps delivery outcomes and terminal failure numbers onto one shared set of integer result codes,
 * and turns those codes back into names. getResult reads a DestinationResult's code; for a failed
 * or incomplete delivery it descends to the first failed delivery package, then to that package's
 * first failed operation, and picks a code from the operation's failure code. getTerminalResult
 * maps terminal failure numbers onto the same constants, several of them many-to-one.
 * resultCodeToString renders any constant either mapping returns, so both can be logged alike. No
 * state is kept, so each call depends only on its argument.
 */
package com.evvalio.sds.cardconnection;

import com.evvalio.sds.cardoperation.OperationResult;
import com.evvalio.sds.deliverypackage.DeliveryPackageResult;
import com.evvalio.sds.destination.DestinationResult;
import com.evvalio.standardinfrastructure.systemlogging.Message;

/**
 * Translates destination and terminal results into result codes.
 */
public class GenericResultCodeTranslator implements ResultCodeTranslator
{
    /**
     * SUCCESS is negative and UNKNOWN is zero, while every failure code is positive; the failure
     * codes have gaps. Any new constant also needs a case in resultCodeToString, or it prints
     * through that method's fallback text.
     */
    public static final int SUCCESS = -1;
    public static final int UNKNOWN = 0;
    public static final int NO_SCSP = 1;
    public static final int WRONG_SCSP = 2;
    public static final int UNEXPECTED_CARD_ID = 3;
    public static final int UNEXPECTED_CARD_BEHAVIOUR = 4;
    public static final int NO_READER = 11;
    public static final int USER_CANCELLED = 12;
    public static final int READER_ERROR = 14;
    public static final int CARD_ERROR = 15;
    public static final int BAD_RESULT = 17;
    public static final int NO_PCSC = 18;
    public static final int READER_SHARE = 19;
    public static final int TIME_OUT = 20;
    public static final int NO_CARD = 21;
    public static final int NO_PACKAGES_STAGED = 30;
    public static final int DELIVERY_IN_PROGRESS = 31;
    public static final int DOWNLOAD_SYSTEM_FAILURE = 32;
    public static final int CARD_COMMAND_FAILURE = 33;
    public static final int INVALID_PACKAGE = 34;
    public static final int UNSUPPORTED_TERMINAL = 35;

    @Override
    public int getResult(DestinationResult result)
    {
        // Starting at UNKNOWN means every path that assigns nothing returns 0: unlisted
        // destination codes, the logged inconsistency branches and unlisted operation failure
        // codes.
        int code = UNKNOWN;

        switch (result.getResultCode())
        {
            case 1:
            case 2:
                //  DP_FAILED or DP_INCOMPLETE
                DeliveryPackageResult dpr = result.getFirstFailedDPResult();
                // A failed or incomplete result with no failed package cannot be classified, so it
                // is logged and stays UNKNOWN.
                if (dpr != null)
                {
                    //  In case there is a bug in Destination somewhere...
                    if (dpr.getResultCode() == 0)
                    {
                        // These two branches only log the contradiction, and the code stays
                        // UNKNOWN.
                        Message.error("DeliveryPackageResult was SUCCESS for a DP_FAILED or DP_INCOMPLETE result");
                    }
                    else if (dpr.getResultCode() == 9999)
                    {
                        Message.error("DeliveryPackageResult was UNKNOWN for a DP_FAILED or DP_INCOMPLETE result");
                    }
                    else
                    {
                        // Only the first failed operation decides the code, and any later failures
                        // in the package are ignored.
                        OperationResult opr = dpr.getFirstFailedOperationResult();
                        if (opr != null)
                        {
                            switch (opr.getFailureCode())
                            {
                                case 1:
                                case 7:
                                    code = DOWNLOAD_SYSTEM_FAILURE;
                                    break;

                                //  The card did not accept the card command
                                case 2:
                                case 3:
                                case 4:
                                case 8:
                                case 9:
                                    code = CARD_COMMAND_FAILURE;
                                    break;

                                //  The delivery package contained an invalid card command
                                case 6:
                                    code = INVALID_PACKAGE;
                                    break;

                                // Failure codes not listed above, for example 5, fall through here
                                // and leave the code at UNKNOWN.
                                default:
                                    break;
                            }
                        }
                        else
                        {
                            Message.error("getFirstFailedOperationResult() was NULL for a DP_FAILED or DP_INCOMPLETE result");
                            code = UNKNOWN;
                        }
                    }
                }
                else
                {
                    Message.error("DeliveryPackageResult was null for DP_FAILED or DP_INCOMPLETE");
                    code = UNKNOWN;
                }
                break;

            // Destination code 3 maps straight to INVALID_PACKAGE without looking at any package
            // or operation result.
            case 3:
                code = INVALID_PACKAGE;
                break;

            case 0:
                code = SUCCESS;
                break;

            default:
                break;
        }

        return code;
    }

    @Override
    public int getTerminalResult(int terminalFailCode)
    {
        // This needs no initial value because every case, including the default, assigns it before
        // the return.
        int code;

        switch (terminalFailCode)
        {
            // Terminal codes 1 and 9999 both give UNKNOWN, and 9 and 12 both give
            // UNEXPECTED_CARD_BEHAVIOUR, so callers cannot recover the terminal number from the
            // result.
            case 1:
                code = UNKNOWN;
                break;

            case 2:
                code = NO_READER;
                break;

            case 3:
                code = READER_ERROR;
                break;

            case 4:
                code = CARD_ERROR;
                break;

            case 5:
                code = UNEXPECTED_CARD_ID;
                break;

            case 6:
                code = NO_CARD;
                break;

            case 7:
                code = NO_PCSC;
                break;

            case 8:
                code = READER_SHARE;
                break;

            case 9:
                code = UNEXPECTED_CARD_BEHAVIOUR;
                break;

            case 10:
                code = TIME_OUT;
                break;

            case 11:
                code = USER_CANCELLED;
                break;

            case 12:
                code = UNEXPECTED_CARD_BEHAVIOUR;
                break;

            case 13:
                code = BAD_RESULT;
                break;

            case 9999:
                code = UNKNOWN;
                break;

            // Unlike getResult, where an unlisted code yields UNKNOWN, any unlisted terminal
            // number here, such as 0, 14 or a negative value, yields DOWNLOAD_SYSTEM_FAILURE.
            default:
                code = DOWNLOAD_SYSTEM_FAILURE;
                break;
        }

        return code;
    }

    @Override
    public String resultCodeToString(int resultCode)
    {
        String ret;
        // The case labels can be the named constants because they are static final compile-time
        // ints.
        switch (resultCode)
        {
            case UNKNOWN:
                ret = "UNKNOWN";
                break;
            case NO_SCSP:
                ret = "NO_SCSP";
                break;
            case WRONG_SCSP:
                ret = "WRONG_SCSP";
                break;
            case UNEXPECTED_CARD_ID:
                ret = "UNEXPECTED_CARD_ID";
                break;
            case UNEXPECTED_CARD_BEHAVIOUR:
                ret = "UNEXPECTED_CARD_BEHAVIOUR";
                break;
            case NO_READER:
                ret = "NO_READER";
                break;
            case USER_CANCELLED:
                ret = "USER_CANCELLED";
                break;
            case READER_ERROR:
                ret = "READER_ERROR";
                break;
            case CARD_ERROR:
                ret = "CARD_ERROR";
                break;
            case BAD_RESULT:
                ret = "BAD_RESULT";
                break;
            case NO_PCSC:
                ret = "NO_PCSC";
                break;
            case READER_SHARE:
                ret = "READER_SHARE";
                break;
            case TIME_OUT:
                ret = "TIME_OUT";
                break;
            case NO_CARD:
                ret = "NO_CARD";
                break;
            case NO_PACKAGES_STAGED:
                ret = "NO_PACKAGES_STAGED";
                break;
            case DELIVERY_IN_PROGRESS:
                ret = "DELIVERY_IN_PROGRESS";
                break;
            case DOWNLOAD_SYSTEM_FAILURE:
                ret = "DOWNLOAD_SYSTEM_FAILURE";
                break;
            case CARD_COMMAND_FAILURE:
                ret = "CARD_COMMAND_FAILURE";
                break;
            case INVALID_PACKAGE:
                ret = "INVALID_PACKAGE";
                break;
            case UNSUPPORTED_TERMINAL:
                ret = "UNSUPPORTED_TERMINAL";
                break;
            case SUCCESS:
                ret = "SUCCESS";
                break;
            default:
                // The fallback keeps the raw number, so resultCodeToString(5) returns "Unknown
                // Result Code: code=5" rather than a misleading name.
                ret = "Unknown Result Code: code=" + resultCode;
                break;
        }

        return ret;
    }
}
