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
 * This class handles some of the configuration and retrieval of file extract
 * from the 'super' package
 *
 */
public class FTPBatchReturnRetriever implements BatchReturnRetriever
{
     /**
	 * Logger for this class
	 */
	private static final Logger log = Logger.getLogger(FTPBatchReturnRetriever.class);

	//server from which retrieve ftp process would work
	private final String serverName;

	//the utility class used to interact with the remote FTP server..
	private final FTPFramework ftpFramework;

	//named of file which we retrieve
	private String batchFileName;

	//the remote directory from which we would read
	private String remoteDirectory;

	     /**
     * Constructor
     *
     * @param serverName        the name of the server to use for FTP transfers
     * @param loginName         username
     * @param loginPassword     password
     * @param batchFileName     name of the file to fetch
     */
    public FTPBatchReturnRetriever(String serverName, String loginName,
                                   String loginPassword, String batchFileName)
	{
    	if (log.isTraceEnabled())
    	{
    		log.trace("enter: FTPBatchReturnRetriever(String serverName, String loginName, " +
    				"String loginPassword, String batchFileName)");
    		log.trace("serverName = " + serverName);
    		log.trace("loginName = " + loginName);
    		log.trace("batchFileName = " + batchFileName);
    	}

    	this.serverName = serverName;
    	this.batchFileName = batchFileName;

    	this.ftpFramework = new FTPFramework(serverName, loginName, loginPassword);
	}

    /**
     * Set the name for the file being got back from the remote server
     */
    public void setRemoteBatchFileName(String batchFileName)
    {
    	log.trace("enter: setRemoteBatchFileName(String batchFileName) ... " +
    			"batchFileName = " + batchFileName);
    	this.batchFileName = batchFileName;
    }

    /**
     * Set the remote directory used on the remote server
     */
    public void setRemoteDirectory(String remoteDirectory)
    {
    	if (log.isTraceEnabled())
    	{
    		log.trace("enter: setRemoteDirectory(String remoteDirectory) ... " +
    				"remoteDirectory = " + remoteDirectory);
    	}

    	this.remoteDirectory = remoteDirectory;
    }

    public InputStream getBatchReturn(String fileName)
	throws RetrieveException, TransportException, FTPConnectionClosedException
    {
    	log.trace("enter: getBatchReturn(String fileName) ... fileName = " + fileName);

    	this.setFilename(fileName);

    	return getBatchReturn();
    }

	/**
	 * Retrieve the returning batch data file from the super site
	 * @return the details file extract from the 'super' as a stream of data
	 */
	public InputStream getBatchReturn()
		throws RetrieveException, TransportException, FTPConnectionClosedException
	{
		if (log.isTraceEnabled())
		{
			log.trace("Retrieving batch data file " + this.batchFileName +
					" from ftp server " + serverName);
		}

		try
		{
			// open a connection with the remote server
			final boolean succeeded = ftpFramework.connect();

			if (!succeeded)
				throw new TransportException("Connection refused by FTP server");
		}
		catch (final IOException e)
		{
			log.warn(e);
			throw new TransportException("Unable to connect to ftp server : "
					+ e.getMessage());
		}

		try
		{
			if ((this.remoteDirectory != null) &&
				(this.remoteDirectory.length() > 0))
			{
				if (log.isTraceEnabled())
				{
					log.trace("Changing directory to: " + this.remoteDirectory);
				}

				// set the remote directory to fetch the batch file from
				final boolean succeeded = ftpFramework.changeDirectory(this.remoteDirectory);

				if (!succeeded)
					throw new RetrieveException("Unable to change directory on FTP server");
			}
		}
		catch (final IOException e)
		{
			log.warn("Unable to change directory on FTP server", e);
			throw new TransportException("Unable to change directory on FTP server : "
					+ e.getMessage());
		}

		boolean flag;

		try
		{
			if (log.isTraceEnabled())
			{
				log.trace("Checking if file exists: " + this.batchFileName);
			}
			flag = this.ftpFramework.verifyFileExists(this.batchFileName);

			if (!flag)
				throw new RetrieveException("File could not be found on FTP server, file: " +
					this.batchFileName +
					this.ftpFramework.getReplyString(),1);

		}
		catch(final IOException e)
		{
			log
				.warn("Failure trying to list the required file on the FTP server",
					e);
			throw new TransportException("Failure trying to list the required file on the FTP server : " +
				e.getMessage());
		}

		if (log.isTraceEnabled())
		{
			log.trace("Opening remote file: " + this.batchFileName);
		}

		try
		{
			// open the remote file as a stream for the caller
			final InputStream fileContentsAsStream  = ftpFramework.getFileStream(
					this.batchFileName,
					false);


			return fileContentsAsStream;
		}
		catch(final CopyStreamException ce)
		{
			/*
			 * This happens when a problem ocurred in the middle of copying the
			 * remote file's contents we want to know about this.
			 */
			log.warn("Exception whilst transferring file by FTP", ce);

			throw new TransportException("Exception while transferring file via FTP. Retrieved " +
				ce.getTotalBytesTransferred() +
				" bytes OK : " + ce.getMessage());
		}
		catch(final IOException e)
		{
			log.warn("Exception whilst transferring file by FTP", e);

			throw new TransportException(
				"Unable to retrieve file by FTP : " + e.getMessage());
		}
	}

	/**
	 * Close FTP connection
	 */
	protected void closeConnection()
	{
		if (this.ftpFramework != null)
		{
			try
			{
				if (ftpFramework.isConnected())
					ftpFramework.disconnect();
			}
			catch (final IOException e)
			{
				log.warn("Unable to close the FTP connection", e);
			}
		}
	}

	/**
	 * Delete the current batch return file from the remote server.
	 */
	public void deleteBatchReturn()
		throws TransportException
	{
		log.trace("Deleting batch data file " + this.batchFileName + " from ftp server " +
				serverName);

				try
				{
					// open a connection with the remote server
					final boolean succeeded = ftpFramework.connect();

					if (!succeeded)
					{
						throw new TransportException("Connection refused by FTP server");
					}
				}
				catch (final IOException e)
				{
					log.warn("Unable to connect to ftp server", e);
					throw new TransportException("Unable to connect to ftp server : "
							+ e.getMessage());
				}

				try
				{
					if ((this.remoteDirectory != null) &&
						(this.remoteDirectory.length() > 0))
					{
						// set the working directory to where the batch file resides
						final boolean succeeded = this.ftpFramework.changeDirectory(this.remoteDirectory);

						if (!succeeded)
						{
							throw new TransportException("Unable to change directory on FTP server");
						}
					}
				}
				catch (final IOException e)
				{
					log.warn("Unable to change directory on FTP server", e);
					throw new TransportException("Unable to change directory on FTP server : "
							+ e.getMessage());
				}

				try
				{
					log.trace("Deleting remote file " + this.batchFileName);

					// delete the batch return from the remote server because it has been
					// retrieved and in general will not be needed again
					boolean succeeded = this.ftpFramework.verifyFileExists(this.batchFileName);

					if (succeeded)
					{
						succeeded = this.ftpFramework.deleteFile(this.batchFileName);

						if (!succeeded)
						{
							throw new TransportException("Failed to delete remote file: " + this.batchFileName);
						}
					}
				}
				catch (final IOException e)
				{
					log.warn("Unable to delete file from FTP server", e);
					throw new TransportException("Unable to delete file from FTP server : "
							+ e.getMessage());
				}

		this.closeConnection();
	}

	public String getFilename()
	{
		return this.batchFileName;
	}

	public void setFilename(final String fileName)
	{
		this.setRemoteBatchFileName(fileName);
	}
}
