package com.evvalio.sds.bureaudestination;

import com.evvalio.sds.bureaudestination.exception.DispatchException;
import com.evvalio.sds.bureaudestination.exception.TransportException;
import com.evvalio.sds.common.UniqueFilenameGenerator;
import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.standardinfrastructure.utilities.encryption.EncryptionPropertiesUtils;
import com.evvalio.standardinfrastructure.utilities.encryption.EncryptionUtils;
import com.evvalio.standardinfrastructure.utilities.encryption.exception.EncryptionException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * {@link DiskBatchDispatcher} is an implementation of {@link BatchDispatcher} that
 * dispatches the data to a disk file.
 */
public class DiskBatchDispatcher implements BatchDispatcher {

    File directory = null;
    protected String batchFileName;

    /*
     * Size of the buffer used in dispatch() and copy()
     */
    protected static int BUFFER_SIZE = 5 * 1024;

    /**
     * Constructor.
     *
     * @param directory A File object for the directory that the batch should be stored in.
     * @exception DispatchException if the supplied directory does not exist or is not a directory
     */
    public DiskBatchDispatcher(final File directory) throws DispatchException {
        // A null directory throws NullPointerException from the existence check rather than a
        // DispatchException.
        setDirectory(directory);
    }

    /**
     * Method to dispatch the data.
     * Creates a file and fills it with the data.
     * If the filename is not manually set by the caller, then a unique filename will be created.
     *
     * @param data an InputStream containing the data to send
     * @param encrypt boolean flag set to true if the outpout file is to be encrypted
     * @param keyAlias A String object representing the alias of the encryption key to use.
     * @exception TransportException if an error occurs during network transport
     * @exception DispatchException if an error occurs during the dispatch
     * @exception EncryptionException if an error occurs while creating the encrypted OutputStream
     */
    public void dispatch(final InputStream data, final boolean encrypt, final String keyAlias)
        throws TransportException, DispatchException, EncryptionException {
        // If the filename has not been set, set it with a unique filename
        if (getFilename() == null) {
            // The generated name is kept in the field, so a second dispatch on this instance
            // reuses it and fails here unless setFilename is called first.
            setFilename(UniqueFilenameGenerator.getInstance().getUniqueFilename());
        }

        final File batchFile = new File(directory, getFilename());

        // Check whether the file exists - if it does - we cannot overwrite it
        try {
            // createNewFile atomically creates the file only if it is absent, so an existing batch
            // file is never overwritten; false means the name is already taken.
            if (!batchFile.createNewFile()) {
                final String message = "Unable to create the file " + batchFile.getAbsolutePath();
                Message.error(message);
                throw new DispatchException(message);
            }
        } catch (final IOException e) {
            final String message = "Unable to create the file " + batchFile.getAbsolutePath() + " : " + e.getMessage();
            Message.error(message);
            throw new DispatchException(message);
        }

        OutputStream batchFileStream = null;

        try {
            batchFileStream = new FileOutputStream(batchFile);

            if (encrypt) {
                // The wrapper replaces the variable, so every following write and the close go
                // through the encrypting stream.
                batchFileStream =
                    EncryptionUtils.getEncryptAesCbcOutputStream(batchFileStream, keyAlias, EncryptionPropertiesUtils
                        .getEncoding());
            }

            // BUFFER_SIZE is a mutable static, so changing it affects the buffer of every later
            // dispatch and copy call, 5 * 1024 = 5120 bytes by default.
            final byte[] buffer = new byte[BUFFER_SIZE];

            int bytesRead = data.read(buffer);

            // read returns -1 only at end of stream; a 0-byte read just writes nothing, and empty
            // input leaves an empty file.
            while (bytesRead > -1) {
                batchFileStream.write(buffer, 0, bytesRead);

                bytesRead = data.read(buffer);
            }

            // Closed inside the try so that an IOException from the final flush, including the
            // encrypting stream's finish, is rethrown as a DispatchException rather than only
            // alarmed.
            batchFileStream.close();
            // Cleared so the finally block does not close the stream a second time.
            batchFileStream = null;
        } catch (final IOException e) {
            final String message = "Unable to write to " + batchFile.getAbsolutePath() + " : " + e.getMessage();
            Message.error(message);
            throw new DispatchException(message);
        } finally {
            if (batchFileStream != null) {
                try {
                    batchFileStream.close();
                } catch (final IOException e) {
                    Message.alarm("Unable to close the output stream to " + batchFile.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Sets the directory the batch files will be deposited in.
     *
     * @param directory a File representing the directory
     * @exception DispatchException if the supplied File does not represent a writable directory
     */
    public void setDirectory(final File directory) throws DispatchException {
        // Validate the supplied directory
        if (!directory.exists() || !directory.isDirectory()) {
            final String message = "The supplied directory path " + directory.getAbsolutePath()
                + " does not exist or is not a directory";
            Message.error(message);
            throw new DispatchException(message);
        } else {
            if (directory.canWrite()) {
                // Stored as absolute, so a relative path is resolved against the working directory
                // at the time it is set.
                this.directory = directory.getAbsoluteFile();
            } else {
                final String message = "Cannot write to the directory " + directory.getAbsolutePath();
                Message.error(message);
                throw new DispatchException(message);
            }
        }
    }

    /**
     * Sets the filename for the batch.
     * @param fileName A String object representing the filename.
     */
    public void setFilename(final String fileName) {
        this.batchFileName = fileName;
    }

    /**
     * Returns the filename of the batch created.
     * @return String object containing the filename
     */
    public String getFilename() {
        return this.batchFileName;
    }

    /**
     * This method will allow the dispatcher to copy the supplied stream to the destination.
     * The method supports binary files.
     *
     * @param data InputStream containing the batch data
     */
    public void copy(final InputStream data) throws DispatchException {
        // If the filename has not been set, set it with a unique filename
        if (getFilename() == null) {
            // Same rule as dispatch: the name persists, so repeated copies need a new filename
            // each time.
            setFilename(UniqueFilenameGenerator.getInstance().getUniqueFilename());
        }

        final File batchFile = new File(directory, getFilename());

        // Check whether the file exists - if it does - we cannot overwrite it
        try {
            if (!batchFile.createNewFile()) {
                final String message = "Unable to create the file " + batchFile.getAbsolutePath();
                Message.error(message);
                throw new DispatchException(message);
            }
        } catch (final IOException e) {
            final String message = "Unable to create the file " + batchFile.getAbsolutePath() + " : " + e.getMessage();
            Message.error(message);
            throw new DispatchException(message);
        }

        OutputStream batchFileStream = null;

        try {
            batchFileStream = new FileOutputStream(batchFile);

            final byte[] buffer = new byte[BUFFER_SIZE];

            int bytesRead = data.read(buffer);

            while (bytesRead > -1) {
                batchFileStream.write(buffer, 0, bytesRead);

                bytesRead = data.read(buffer);
            }
        } catch (final IOException e) {
            final String message = "Unable to write to " + batchFile.getAbsolutePath() + " : " + e.getMessage();
            Message.error(message);
            throw new DispatchException(message);
        } finally {
            if (batchFileStream != null) {
                try {
                    // The stream is closed only here, so an IOException on close is logged as an
                    // alarm and copy still returns normally.
                    batchFileStream.close();
                } catch (final IOException e) {
                    Message.alarm("Unable to close the output stream to " + batchFile.getAbsolutePath());
                }
            }
        }
    }
}
