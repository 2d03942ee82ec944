package com.evvalio.sds.bureaudestination;

import org.apache.commons.net.ftp.FTPConnectionClosedException;
import com.evvalio.sds.bureaudestination.exception.RetrieveException;
import com.evvalio.sds.bureaudestination.exception.TransportException;

import java.io.InputStream;

/**
 * The <code>BatchReturnRetriever</code> interface defines the operations for 
 * reading a batch return file of a bureau from the location specified in the
 * configuration, and removing it when it has been processed.
 */
public interface BatchReturnRetriever
{
    /**
     * Sets the name of the batch return and opens it.
     * @param fileName <code>String</code>
     * @return the contents of the batch return; the caller closes the stream
     * @throws RetrieveException if the file cannot be found or read (fail code 1: not found)
     * @throws TransportException
     * @throws FTPConnectionClosedException
     */
    public InputStream getBatchReturn( String fileName )
        throws RetrieveException, TransportException, FTPConnectionClosedException;

    /**
     * Opens the batch return with the set name.
     * @return the contents of the batch return; the caller closes the stream
     * @throws RetrieveException if the file cannot be found or read (fail code 1: not found)
     * @throws TransportException
     * @throws FTPConnectionClosedException
     */
    public InputStream getBatchReturn()
        throws RetrieveException, TransportException, FTPConnectionClosedException;

    /**
     * Deletes the batch return with the set name, if it exists.
     * @throws TransportException
     */
    public void deleteBatchReturn() throws TransportException;

    /**
     * Sets the name of the batch return.
     * @param fileName <code>String</code>
     */
    public void setFilename( String fileName );

    /**
     * Gets the name of the batch return.
     * @return filename <code>String</code>
     */
    public String getFilename();
}
