package com.evvalio.sds.bureaudestination;

import org.apache.commons.net.io.CopyStreamException;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import com.evvalio.sds.bureaudestination.exception.RetrieveException;
import com.evvalio.sds.bureaudestination.exception.TransportException;
import com.evvalio.sds.common.FTPFramework;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * A class for retrieving a batch return file from the relevant ftp server. This class is responsible for connecting to
 * the ftp server, opening the file, and then returning an InputStream to whatever code initiated the download.
 * <p>
 * Instances of this class can be used to retrieve a single file in a singlethreaded sequential fashion only. Clients
 * should instantiate a new instance of this class per requirement; this class should exist for only so long as is
 * required to retrieve a file. Creation of a new instance per requirement will allow multiple parallel threads to
 * retrieve files.
 * 
 */
public class FTPBatchReturnRetriever implements BatchReturnRetriever {
    
    private static final Logger log = Logger.getLogger(FTPBatchReturnRetriever.class);

    private final String serverName;

    private final FTPFramework ftpFramework;

    private String batchFileName;

    private String remoteDirectory;

    /**
     * Only builds the FTPFramework; no connection is opened here. Each retrieve or delete call
     * connects on its own. The password is not written to the trace output.
     */
    public FTPBatchReturnRetriever(String serverName,
                                   String loginName,
                                   String loginPassword,
                                   String batchFileName) {
        if (log.isTraceEnabled()) {
            log.trace("enter: FTPBatchReturnRetriever(String serverName, String loginName, String loginPassword, String batchFileName)");
            log.trace("serverName = " + serverName);
            log.trace("loginName = " + loginName);
            log.trace("batchFileName = " + batchFileName);
        }
        this.serverName = serverName;
        this.batchFileName = batchFileName;

        ftpFramework = new FTPFramework(serverName, loginName, loginPassword);

    }


    /**
     * Used to set the remote filename for retrieval
     */
    public void setRemoteBatchFileName(String batchFileName) {
        log.trace("enter: setRemoteBatchFileName(String batchFileName) ... batchFileName = " + batchFileName);
        this.batchFileName = batchFileName;
    }


    /**
     * Set the port to use when connecting to the FTP server.
     */
    public void setRemotePort(int port) {
        ftpFramework.setRemotePort(port);
    }


    /**
     * Used to change directory before retrieving files.
     */
    public void setRemoteDirectory(String remoteDirectory) {
        if (log.isTraceEnabled()) {
            log.trace("enter: setRemoteDirectory(String remoteDirectory) ... remoteDirectory = " + remoteDirectory);
        }
        this.remoteDirectory = remoteDirectory;
    }


    /**
     * Sets the remote filename to the given one and then retrieves that file.
     * 
     * @see com.evvalio.sds.bureaudestination.BatchReturnRetriever#getBatchReturn(String)
     */
    public InputStream getBatchReturn(String fileName) throws RetrieveException, TransportException,
        FTPConnectionClosedException {
        log.trace("enter: getBatchReturn(String fileName) ... fileName = " + fileName);
        // Overwrites batchFileName, so a later deleteBatchReturn() acts on this same file.
        setFilename(fileName);
        return getBatchReturn();
    }


