package com.evvalio.sds.bureaudestination;

import com.evvalio.sds.bureaudestination.exception.DispatchException;
import com.evvalio.sds.bureaudestination.exception.TransportException;
import com.evvalio.sds.common.UniqueFilenameGenerator;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A class for sending batches of DPs to a file on disk in one send. This class should be used when a bureau has an
 * application running which looks for an incoming batch file on a disk.
 */

public class DiskBatchDispatcher implements BatchDispatcher {
    /*-----------*/
    /*  Members  */
    /*-----------*/

    File directory = null; // which directory to send the file to
    protected String batchFileName; // the name of the batch file
    protected static int BUFFER_SIZE = 5120; // the buffer size for FileOutputStreams

    /*----------------*/
    /*  Constructors  */
    /*----------------*/

    /**
     * The DiskBatchDispatcher constructor
     * 
     * @param directory
     *            the directory to put the batch file in
     */
    public DiskBatchDispatcher(File directory) throws DispatchException {
        setDirectory(directory);
    }

    /*------------------*/
    /*  BatchDispatcher  */
    /*------------------*/

    public void dispatch(InputStream data) throws TransportException, DispatchException {
        if (getFilename() == null)
            setFilename(UniqueFilenameGenerator.getInstance().getUniqueFilename());

        /* Create the file */
        File batchFile = new File(directory, getFilename()); // the file to write to
        try {
            if (!batchFile.createNewFile()) {
                String message = "Unable to create the file " + batchFile.getAbsolutePath();
                Message.error(message);
                throw new DispatchException(message);
            }
        } catch (java.io.IOException e) {
            String message = "Unable to create the file " + batchFile.getAbsolutePath() + " : " + e.getMessage();
            Message.error(message);
            throw new DispatchException(message);
        }

        /* Write to the file */
        FileOutputStream batchFileStream = null; // stream to write to the file
        try {
            batchFileStream = new FileOutputStream(batchFile);
            byte[] buffer = new byte[BUFFER_SIZE]; // buffer for data
            int bytesRead = data.read(buffer); // no. of bytes read from the data stream
            while (bytesRead > -1) {
                // write the buffer to the file then read the next lot of bytes from the data stream
                batchFileStream.write(buffer, 0, bytesRead);
                bytesRead = data.read(buffer);
            }
        } catch (IOException e) {
            String message = "Unable to write to " + batchFile.getAbsolutePath() + " : " + e.getMessage();
            Message.error(message);
            throw new DispatchException(message);
        } finally {
            if (batchFileStream != null) {
                try {
                    batchFileStream.close();
                } catch (IOException e) {
                    Message.alarm("Unable to close the output stream to " + batchFile.getAbsolutePath());
                }
            }
        }
    }

    public void dispatch(InputStream data, String fileName) throws TransportException, DispatchException {
        setFilename(fileName);
        dispatch(data);
    }

    public void setDirectory(File directory) throws DispatchException {
        if (!directory.exists() || !directory.isDirectory()) {
            String message = "The supplied directory path " + directory.getAbsolutePath()
                    + " does not exist or is not a directory";
            Message.error(message);
            throw new DispatchException(message);
        }
        if (!directory.canWrite()) {
            String message = "Cannot write to the directory " + directory.getAbsolutePath();
            Message.error(message);
            throw new DispatchException(message);
        }
        this.directory = directory.getAbsoluteFile();
    }

    public void setFilename(String fileName) {
        this.batchFileName = fileName;
    }

    public String getFilename() {
        return batchFileName;
    }

}
