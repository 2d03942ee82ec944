/*
 * Checks that a MULTOS card matches the chip id carried by a delivery package before delivery
 * proceeds. visitDeliveryPackage first checks the format of the package's id. It then runs a card
 * command through the session held by the superclass and compares an id rebuilt from the reply
 * with the package id. Two flags record which checks have passed and persist across visits, so
 * each check runs until it succeeds once. performPlatformSpecificWork reports true only when both
 * flags are set.
 */
package com.evvalio.sdsextensions.carddestination.multos4;

import com.evvalio.sds.cardoperation.CardOperation;
import com.evvalio.sds.cardoperation.CommandOperation;
import com.evvalio.sds.cardoperation.OperationResult;
import com.evvalio.sds.cardoperation.SimpleCommandOperation;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.exception.CardTerminalException;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.deliverypackage.exception.VisitFailedException;
import com.evvalio.sds.translator.utils.ByteArrayUtilities;
import com.evvalio.sdsextensions.carddestination.PlatformAdaptorImpl;
import com.evvalio.sdsextensions.carddestination.multos4.exception.McdIdCheckFailedException;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.util.Iterator;

public class MultosPlatformAdapter extends PlatformAdaptorImpl {

    /**
     * Offset into the command reply from which the issuer and number fields are read.
     */
    private static final int MCD_START_POS = 8;
    private static final int MCD_END_POS = 20;
    /**
     * Twelve-character prefix placed before the issuer id and number when the chip id is rebuilt.
     */
    private static final String MULTOS_IDENTIFIER = "4D554C544F53";
    public static final int MULTOS_CARD_ID_LEN = 36;

    private CommandOperation m_getMultosDataCommand = new SimpleCommandOperation( 1 );
    /**
     * Each of these two flags starts true when its system property is set to true, so the matching
     * check is treated as done and skipped.
     */
    private boolean m_CardIdValidated = Boolean.getBoolean("MultosCardIdValidationDisabled");
    private boolean m_CardIdOfCardValidated = Boolean.getBoolean("MCDIdCheckingDisabled");

    public MultosPlatformAdapter()
    {
        super( 1 );
    }

    protected boolean performPlatformSpecificWork( CardOperation currentOperation )
            throws VisitFailedException, ExternalProblemException
    {
        if ( m_CardIdValidated && m_CardIdOfCardValidated ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Requires a card session. A bad id format raises VisitFailedException and a card whose id
     * does not match raises CardTerminalException.
     */
    public boolean visitDeliveryPackage(DeliveryPackage pkg)
            throws VisitFailedException, ExternalProblemException, CardTerminalException
    {
        if ( m_cardSession == null )
            throw new ExternalProblemException( "No card session established." );

        if ( !m_CardIdValidated ) {


            // A null id is reported with length 0 instead of failing on the length call.
            if (pkg.getCardId() == null || pkg.getCardId().length()!=MULTOS_CARD_ID_LEN){
                int len = (pkg.getCardId() == null) ? 0 : pkg.getCardId().length();
                throw new VisitFailedException( "Invaid MULTOS chip Id length, was " + len + "("+pkg.getCardId() +") should be 18 ascii hex digits i.e "+MULTOS_CARD_ID_LEN+" chars.");
            }

            if ( !ByteArrayUtilities.isAsciiHex( pkg.getCardId() ) )
                throw new VisitFailedException( "Invaid MULTOS chip Id (" + pkg.getCardId() + ") - not ASCII Hex digits!" );

            m_CardIdValidated = true;
        }

        if ( !m_CardIdOfCardValidated ) {

            // The command runs only if it has not already reached state 5, so a completed result
            // is reused on later visits.
            if (m_getMultosDataCommand.getState() != 5) {
                try {
                    m_getMultosDataCommand.setId("multos.check.id.command");
                    m_getMultosDataCommand.execute(m_cardSession);
                } catch (VisitFailedException e) {
                    // An execution failure raises an alarm and is rethrown as an
                    // ExternalProblemException, not as a failure of this package.
                    Message.alarm("The existing MULTOS card id check command is INVALID.");
                    throw new ExternalProblemException("Multos Card Id Check Command is INVALID.");
                }
            }

            boolean valid = false;

            try {
                if (m_getMultosDataCommand.getState() == 5) {
                    valid = checkCardIdOfCard(pkg, m_getMultosDataCommand.getResult());
                }
            } catch (McdIdCheckFailedException e) {
                valid = false;
            }

            // If the command never reached state 5, nothing is thrown and the flag stays false, so
            // the check repeats on the next visit.
            if (m_getMultosDataCommand.getState() == 5) {
                if (!valid) {
                    throw new CardTerminalException("The Chip Id of the card we are downloading to is INVALID, it should be: " + pkg.getCardId(), 5);
                } else {
                    m_CardIdOfCardValidated = true;
                }
            }
        }

        return true;
    }

    /**
     * Reads the first data element of the command result as a string. No data raises
     * McdIdCheckFailedException, which the caller treats as a mismatch.
     */
    private boolean checkCardIdOfCard(DeliveryPackage pkg, OperationResult getMultosCommandResult)
            throws McdIdCheckFailedException
    {
        String multosData;
        DataStoreElement dataStoreElement;
        Iterator dataIter = getMultosCommandResult.getData();

        if ( dataIter != null && dataIter.hasNext() ) {

            dataStoreElement = (DataStoreElement) getMultosCommandResult.getData().next();

            multosData = (String) dataStoreElement.getValue();

            Message.trace("MultosPlatformAdaptor.checkCardIdOfCard(): mcd id data: " + multosData);

            if ( multosData.length() < MCD_END_POS )
                throw new McdIdCheckFailedException("The MCD Id of the card is too small, it should be at least "+MCD_END_POS+" actual result is : " + multosData);

            int pos = MCD_START_POS;

            // With pos 8, the issuer id is characters 22 to 29 (8 chars) and the number is
            // characters 32 to 47 (16 chars).
            String mcdIssuerId = multosData.substring( pos + 14, pos + 22 );
            String mcdNumber = multosData.substring( pos + 24, pos + 40 );
            // 12 + 8 + 16 gives 36 characters, the same as MULTOS_CARD_ID_LEN.
            String chipIdFromCard = MULTOS_IDENTIFIER + mcdIssuerId + mcdNumber;

            // Case is ignored, so lower- and upper-case hex digits in the package id both match.
            if ( chipIdFromCard.equalsIgnoreCase( pkg.getCardId() ) )
                return true;
            else {
                Message.trace("Chip id of card we are delivering to is: " + chipIdFromCard);
                return false;
            }
        }
        else throw new McdIdCheckFailedException("No result data returned from the card for MCD Id check." );

    }
}