    /**
     * Main method for use by clients of this class to retrieve a file from ftp. Upon successful return this method
     * returns an InputStream to the ftp channel for the requested file. When the client has finished with this inputstream
     * it must invoke the 'close()' method.
     * 
     * @see com.evvalio.sds.bureaudestination.BatchReturnRetriever#getBatchReturn()
     */
    public InputStream getBatchReturn()
        throws RetrieveException, TransportException, FTPConnectionClosedException {
        if (log.isTraceEnabled()) {
            log.trace("Retrieving batch data file " + batchFileName + " from ftp server " + serverName);
        }

        try {
            // A refused connection (false) and an I/O failure both surface as TransportException.
            boolean succeeded = ftpFramework.connect();

            if (!succeeded) {
                throw new TransportException("Connection refused by FTP server");
            }
        }
        catch (IOException e) {
            log.warn(e);
            throw new TransportException("Unable to connect to ftp server : " + e.getMessage());
        }

        try {
            // A null or empty directory skips the change, leaving the server's login directory in
            // use.
            if (remoteDirectory != null && remoteDirectory.length() > 0) {
                if (log.isTraceEnabled()) {
                    log.trace("Changing directory to: " + remoteDirectory);
                }
                boolean succeeded = ftpFramework.changeDirectory(remoteDirectory);
                if (!succeeded) {
                    // The connection is already open and the caller gets no stream to close, so it
                    // is closed here before throwing.
                    closeConnection();
                    throw new RetrieveException("Unable to change directory on FTP server");
                }
            }
        }
        catch (IOException e) {
            log.warn("Unable to change directory on FTP server", e);
            closeConnection();
            throw new TransportException("Unable to change directory on FTP server : " + e.getMessage());
        }

        try {
            if (log.isTraceEnabled()) {
                log.trace("Checking if file exists: " + batchFileName);
            }
            if (!ftpFramework.verifyFileExists(batchFileName)) {
                // The server reply is read before closeConnection so the message carries the reply
                // to the existence check.
                String replyString = ftpFramework.getReplyString();
                closeConnection();
                // FILE_DOES_NOT_EXIST lets callers tell a missing file apart from other retrieval
                // failures.
                throw new RetrieveException("File could not be found on FTP server, file: " + batchFileName + replyString, RetrieveException.FILE_DOES_NOT_EXIST);
            }
        }
        catch (IOException e) {
            log.warn("Failure trying to list the required file on the FTP server", e);
            closeConnection();
            throw new TransportException("Failure trying to list the required file on the FTP server : " + e.getMessage());
        }

        // The requested file has been located, so retrieve it now.
        if (log.isTraceEnabled()) {
            log.trace("Opening remote file: " + batchFileName);
        }
        try {
            // On success the connection stays open behind the returned stream, and the caller must
            // close it.
            return ftpFramework.getFileStream(batchFileName, false);
        }
        catch (CopyStreamException ce) {
            log.warn("Exception whilst transferring file by FTP", ce);
            throw new TransportException("Exception while transferring file via FTP. Retrieved "
                                         + ce.getTotalBytesTransferred() + " bytes OK : " + ce.getMessage());
        }
        catch (IOException e) {
            log.warn("Exception whilst transferring file by FTP", e);
            throw new TransportException("Unable to retrieve file by FTP : " + e.getMessage());

        }
    }


    /**
     * Utility method for closing this ftp connection if it is still connected. Failures to disconnect are logged
     * and otherwise ignored.
     */
    protected void closeConnection() {
        // Failures to disconnect are only logged, so this can run on an error path without hiding
        // the original exception.
        if (ftpFramework != null) {
            try {
                if (ftpFramework.isConnected()) {
                    ftpFramework.disconnect();
                }
            }
            catch (IOException e) {
                log.warn("Unable to close the FTP connection", e);
            }
        }
    }


    /**
     * Method to delete the current batch return file from the ftp server, if it exists.
     */
    public void deleteBatchReturn() throws TransportException {
        // Uses the same connect and change-directory sequence as getBatchReturn(). Here a failed
        // directory change is a TransportException rather than a RetrieveException.
        log.trace("Deleting batch data file " + batchFileName + " from ftp server " + serverName);

        try {
            boolean succeeded = ftpFramework.connect();

            if (!succeeded) {
                throw new TransportException("Connection refused by FTP server");
            }
        }
        catch (IOException e) {
            log.warn("Unable to connect to ftp server", e);
            throw new TransportException("Unable to connect to ftp server : " + e.getMessage());
        }

        try {
            if (remoteDirectory != null && remoteDirectory.length() > 0) {
                boolean succeeded = ftpFramework.changeDirectory(remoteDirectory);
                if (!succeeded) {
                    throw new TransportException("Unable to change directory on FTP server");
                }
            }
        }
        catch (IOException e) {
            log.warn("Unable to change directory on FTP server", e);
            throw new TransportException("Unable to change directory on FTP server : " + e.getMessage());
        }

        try {
            // Now delete the remote file

            log.trace("Deleting remote file " + batchFileName);
            // A file that is already absent is not an error. The delete is skipped and the method
            // completes normally.
            if (ftpFramework.verifyFileExists(batchFileName)) {
                boolean succeeded = ftpFramework.deleteFile(batchFileName);
                if (!succeeded) {
                    throw new TransportException("Failed to delete remote file: " + batchFileName);
                }
            }
        }
        catch (IOException e) {
            log.warn("Unable to delete file from FTP server", e);
            throw new TransportException("Unable to delete file from FTP server : " + e.getMessage());
        }

        closeConnection();

    }


    public String getFilename() {
        return batchFileName;
    }


    public void setFilename(String fileName) {
        setRemoteBatchFileName(fileName);
    }
}
