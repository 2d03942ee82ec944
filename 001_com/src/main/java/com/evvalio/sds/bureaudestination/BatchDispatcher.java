package com.evvalio.sds.bureaudestination;

import org.apache.commons.net.ftp.FTPConnectionClosedException;
import com.evvalio.sds.bureaudestination.exception.DispatchException;
import com.evvalio.sds.bureaudestination.exception.TransportException;

import java.io.InputStream;

/**
 * The <code>BatchDispatcher</code> interface defines the operations for 
 * sending a requested batch file to the bureau.
 */
public interface BatchDispatcher
{
    /**
     * Sends data from an InputStream (using the set filename) to the 
     * location specified in the configuration.
     * @param is <code>InputStream</code>
     * @throws FTPConnectionClosedException
     * @throws TransportException
     * @throws DispatchException
     */
    public void dispatch( InputStream is )
        throws FTPConnectionClosedException, TransportException, DispatchException;
    
    /**
     * Sends data from an InputStream to the location specified in the 
     * configuration using a given filename.
     * @param is <code>InputStream</code>
     * @param fileName <code>String</code>
     * @throws FTPConnectionClosedException
     * @throws TransportException
     * @throws DispatchException
     */
    public void dispatch( InputStream is, String fileName )
        throws FTPConnectionClosedException, TransportException, DispatchException;
    
    /**
     * Sets the name of the file being sent.
     * <p>
     * @param filename <code>String</code>
     */
    public void setFilename(String filename);
    
    /**
     * Gets the name of the file being sent.
     * <p>
     * @return filename <code>String</code>
     */
    public String getFilename();
}
