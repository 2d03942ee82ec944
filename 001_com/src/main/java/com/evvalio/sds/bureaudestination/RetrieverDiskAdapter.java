package com.evvalio.sds.bureaudestination;

import org.apache.commons.net.ftp.FTPConnectionClosedException;
import com.evvalio.sds.bureaudestination.exception.RetrieveException;
import com.evvalio.sds.bureaudestination.exception.TransportException;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Wraps another retriever and caches each fetched batch return as a file in cacheDirectory,
 * serving later reads from that file.
 */
public class RetrieverDiskAdapter implements BatchReturnRetriever{

    private static final Logger log = Logger.getLogger(RetrieverDiskAdapter.class);
    /**
     * The copy buffer holds 10240 bytes, so a 25000-byte file is written in three chunks.
     */
    private static final int BUFFER_SIZE = 10240;
    protected final BatchReturnRetriever wrappedRetriever;
    protected final File cacheDirectory;
    protected File localBatchReturn = null;
    protected FileInputStream cachedBatchReturnStream = null;
    // This file name is used for caching, and if not set, the remote file name is used.
    protected String m_localFileName = null;


    /**
     * Adapter to wrap an existing retriever and store BatchReturnData
     * on the filesystem in the specified cache directory
     * @param retriever
     * @param cacheDirectory
     */
    public RetrieverDiskAdapter( BatchReturnRetriever retriever, File cacheDirectory ){
        if( log.isTraceEnabled() ){
            log.trace( "enter: RetrieverDiskAdapter(BatchReturnRetriever retriever, File cacheDirectory) ... cacheDirectory = "
                       + cacheDirectory );
        }

        wrappedRetriever = retriever;
        this.cacheDirectory = cacheDirectory;
    }

    public InputStream getBatchReturn( String fileName ) throws RetrieveException,
    TransportException, FTPConnectionClosedException{
        if( log.isTraceEnabled() ){
            log.trace( "enter: getBatchReturn(String fileName) ... fileName = " + fileName );
        }

        setFilename( fileName );
        return getBatchReturn( );
    }


    public InputStream getBatchReturn( ) throws FTPConnectionClosedException, RetrieveException,
    TransportException{
        log.trace( "enter: getBatchReturn()" );
        // On a cache hit the wrapped retriever is not contacted at all.
        InputStream batchReturnStream = readFromCache();
        if( batchReturnStream == null ){

            batchReturnStream = wrappedRetriever.getBatchReturn();

            if (batchReturnStream == null) {
                throw new TransportException( "Null stream returned retrieving file, file may not exist." );
            }

            // The return value is not needed here, because cacheBatchReturn also stores the new
            // file stream in cachedBatchReturnStream.
            cacheBatchReturn(batchReturnStream);
            try {
                // The remote stream is fully copied and then closed here, so the wrapped
                // retriever's stream never reaches the caller.
                batchReturnStream.close();
            } catch (IOException e) {
                log.error("Unable to close BatchReturn data stream", e);
            }
        }

        log.trace( "exit: getBatchReturn()" );
        // On both the cache-hit and download paths this field holds a fresh stream over the local
        // file, so callers never read the remote stream directly.
        return cachedBatchReturnStream;
    }


    /**
     * Check for cached batch return file, and return it if available.
     * @return InputStream The InputStream of a previously retrieved return file, or null
     * if it was unavailable from the cache.
     */
    protected InputStream readFromCache( ) throws TransportException{
        log.trace( "enter: readFromCache()" );

        // A local name set through setLocalFilename overrides the remote name, but only for the
        // cache file.
        String filename = ( m_localFileName == null ) ? wrappedRetriever.getFilename() : m_localFileName;
        File cacheFile = new File( cacheDirectory, filename ) ;
        if( cacheFile.exists() && cacheFile.canRead()){
            localBatchReturn = cacheFile;

            try{
                cachedBatchReturnStream = new FileInputStream( cacheFile );
            } catch( FileNotFoundException e ){
                log.error( "Unable to open "+cacheFile.getAbsolutePath()+" for input", e );
                return null;
            }

            log.trace( "exit: readFromCache()" );
            return cachedBatchReturnStream;
        }
        else {
            return null;
        }
    }


