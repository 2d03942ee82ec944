package com.evvalio.sds.bureaudestination;

import org.apache.commons.net.ftp.FTPConnectionClosedException;
import com.evvalio.sds.bureaudestination.exception.DispatchException;
import com.evvalio.sds.bureaudestination.exception.TransportException;
import com.evvalio.sds.common.FTPFramework;
import com.evvalio.sds.common.UniqueFilenameGenerator;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * A class for sending batches of DPs to an FTP server in one send.
 */

public class FTPBatchDispatcher implements BatchDispatcher {

    private final static Logger logger = Logger.getLogger(FTPBatchDispatcher.class);

    /*-----------*/
    /*  Members  */
    /*-----------*/

    protected String batchFileName; // the name of the batch file
    protected String serverName; // the name of the ftp server
    protected String loginName; // the user name to log in as
    protected String loginPassword; // the password
    protected String remoteDirectory = ""; // the remote directory on the ftp server
    protected int remotePort = -1; // the port to use to connect to the ftp server on
    UniqueFilenameGenerator filenameGenerator = null;

    protected FTPFramework ftpFramework = null;

    /*----------------*/
    /*  Constructors  */
    /*----------------*/

    /**
     * The FTPBatchDispatcher constructor (FTP connection parameters are used to connect to the ftp server).
     * 
     * @param serverName
     *            the name of the ftp server
     * @param loginName
     *            the user name to log in as
     * @param loginPassword
     *            the password
     */
    public FTPBatchDispatcher(String serverName, String loginName, String loginPassword) {
        this.serverName = serverName;
        this.loginName = loginName;
        this.loginPassword = loginPassword;
        filenameGenerator = UniqueFilenameGenerator.getInstance();
        ftpFramework = new FTPFramework(serverName, loginName, loginPassword);
    }

    /*----------------*/
    /*  Setup methods  */
    /*----------------*/

    /**
     * Set the port to use when connecting to the FTP server.
     * 
     * @param port
     *            the port
     */
    public void setRemotePort(int port) {
        this.remotePort = port;
        ftpFramework.setRemotePort(port);
    }

    /*------------------*/
    /*  BatchDispatcher  */
    /*------------------*/

    public void setFilename(String fileName) {
        this.batchFileName = fileName;
    }

    public String getFilename() {
        return batchFileName;
    }

    /**
     * Set the remote directory to put the file in.
     * 
     * @param remoteDirectory
     *            the remote directory to put the file in
     */
    public void setRemoteDirectory(String remoteDirectory) {
        this.remoteDirectory = remoteDirectory;
    }

    public void dispatch(InputStream data, String fileName) throws FTPConnectionClosedException,
            DispatchException, TransportException {
        setFilename(fileName);
        dispatch(data);
    }

    public void dispatch(InputStream data) throws FTPConnectionClosedException,
            DispatchException, TransportException {
        logger.trace("Dispatching data to ftp server " + serverName);

        boolean result;
        // Establish the session with the ftp server
        try {
            result = ftpFramework.connect();
            if (!result) {
                throw new DispatchException("Connection refused by FTP server");
            }
        } catch (FTPConnectionClosedException ftpConnectionClosedException) {
            throw ftpConnectionClosedException;
        } catch (java.io.IOException e) {
            throw new TransportException("Unable to connect to ftp server : " + e.getMessage());
        }

        // Change the directory on the server
        try {
            if (remoteDirectory != null && remoteDirectory.length() > 0) {
                logger.trace("Changing Directory: " + remoteDirectory);
                result = ftpFramework.changeDirectory(remoteDirectory);
            }
            if (!result) {
                throw new DispatchException("Unable to change directory on FTP server");
            }
        } catch (FTPConnectionClosedException ftpConnectionClosedException) {
            logger.error("Ftp Problem:");
            throw ftpConnectionClosedException;
        } catch (java.io.IOException e) {
            throw new TransportException("Unable to change directory on FTP server : " + e.getMessage());
        }

        // Put the data on the server
        String fileName;
        try {
            if (getFilename() == null || getFilename().length() == 0) {
                String newFileName = filenameGenerator.getUniqueFilename();
                logger.trace("New File Name " + newFileName);
                result = ftpFramework.putFile(newFileName, data, false);
                setFilename(newFileName);
            } else {
                fileName = getFilename();
                logger.trace("Old filename " + fileName);
                result = ftpFramework.putFile(fileName, data, false);
            }

            if (!result) {
                throw new DispatchException("Unable to upload file to FTP server " + ftpFramework.getReplyString());
            }
        } catch (FTPConnectionClosedException ftpConnectionClosedException) {
            logger.error("Ftp Problem:");
            throw ftpConnectionClosedException;
        } catch (java.io.IOException e) {
            try {
                // Checking for Disc Quota exceeded message; if found then raising alarm
                if (!ftpFramework.completePendingCommand() && ftpFramework.getReplyString() != null
                        && ftpFramework.getReplyString().indexOf("Disc quota exceeded") > -1) {
                    Message.alarm("Unable to upload file to FTP server : " + ftpFramework.getReplyString());
                    throw new TransportException("Unable to upload file to FTP server : " + e.getMessage());
                }
            } catch (java.io.IOException ie) {
                logger.error(ie.getMessage());
            }
            throw new TransportException("Unable to upload file to FTP server : " + e.getMessage());
        }

        // Terminate the client/server session
        try {
            ftpFramework.disconnect();
        } catch (FTPConnectionClosedException ftpConnectionClosedException) {
            logger.error("Ftp Problem:");
            throw ftpConnectionClosedException;
        } catch (java.io.IOException e) {
            throw new TransportException("Unable to disconnect from FTP server : " + e.getMessage());
        }

    }

}
