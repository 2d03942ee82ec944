package com.evvalio.sds.bureaudestination;

import com.evvalio.sds.bureaudestination.exception.BatchIdUnavailableException;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.exception.DuplicateDBObjectException;
import com.evvalio.sds.exception.InvalidArgumentException;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.math.BigDecimal;
import java.util.Vector;

import org.eclipse.persistence.expressions.Expression;
import org.eclipse.persistence.expressions.ExpressionBuilder;
import org.eclipse.persistence.sessions.Session;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Implements a BatchId which is to be unique to a BatchBureau destination.
 * Values are non-zero shorts and are re-used. If a new batch id is
 * requested, AND a Delivery Package with the batchid AND destination id
 * exists, the id will be incremented by one. The short value wraps around
 * on overflow and zero is skipped. If all values have a corresponding DP
 * for that batch and dest, then an exception is thrown. If a new Batch ID
 * can be found, it is returned.
 * <p>
 * There is a BatchId Generator for EACH BatchBureau Destination.
 *
 */
public class BatchIdGenerator {

    /**
     * OID of the generator
     */
    private BigDecimal m_primaryKey;

    /**
     * Value of the batch
     */
    private short m_batchId = 0;

    /**
     * Destination associated with this generator
     */
    private String m_destinationId = null;

    /**
     * Full contructor for making object
     */
    public BatchIdGenerator(String destinationId) {
        // m_batchId starts at 0 here, so the first id handed out for a new destination is 1.
        m_destinationId = destinationId;
    }


    /**
     * Empty constructor for the persistence framework
     */
    public BatchIdGenerator() {
    }

    /**
     * Creates a Batch Id Generator for the given destination
     * @param destinationId id of the destination associated with this object
     * @param uow Unit of Work to associate with the object
     * @throws InvalidArgumentException If the destination id is null or empty
     */
    public static BatchIdGenerator create(String destinationId,
                                          UnitOfWork uow)
            throws InvalidArgumentException {

        Message.trace("BatchIdGenerator.create(): Destination Id = "
                + destinationId);
        // Check arguments
        if ((destinationId == null) || (destinationId.length() < 1)) {
            // An empty id is rejected as well as null, because it could not tell destinations
            // apart.
            throw new InvalidArgumentException
                    ("Invalid or null DestinationId Specified");
        }

        BatchIdGenerator idGen = null;
        idGen = new BatchIdGenerator(destinationId);
        // Register in Unit of Work
        idGen = (BatchIdGenerator)uow.registerNewObject(idGen);
        // Return the registered object
        return idGen;
    }

    /**
     * Looks for a Single BatchIdGenerator for the given destination ID.  If
     * it is located, it is returned.  If one cannot be found, a null is
     * returned.  If more than one are found, an exception is thrown.
     *
     * @param uow Unit of Work to look in
     * @param destinationId BatchBureau Destination Id for which to search
     * @throws DuplicateDBObjectException if more than one IdGenerator is
     * found for the given destination
     *
     */
    public static BatchIdGenerator locate(UnitOfWork uow,
                                          String destinationId)
            throws DuplicateDBObjectException {

        String title = "BatchIdGenerator:locate(): ";
        Message.trace(title + "DestinationId = " + destinationId);
        BatchIdGenerator idGen = null;

        // GET THE BATCH ID GENERATOR THAT CORRESPONDS TO THAT DEST
        ExpressionBuilder builder = new ExpressionBuilder();
        // The query names the mapped attribute "m_destinationId", so renaming the field would
        // break this lookup.
        Expression destinationIdExp =
                builder.get("m_destinationId").equal(destinationId);
        // Search for generator through the unit of work
        Vector results = uow.readAllObjects
                (BatchIdGenerator.class, destinationIdExp);

        // More than one generator for a destination could hand out the same id twice, so it is
        // treated as an error rather than picking one.
        if (results.size() > 1) {
            throw new DuplicateDBObjectException
                    ("Duplicate BatchIdGenerator found for DestinationId = "
                    + destinationId);
        } else if (results.isEmpty()) {
            // DestinationId BatchId NOT found, caller creates a new one
            Message.trace("No BatchIdGenerator found for DestinationId = "
                    + destinationId);
            idGen = null;
        } else { // We got out one BatchIdGenerator.
            idGen = (BatchIdGenerator) results.elementAt(0);
        }
        return idGen;
    }


