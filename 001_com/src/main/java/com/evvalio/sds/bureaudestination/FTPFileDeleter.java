package com.evvalio.sds.bureaudestination;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPReply;
import com.evvalio.sds.bureaudestination.exception.TransportException;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.io.IOException;

/**
 * Utility class for deleting a remote file from the bureau's FTP server.
 * 
 */
public class FTPFileDeleter {
    /**
     * Name of the remote server
     */
    protected String serverName;

    /**
     * Login name at the remote server
     */
    protected String loginName;

    /**
     * Login password at the remote server
     */
    protected String loginPassword;

    /**
     * Name of the batch file, used as the remote filename
     */
    protected String batchFileName = "";

    /**
     * Remote port number
     */
    protected int remotePort = -1;

    /**
     * Remote directory
     */
    protected String remoteDirectory;

    /**
     * The FTP client
     */
    protected FTPClient ftp = null;


    /**
     * Constructor
     */
    public FTPFileDeleter(String serverName, String loginName, String loginPassword, String batchFileName) {
        this.serverName = serverName;
        this.loginName = loginName;
        this.loginPassword = loginPassword;
        this.batchFileName = batchFileName;
        ftp = new FTPClient();
    }


    /**
     * Allows the optional specification of an FTP destination port
     * 
     * @param port - the FTP destination port number
     */
    public void setRemotePort(int port) {
        this.remotePort = port;
    }


    /**
     * Allows the batch filename that will be used as the remote filename to be specified.
     */
    public void setRemoteBatchFileName(String batchFileName) {
        this.batchFileName = batchFileName;
    }


    /**
     * Allows the optional specification of a remote directory
     * 
     * @param remoteDirectory
     */
    public void setRemoteDirectory(String remoteDirectory) {
        this.remoteDirectory = remoteDirectory;
    }


    /**
     * Returns the underlying FTP client so that if it is required the various commands can be set up before calling doDeletion()
     */
    public FTPClient getFTPClient() {
        return ftp;
    }


    /**
     * This method initiates the deletion of the specified file, and returns a boolean value reflecting whether the
     * deletion was actually carried out or not.
     */
    public boolean doDeletion() throws TransportException {
        boolean result = false;

        Message.trace("Deleting file " + batchFileName + " from ftp server " + serverName);

        int reply;
        try {
            if (remotePort != -1) {
                ftp.connect(serverName, remotePort);
            }
            else {
                ftp.connect(serverName);
            }
            reply = ftp.getReplyCode();
            if (!FTPReply.isPositiveCompletion(reply)) {
                Message.error("Unable to connect to ftp server");
                Message.error("FTP server reply was " + ftp.getReplyString());
                ftp.disconnect();
                throw new TransportException("Unable to connect to ftp server : reason code is " + ftp.getReplyCode());
            }
        }
        catch (IOException e) {
            Message.error("Unable to connect to ftp server : " + e.getMessage());
            if (ftp.isConnected()) {
                try {
                    ftp.disconnect();
                }
                catch (IOException f) {
                    Message.trace("Problem disconnecting FTP session : " + e.getMessage());
                }
            }
            throw new TransportException("Unable to login to server " + serverName + " : " + e.getMessage());
        }
        Message.trace("Connected to FTP server");

        Message.trace("Attempting login with username " + loginName);
        try {
            if (!ftp.login(loginName, loginPassword))
            {
                Message.error("Unable to login to FTP server");
                ftp.logout();
                throw new TransportException("Unable to login to ftp server");
            }
            if (remoteDirectory != null && remoteDirectory.length() > 0) {
                Message.trace("Attempting to change working dir to " + remoteDirectory);
                ftp.cwd(remoteDirectory);
                reply = ftp.getReplyCode();
                if (!FTPReply.isPositiveCompletion(reply)) {
                    Message.error("Unable to change directory");
                    Message.error("FTP server reply was " + ftp.getReplyString());
                    Message.error("Attempting deletion anyway");
                }
            }

            Message.trace("Deleting remote file " + batchFileName);
            result = ftp.deleteFile(batchFileName);

            ftp.logout();
        }
        catch (FTPConnectionClosedException e) {
            Message.error("FTP connection closed unexpectedly : " + e.getMessage());
            throw new TransportException("FTP connection was closed prematurely : " + e.getMessage());
        }
        catch (IOException e) {
            Message.error("IOException : " + e.getMessage());
            throw new TransportException("IOException during FTP session : " + e.getMessage());
        }
        finally {
            if (ftp.isConnected()) {
                try {
                    Message.trace("Closing FTP connection");
                    ftp.disconnect();
                }
                catch (IOException f) {
                    // do nothing, but we're probably already on an error path anyways
                }
            }
        }

        return result;
    }

}