    /**
     * Writes remote BatchReturn stream to local cache file.
     * @param batchReturnStream InputStream to read BatchReturn data from
     * @return InputStream from the cached file
     * @throws TransportException
     */
    protected InputStream cacheBatchReturn( InputStream batchReturnStream ) throws TransportException{
        log.trace( "enter: cacheBatchReturn(InputStream batchReturnStream)" );

        // Figure out what the file name is.
        String filename = ( m_localFileName == null ) ? wrappedRetriever.getFilename() : m_localFileName;

        File cacheFile = new File( cacheDirectory, filename );

        try {
            if( !cacheFile.exists() ){
                cacheFile.createNewFile();
            }
        } catch (IOException e) {
            String message = "Unable to create the file " + cacheFile.getAbsolutePath();
            log.error(message, e);
            Message.alarm(message + " Check permissions" );
            throw new TransportException( message );
        }

        FileOutputStream fos;
        try {
            // FileOutputStream truncates any existing file, so an old cache file is overwritten
            // rather than appended to.
            fos = new FileOutputStream(cacheFile);
        } catch (FileNotFoundException e) {
            String message = "Unable to open the file " + cacheFile.getAbsolutePath() +" for writing to";
            log.error(message, e);
            Message.alarm(message);
            throw new TransportException( message );
        }

        byte[] buffer = new byte[BUFFER_SIZE];
        int bytesRead;

        try {
            while ((bytesRead = batchReturnStream.read(buffer)) != -1) {
                fos.write(buffer, 0, bytesRead);
            }
            fos.close();
        } catch (IOException e) {
            try {
                fos.close();
            } catch (IOException closeException) {
                log.warn("Failed to close cache file output stream", closeException);
            }
            // The partial copy is removed so that a later readFromCache cannot mistake it for a
            // complete cached file.
            cacheFile.delete();
            String message = "Problem cacheing BatchReturn data to local file " + cacheFile.getAbsolutePath()
                    + " : " + e;
            log.error(message, e);
            throw new TransportException( message );
        }

        localBatchReturn = cacheFile;

        // After saving file, read it back again.
        try{
            cachedBatchReturnStream = new FileInputStream( cacheFile );
        } catch( FileNotFoundException e ){
            String message = "Unable to open " + cacheFile.getAbsolutePath() + " for input : " + e.getMessage();
            log.error( message, e );
            Message.alarm( message );
            throw new TransportException( message );
        }
        log.trace( "exit: cacheBatchReturn(InputStream batchReturnStream)" );
        return cachedBatchReturnStream ;
    }

    /**
     * Deletes the BatchReturn file through the wrapped retriever as well as
     * the local copy in the cache directory.
     */
    public void deleteBatchReturn() throws TransportException{
        log.trace( "enter: deleteBatchReturn()" );

        // The finally block removes the local copy even if the remote delete throws, and that
        // exception still propagates.
        try{
            deleteRemoteBatchReturn();
        }
        finally {
            deleteLocalBatchReturn();
        }
        log.trace( "exit: deleteBatchReturn()" );
    }

    private void deleteRemoteBatchReturn() throws TransportException{
        wrappedRetriever.deleteBatchReturn();
    }

    private void deleteLocalBatchReturn( ){

        if( localBatchReturn == null ){
            // cache file not known yet...
            localBatchReturn = new File( cacheDirectory, ( m_localFileName == null ) ? wrappedRetriever.getFilename() : m_localFileName );
        }

        // Close the cached file stream if it is open.
        try{
            // The cache stream is closed before deleting, since an open file may not be deletable
            // on some platforms.
            if( cachedBatchReturnStream != null){
                cachedBatchReturnStream.close();
            }
        } catch( IOException e ){
            log.warn( "Failed to close cachedBatchReturnStream", e );
        }

        // if local file does not exist, do nothing...
        if( !localBatchReturn.exists() ){  return; }

        boolean deleted = localBatchReturn.delete();
        if( !deleted ){
            String message = "Unable to delete the cache file "+
                                localBatchReturn.getAbsolutePath() +".  Please delete manually";
            // Failure only raises an alarm, and the fields below are still cleared.
            Message.alarm( message );
            // no exception thrown here, so deleteBatchReturn() still completes
        }

        // No longer holding onto input stream.
        cachedBatchReturnStream = null;
        // after deleting no longer holding reference to cache file :
        localBatchReturn = null;
    }


    public void setFilename(String fileName) {
        if( log.isTraceEnabled() ){
            log.trace( "setFilename: fileName = " + fileName );
        }
        // Only the remote name is forwarded, so m_localFileName and any open cache stream stay as
        // they were.
        wrappedRetriever.setFilename( fileName );
    }

    /**
     * Set the file name to be used for this file in the cache directory.
     * @param fileName
     */
    public void setLocalFilename( String fileName ){
        if( log.isTraceEnabled() ){
            log.trace( "setLocalFilename: fileName = " + fileName );
        }
        m_localFileName = fileName;
    }

    @Override
    public String getFilename() {
        // This returns the remote name, even when a different local cache name is set.
        return wrappedRetriever.getFilename();
    }

}