    /**
     * Increments the BatchId, skipping zero when the short value wraps
     * around.
     */
    private void incrementBatchId() {
        // Skip zero after the short value wraps
        if (++m_batchId == 0)
            m_batchId++;
    }

    /**
     * Gets a Unique Id for this IdGenerator, so long as a DP does not yet
     * exist with that BatchId. If one does, it is NOT unique and a new
     * Id is searched for. If all Batch Ids already exist, then a
     * BatchIdUnavailableException is thrown.
     * @param uow Unit of Work to use for retrieving a unique Id
     * @throws BatchIdUnavailableException If ALL Batch Ids already exist for
     * this BatchBureau Destination.
     */
    private short getUniqueBatchId(UnitOfWork uow)
            throws BatchIdUnavailableException {

        // Remember the current batch id value; zero is never reached, so
        // a zero value stands for the last non-zero value before it
        short startValue = (m_batchId == 0) ? (short) -1 : m_batchId;
        Vector results = null;

        // Keep incrementing while a DP already uses the batch id, until
        // the Batch Id has come back around to startValue -- then give up.
        ExpressionBuilder builder = new ExpressionBuilder();
        // The loop increments before it queries, so the value stored from the previous call is
        // never handed out again until the search has gone all the way around. Starting from 0,
        // the candidates run 1 to 32767, then -32768 up to -1, which is 65535 non-zero values.
        do {

            // search each batch for the given destination
            incrementBatchId();

            // Former values of batch id are available for re-use,
            // so query for them and if they aren't there, they are unique.
            // Search across all dp objects for one that has the correct
            // parent (destination) id and group (batch) id
            Expression destIdExp = builder.get("m_parentId").
                    equal(m_destinationId);
            // Each candidate id needs its own query, so one call may run up to 65535 reads.
            Expression batchIdExp = builder.get("m_groupId").
                    equal(m_batchId);
            // Create the query
            Expression queryIdExp = destIdExp.and(batchIdExp);
            // Search for the BatchId for a DeliveryPackage that has the same id
            results =  uow.readAllObjects
                    (DeliveryPackage.class, queryIdExp);

        } while ((results.size() > 0) && !((m_batchId == startValue)));

        // If we ended on the start value, either EVERY batch Id is used or
        // we did a LAP and would use one we used before
        if ((results.size() > 0) && (m_batchId == startValue)) {
            // Reached only when the lap ended on startValue and that value also has a Delivery
            // Package, so every non-zero id is taken. The method throws before the commit in
            // getBatchId, so the advanced m_batchId is not saved.
            throw new BatchIdUnavailableException("No Batch Id available, "
                    + "can try again later.");
        }
            
        // The returned id also stays in m_batchId. The next call begins its search just after it,
        // so ids are handed out in turn rather than always the lowest free one.
        return m_batchId;
    }

    /**
     * Returns the next available Batch Id.  Keeps a unique batch id
     * for each batch bureau destination.  If one is not available, a
     * BatchIdUnavailableException is thrown.
     *
     * @param destinationId Id of the BatchBureau for which to get a batch id
     * @param session Session to create a unit of work
     * @throws DuplicateDBObjectException If a duplicate IdGenerator is found
     * @throws BatchIdUnavailableException If ALL batch ids are used
     * @throws InvalidArgumentException If the destination id is null or empty
     * @return A unique Batch Id for the given BatchBureau.
     */
    public static short getBatchId(String destinationId, Session session)
            throws DuplicateDBObjectException,
            BatchIdUnavailableException,
            InvalidArgumentException {

        UnitOfWork uow = session.acquireUnitOfWork();
        
        BatchIdGenerator idGen = null;
        // Locate and create use the same unit of work as the search, so a new generator is
        // committed together with its first id.
        idGen = locate(uow, destinationId);
        if (idGen == null) {
            // Create the object if it can not be located
            idGen = create(destinationId, uow);
        }
        
        short id = 0;
        // Find a unique Batch Id for this destination
        id = idGen.getUniqueBatchId(uow);

        // The commit saves the new m_batchId, and a generator created in this call, so the next
        // call carries on from this id.
        uow.commit();
        
        return id;
    }
}
