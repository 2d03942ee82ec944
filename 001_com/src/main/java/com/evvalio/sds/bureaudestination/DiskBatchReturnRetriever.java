/*
 * Serves a batch return file from one validated directory as an open stream, and later deletes it.
 * The constructor checks that the directory exists and is readable, then stores its absolute path.
 * A file name is set, either through setFilename or the one-argument getBatchReturn.
 * getBatchReturn then checks that the file exists and is readable, opens it and keeps the stream
 * in a field. deleteBatchReturn closes that stream if one is held and removes the file built from
 * the same directory and current name, so changing the name between the two calls deletes a
 * different file than the one read.
 */
package com.evvalio.sds.bureaudestination;

import com.evvalio.sds.bureaudestination.exception.RetrieveException;
import com.evvalio.sds.bureaudestination.exception.TransportException;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A class for retrieving batch returns stored on disk. The batch return is an input stream pointer.
 */

public class DiskBatchReturnRetriever implements BatchReturnRetriever {
    /*-----------*/
    /*  Members  */
    /*-----------*/

    File directory = null; // which directory to retrieve the file from
    protected String batchFileName; // the name of the batch file
    /**
     * Shared between the two operations: set when a file is opened and closed by deleteBatchReturn
     * before the delete.
     */
    protected FileInputStream batchFileStream = null; // stream to read from the file

    /*----------------*/
    /*  Constructors  */
    /*----------------*/

    /**
     * The DiskBatchReturnRetriever constructor
     * 
     * @param directory
     *            the directory to get the batch return from
     */
    public DiskBatchReturnRetriever(File directory) throws RetrieveException {
        // Any failure in setDirectory propagates, so no object is built around an unusable
        // directory.
        setDirectory(directory);
    }

    /*------------------------*/
    /*  BatchReturnRetriever  */
    /*------------------------*/

    public InputStream getBatchReturn(String fileName) throws RetrieveException, TransportException {
        // The name stays set after this call, so a later deleteBatchReturn acts on this same file.
        setFilename(fileName);
        return getBatchReturn();
    }

    public InputStream getBatchReturn() throws RetrieveException, TransportException {
        if (getFilename() == null) {
            String message = "Filename is not set";
            Message.error(message);
            throw new RetrieveException(message);
        }

        /* Check the file exists and is readable */
        File batchFile = new File(directory, getFilename()); // the file to read from
        if (!batchFile.exists()) {
            String message = "Batch file " + batchFile.getAbsolutePath() + " does not exist";
            Message.alarm(message);
            // Only the missing-file case carries the FILE_DOES_NOT_EXIST code and is raised as an
            // alarm, which lets callers tell it apart from permission or open failures.
            throw new RetrieveException(message, RetrieveException.FILE_DOES_NOT_EXIST);
        }
        if (!batchFile.canRead()) {
            String message = "Cannot read batch file " + batchFile.getAbsolutePath() + ".  Check permissions";
            Message.error(message);
            throw new RetrieveException(message);
        }

        /* Open the file */
        try {
            // The stream is both stored and returned, so the caller reads from the same object
            // that deleteBatchReturn later closes.
            batchFileStream = new FileInputStream(batchFile);
        } catch (IOException e) {
            String message = "Unable to get input stream from " + batchFile.getAbsolutePath() + " : " + e.getMessage();
            Message.error(message);
            throw new RetrieveException(message);
        }
        return batchFileStream;
    }

    public void deleteBatchReturn() throws TransportException {
        if (getFilename() == null) {
            String message = "Filename is not set";
            Message.error(message);
            throw new TransportException(message);
        }

        try {
            // Close failures are ignored because the file is about to be removed anyway.
            if (batchFileStream != null)
                batchFileStream.close();
        } catch (IOException e) {
        } // ignore

        /* Delete the file */
        File batchFile = new File(directory, getFilename()); // the file to delete
        // A file that is already gone counts as deleted, so repeated calls return quietly.
        if (!batchFile.exists())
            return;
        if (!batchFile.delete()) {
            String message = "Unable to delete " + getFilename();
            Message.alarm(message);
            throw new TransportException(message);
        }
    }

    public void setDirectory(File directory) throws RetrieveException {
        if (!directory.exists() || !directory.isDirectory()) {
            String message = "The supplied directory path " + directory.getAbsolutePath()
                    + " does not exist or is not a directory";
            Message.error(message);
            throw new RetrieveException(message);
        }
        if (!directory.canRead()) {
            String message = "Cannot read from the directory " + directory.getAbsolutePath();
            Message.error(message);
            throw new RetrieveException(message);
        }
        // Stored as an absolute path so the batch file paths built from it, and their messages,
        // are absolute too.
        this.directory = directory.getAbsoluteFile();
    }

    public void setFilename(String fileName) {
        this.batchFileName = fileName;
    }

    public String getFilename() {
        return batchFileName;
    }

}
