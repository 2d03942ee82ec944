package com.evvalio.sds.bureaudestination;

import com.evvalio.sds.bureaudestination.exception.DispatchException;
import com.evvalio.sds.bureaudestination.exception.TransportException;

/**
 * The <code>BatchErrorBuilder</code> manages the records to be written to the
 * writer worker for the diagnosis of a Delivery Package that failed.
 */
public abstract class BatchErrorBuilder implements BureauErrorConstants
{
    private boolean m_errorsRecorded = false;
    protected String m_filename = "";
    
    /** Constructor 
    * @param filename the filename associated with the errors
    */
    public BatchErrorBuilder(String filename)
    {
        m_filename = filename;
    }
    
    /**
     * Adds an error record.
     * <p>
     * @param bhrErrorCode <code>int</code>
     * @param rawSTBinfo <code>String</code>
     */
    public abstract void addError(int bhrErrorCode, String rawSTBinfo);    

    /**
     * Creates the error report and sends it to its destination.
     * <p>
     * @param dispatcher <code>BatchDispatcher</code>
     * @throws TransportException
     * @throws DispatchException
     */
    public abstract void dispatch(BatchDispatcher dispatcher)
        throws TransportException, DispatchException;

    /**
     * Returns an indication as to whether or not errors have been recorded by
     * this process.
     * <p>
     * @return <code>boolean</code> true if there are errors, false if not.
     */
    public boolean errorsRecorded()
    {
        return m_errorsRecorded;
    }
    
    /** Resets whether errors have been recorded. */
    public void resetErrorsRecorded()
    {
        m_errorsRecorded = false;
    }
    
    /** Indicates that errors have been recorded. */
    public void setErrorsRecorded()
    {
        m_errorsRecorded = true;
    }
    
    /**
     * Returns the filename associated with this error.
     * @return String the filename associated with this error 
     */
    public String getFilename()
    {
        return m_filename;
    }
}
