package com.evvalio.sds.bureaudestination;

import com.evvalio.sds.bureaudestination.exception.InvalidBatchReturnException;
import com.evvalio.sds.bureaudestination.exception.ReturnProcessingFailedException;
import com.evvalio.standardinfrastructure.utilities.encryption.exception.EncryptionException;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Reads and processes the batch return file of a bureau. Implementations are
 * named by the property <code>sds.bureau.batch.returninterpreter.&lt;type&gt;|.default</code>
 * and have a public constructor with the arguments of this one.
 * <p>
 * A {@link GenericBureauReturnRequest} creates a new interpreter for each of its
 * states: {@link #prepareReturn(UnitOfWork)}, then
 * {@link #preParse(UnitOfWork, BureauReturnRequest)}, then
 * {@link #processReturn(UnitOfWork, BatchReturnCounter)} until
 * {@link #processingComplete()}.
 */
public abstract class BatchReturnInterpreter
{
    /** reads the batch return */
    protected final BatchReturnRetriever m_retriever;

    /** tells the bureau about errors in the batch return */
    protected final BureauNotifier m_notifier;

    /** the name of the batch return */
    protected final String m_filename;

    /**
     * @param retriever reads the batch return
     * @param notifier tells the bureau about errors in the batch return
     * @param filename the name of the batch return
     */
    public BatchReturnInterpreter( BatchReturnRetriever retriever, BureauNotifier notifier, String filename )
    {
        m_retriever = retriever;
        m_notifier = notifier;
        m_filename = filename;
    }

    /**
     * Makes the batch return ready to be read.
     */
    public abstract void prepareReturn( UnitOfWork uow )
        throws InvalidBatchReturnException, ReturnProcessingFailedException;

    /**
     * Checks the batch return as a whole and finds its bureau.
     */
    public abstract void preParse( UnitOfWork uow )
        throws InvalidBatchReturnException, ReturnProcessingFailedException, EncryptionException;

    /**
     * Checks the batch return as a whole and finds its bureau, for the given request.
     */
    public abstract void preParse( UnitOfWork uow, BureauReturnRequest request )
        throws InvalidBatchReturnException, ReturnProcessingFailedException, EncryptionException;

    /**
     * Processes the next records of the batch return, from the count the counter holds.
     */
    public abstract void processReturn( UnitOfWork uow, BatchReturnCounter counter )
        throws InvalidBatchReturnException, ReturnProcessingFailedException, EncryptionException;

    /**
     * @return the bureau of the batch return, known after preParse
     */
    public abstract BureauDestination getBureauDestination();

    /**
     * @return true once every record has been processed
     */
    public abstract boolean processingComplete();
}
