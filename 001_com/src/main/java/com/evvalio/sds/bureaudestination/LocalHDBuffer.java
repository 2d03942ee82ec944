/*
 * Wraps one file in a cache directory, with its path fixed at construction. getInputStream and
 * getOutputStream each open a new stream on that file and keep only the most recent one.
 * removeFile closes whichever streams are kept and then deletes the file. An open that fails is
 * printed to standard output and rethrown as an IllegalStateException.
 */
package com.evvalio.sds.bureaudestination;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file in a local cache directory, with streams for reading and writing it.
 *
 */
public class LocalHDBuffer {
    String m_fileName;

    File m_cachedir; // the directory for caching files

    InputStream in = null;

    OutputStream out = null;

    File m_LocalFile = null;

    boolean removed = false;

    public LocalHDBuffer(String fileName, File directory) {
        m_fileName = fileName;
        m_cachedir = directory;
        // Both stream getters and removeFile work on this same location.
        m_LocalFile = new File(m_cachedir, m_fileName);
    }

    public InputStream getInputStream() {
        try {
            in = new FileInputStream(m_LocalFile);
        }
        catch (FileNotFoundException fnfe)
        {
            System.out.println("IOException thrown trying to open file : " + m_LocalFile.getAbsolutePath()
                    + ". Reason : " + fnfe.getMessage());
            // The unchecked exception keeps the checked FileNotFoundException out of callers'
            // signatures, while keeping it as the cause.
            throw new IllegalStateException("Cannot open file : " + m_LocalFile.getAbsolutePath(), fnfe);
        }
        return in;
    }

    public OutputStream getOutputStream() {
        try {
            // FileOutputStream creates the file if it is missing, or truncates an existing one.
            out = new FileOutputStream(m_LocalFile);
        }
        catch (FileNotFoundException fnfe)
        {
            System.out.println("File Not Found Exception thrown getting an Output Stream. Reason : " + fnfe.getMessage());
            throw new IllegalStateException("Cannot open output stream for file : " + m_LocalFile.getAbsolutePath(), fnfe);
        }
        return out;
    }

    /**
     * The streams are closed before deleting because an open file may not be deletable, and any
     * close failure is ignored.
     */
    public boolean removeFile() {
        try {
            if (out != null) {
                out.close();
            }
        }
        catch (IOException ioex) {}
        try {
            if (in != null) {
                in.close();
            }
        }
        catch (IOException ioex) {}
        try {
            // This is false if the file is absent or cannot be deleted.
            removed = new File(m_cachedir, m_fileName).delete();
        }
        catch (Exception exec) {
            System.out.println("IOException raised deleting file. Reason : " + exec.getMessage());
        }
        return removed;
    }
}
