/*
 * Gathers command APDUs by visiting card operations. Each add, delete or command operation is
 * passed to the translator, and every APDU it yields is appended, in iteration order, to one list
 * that callers read through getCommandAPDUs. Visits to fulfilment data and delivery packages add
 * nothing and return true. apply does nothing, and getResult always returns null. Translation
 * failures are logged and rethrown as VisitFailedException, and crypto engine connection failures
 * as ExternalProblemException. Nothing in the class clears the list, so one instance accumulates
 * the APDUs of every operation it visits.
 */
package com.evvalio.sds.service;

import com.evvalio.sds.cardoperation.AddOperation;
import com.evvalio.sds.cardoperation.CardOperation;
import com.evvalio.sds.cardoperation.CommandOperation;
import com.evvalio.sds.cardoperation.DeleteOperation;
import com.evvalio.sds.cardoperation.OperationResult;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.DeliveryVisitor;
import com.evvalio.sds.deliverypackage.FulfilmentDataStore;
import com.evvalio.sds.deliverypackage.exception.CardTerminalException;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.deliverypackage.exception.VisitFailedException;
import com.evvalio.sds.translator.ApduTranslator;
import com.evvalio.sds.translator.apdu.ApduOperation;
import com.evvalio.sds.translator.apdu.CommandAPDU;
import com.evvalio.sds.translator.exception.CryptoEngineConnectionException;
import com.evvalio.sds.translator.exception.TranslationFailureException;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * DeliveryVisitor that can collect APDUs from CardOperations
 */
public class APDUAssembler implements DeliveryVisitor {
    private static Logger log = Logger.getLogger(APDUAssembler.class);
    /**
     * Encodes each visited operation into an ApduOperation; every visit method for an operation
     * dereferences it, so it must not be null by then.
     */
    protected ApduTranslator translator;
    /**
     * Holds APDUs in the order they were visited and is only ever appended to here; as a Vector,
     * each add is synchronized.
     */
    protected List<CommandAPDU> apduList = new Vector<CommandAPDU>();

    public APDUAssembler(ApduTranslator translator) {
        this.translator = translator;
    }

    /**
     * Returns the live list rather than a copy, so later visits show up in it and any change a
     * caller makes affects this assembler.
     */
    public List<CommandAPDU> getCommandAPDUs() {
        return apduList;
    }

    /**
     * Produces no per-operation result and always returns null, so callers cannot get outcomes
     * from this visitor.
     */
    public OperationResult getResult(CardOperation operation)
            throws ExternalProblemException, CardTerminalException {
        return null;

    }

    /**
     * Does nothing; the collected APDUs stay in the list until a caller takes them through
     * getCommandAPDUs.
     */
    public void apply() throws VisitFailedException, ExternalProblemException {

    }

    /**
     * Translates the operation, appends every resulting APDU, and returns true; it never returns
     * false, because each failure ends in a thrown exception instead.
     */
    public boolean visitAddOperation(AddOperation addOperation)
            throws VisitFailedException, ExternalProblemException,
            CardTerminalException {

        // The guard avoids building the operation's toString text when trace logging is off.
        if (log.isTraceEnabled())
            log.trace("visitAddOperation(): operation = "
                    + addOperation.toString());

        try {
            // A checked translator exception can be raised here, before any APDU of this operation
            // has been appended.
            ApduOperation apduOperation = translator
                    .encodeAddOperation(addOperation);
            Iterator<CommandAPDU> commandAPDUs = apduOperation
                    .getCommandIterator();
            // Iterator order is kept, so for example APDUs A then B from one operation land in the
            // list as A, B after those of earlier visits.
            while (commandAPDUs.hasNext()) {
                CommandAPDU commandAPDU = commandAPDUs.next();
                if (log.isDebugEnabled())
                    log.debug("visitAddOperation(): adding APDU: "
                            + commandAPDU.toString());
                apduList.add(commandAPDU);
            }
            return true;
        } catch (TranslationFailureException f) {
            log.error("visitAddOperation(): Translation Failure", f);
            throw new VisitFailedException(
                    "visitAddOperation(): Translation Failure: "
                            + f.getMessage());
        } catch (CryptoEngineConnectionException c) {
            log.error("visitAddOperation(): SCE Connection failure", c);
            throw new ExternalProblemException(
                    "visitAddOperation(): SCE Connection failure: "
                            + c.getMessage());
        }
    }

    /**
     * Same steps as visitAddOperation, but it uses the translator's delete encoding.
     */
    public boolean visitDeleteOperation(DeleteOperation deleteOperation)
            throws VisitFailedException, ExternalProblemException,
            CardTerminalException {
        if (log.isTraceEnabled())
            log.trace("visitDeleteOperation(): operation = "
                    + deleteOperation.toString());

        try {
            ApduOperation apduOperation = translator
                    .encodeDeleteOperation(deleteOperation);
            Iterator<CommandAPDU> commandAPDUs = apduOperation
                    .getCommandIterator();
            while (commandAPDUs.hasNext()) {
                CommandAPDU commandAPDU = commandAPDUs.next();
                if (log.isDebugEnabled())
                    log.debug("visitDeleteOperation(): adding APDU: "
                            + commandAPDU.toString());
                apduList.add(commandAPDU);
            }
            return true;
        } catch (TranslationFailureException f) {
            log.error("visitDeleteOperation(): Translation Failure", f);
            throw new VisitFailedException(
                    "visitDeleteOperation(): Translation Failure: "
                            + f.getMessage());
        } catch (CryptoEngineConnectionException c) {
            log.error("visitDeleteOperation(): SCE Connection failure", c);
            throw new ExternalProblemException(
                    "visitDeleteOperation(): SCE Connection failure: "
                            + c.getMessage());
        }
    }

    /**
     * Same steps as visitAddOperation, but it uses the translator's command encoding.
     */
    public boolean visitCommandOperation(CommandOperation commandOperation)
            throws VisitFailedException, ExternalProblemException,
            CardTerminalException {
        if (log.isTraceEnabled())
            log.trace("visitCommandOperation(): operation = "
                    + commandOperation.toString());

        try {
            ApduOperation apduOperation = translator
                    .encodeCommandOperation(commandOperation);
            Iterator<CommandAPDU> commandAPDUs = apduOperation
                    .getCommandIterator();
            while (commandAPDUs.hasNext()) {
                CommandAPDU commandAPDU = commandAPDUs.next();
                if (log.isDebugEnabled())
                    log.debug("visitCommandOperation(): adding APDU: "
                            + commandAPDU.toString());
                apduList.add(commandAPDU);
            }
            return true;
        } catch (TranslationFailureException f) {
            log.error("visitCommandOperation(): Translation Failure", f);
            throw new VisitFailedException(
                    "visitCommandOperation(): Translation Failure: "
                            + f.getMessage());
        } catch (CryptoEngineConnectionException c) {
            log.error("visitCommandOperation(): SCE Connection failure", c);
            throw new ExternalProblemException(
                    "visitCommandOperation(): SCE Connection failure: "
                            + c.getMessage());
        }
    }

    /**
     * Returns true without touching the list.
     */
    public boolean visitFulfilmentData(FulfilmentDataStore fulfilmentData)
            throws VisitFailedException, ExternalProblemException,
            CardTerminalException {
        // This visitor assembles APDUs - nothing for fulfilment to do
        return true;
    }

    /**
     * Returns true without adding APDUs; only the individual operation visits contribute to the
     * list.
     */
    public boolean visitDeliveryPackage(DeliveryPackage pkg)
            throws VisitFailedException, ExternalProblemException,
            CardTerminalException {
        return true;
    }

}
