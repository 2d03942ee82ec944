package com.evvalio.sds.bureaudestination;

import org.apache.commons.net.ftp.FTPConnectionClosedException;
import com.evvalio.sds.bureaudestination.exception.DispatchException;
import com.evvalio.sds.bureaudestination.exception.TransportException;
import com.evvalio.sds.common.FTPFramework;
import com.evvalio.sds.common.UniqueFilenameGenerator;
import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.standardinfrastructure.utilities.encryption.exception.EncryptionException;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * FTPBatchDispatcher class handles dispatching
 * 'batches' to the direct bureau service.
 */
public class FTPBatchDispatcher implements BatchDispatcher
{
	private static final Logger logger =
		Logger.getLogger(FTPBatchDispatcher.class);

	protected String batchFileName;

	protected String serverName;
	protected String loginName;
	protected String loginPassword;

	//directory into which batch file will be placed..
	protected String remoteDirectory = "";

	//Port to use on the remote host
	protected int remotePort = -1;

	//handles creation of filenames if no filename specified
	UniqueFilenameGenerator filenameGenerator = null;

	//class represents FTP server for connections, and requests
	protected FTPFramework ftpFramework = null;

	/**
	 *   Constructor
	 */
	public FTPBatchDispatcher(String server, String name, String pwd)
	{

		serverName = server;
		this.loginName = name;
		this.loginPassword = pwd;

		// Supplies names when no filename has been set, so uploads without one do not collide.
		filenameGenerator = UniqueFilenameGenerator.getInstance();

		ftpFramework = new FTPFramework(server, loginName, loginPassword);

	}

	/**
	 * Adds port to list of parameters used in communication
	 */
	public void setRemotePort(int port)
	{
		remotePort = port;
	}


	/**
	 * Sets Filename for use in FTP process
	 */
	public void setFilename(String fileName)
	{
		batchFileName = fileName;
	}

	/**
	 * Gets Filename for use in FTP process
	 */
	public String getFilename()
	{
		return batchFileName;
	}

	/**
	 * Dispatch a data via ftp to the correct location.
	 * @param data the plain text data to be sent via ftp
	 */
	public void copy(InputStream data)
		throws FTPConnectionClosedException, DispatchException, TransportException
	{
		logger.trace("Dispatching data to ftp server " + serverName);

		String fileName = null;
		boolean result = false;
		boolean uploaded = false;

		//connect to ftp server
		try
		{
			// A failed connect throws before the outer try, so no disconnect is attempted for it.
			result = ftpFramework.connect();

			//exception if not connected
			if (!result)
				throw new DispatchException("Connection refused by FTP server");

		} catch (org.apache.commons.net.ftp.FTPConnectionClosedException e)
		{throw e;
		} catch (IOException e)
		{
			throw new TransportException("Unable to connect to ftp server : " + e.getMessage());
		}

		// A failure after a successful connect closes the connection quietly in the finally, so
		// the original exception reaches the caller rather than a disconnect error.
		try
		{
		// Runs before the upload and shares the outer finally, so a failed directory change also
		// closes the connection.
		try
		{
			//if a remote directory has been set, change to it
			if ((remoteDirectory != null) && (remoteDirectory.length() > 0))
			{
				logger.trace("Changing Directory: " + remoteDirectory);

				result = ftpFramework.changeDirectory(remoteDirectory);
			}

			// When no remote directory is set, result still holds the true returned by connect(),
			// so this check passes and the default login directory is used.
			if (!result)
				throw new DispatchException("Unable to change directory on FTP server");

		} catch (org.apache.commons.net.ftp.FTPConnectionClosedException e)
		{
			logger.error("Ftp Problem:");
			throw e;
		} catch (IOException e)
		{
			throw new TransportException("Unable to change directory on FTP server : " + e.getMessage());
		}

		try
		{
			// Determine filename to use for this batch.
			// If use not specified then invent to ensure uniqueness
			if ((getFilename() != null) && (getFilename().length() != 0))
			{
				fileName = getFilename();

				logger.trace("Old filename " + fileName);

				result = ftpFramework.putFile(fileName, data, false);
			} else {
				//Create a unique filename
				fileName =
					filenameGenerator.getUniqueFilename();

				logger.trace("New File Name " + fileName);

				result = ftpFramework.putFile(fileName, data, false);

				// set FileName as used
				setFilename(fileName);
			}

			if (!result)
				throw new DispatchException("Unable to upload file to FTP server " +
					ftpFramework.getReplyString());

		} catch (org.apache.commons.net.ftp.FTPConnectionClosedException e)
		{
			logger.error("Ftp Problem:");
			throw e;
		} catch(IOException e)
		{
			//Determine if failure may have been caused by a 'disc quota exceeded'
			//reply from the server
			try
			{
				// After a failed transfer, this call reads the server's final reply so it can be
				// checked for a quota message. Any IOException from it is only logged, and the
				// upload failure below is thrown instead.
				if (!ftpFramework.completePendingCommand()) // if completedPendingCommand is false, then this means the transfer did not go through.. i.e. dodgy file
				{

					//If this is a 'Disc quota exceeded' alarm!
					//otherwise leave..
					if ((ftpFramework.getReplyString() != null) &&
							(ftpFramework.getReplyString().indexOf("Disc quota exceeded") > -1) )
					{
						Message.alarm("Unable to upload file to FTP server : " + ftpFramework.getReplyString());
						throw new TransportException("Unable to upload file to FTP server : " + e.getMessage());
					}
				}

			} catch (IOException ie)
			{
				logger.error(ie.getMessage());
			}
			// Reached for every upload IOException that did not match the quota reply, so callers
			// always get a TransportException here.
			throw new TransportException("Unable to upload file to FTP server : " + e.getMessage());
		}
		// Set only once the upload has succeeded. That success path then disconnects below, where
		// disconnect errors are reported rather than swallowed.
		uploaded = true;
		} finally
		{
			if (!uploaded)
				disconnectQuietly();
		}

		try
		{
			// A failure here throws even though the file is already on the server.
			ftpFramework.disconnect();
		} catch (org.apache.commons.net.ftp.FTPConnectionClosedException e)
		{
			logger.error("Ftp Problem:");
			throw e;
		} catch (IOException e)
		{
			throw new TransportException("Unable to disconnect from FTP server : " + e.getMessage());
		}
	}

	/**
	 * Set RemoteDirectory into which batch data will be placed.
	 * Directory does not have to exist, nor does it have to be fully
	 * qualified.  The assumption is that this information will
	 * be gleaned from the FTP server login detail.
	 * @param remoteDirectory the directory into which the batch data will be placed
	 */
	public void setRemoteDirectory(String remoteDirectory)
	{
		// A null or empty value skips the directory change entirely.
		this.remoteDirectory = remoteDirectory;

	}

	/**
	 * Logs and swallows disconnect errors so they cannot replace the exception already
	 * propagating.
	 */
	private void disconnectQuietly()
	{
		try
		{
			ftpFramework.disconnect();
		} catch (IOException e)
		{
			logger.error(e.getMessage());
		}
	}

	/**
	 * Dispatch a data via ftp to the correct location.
	 * @param data the plain text data to be send via ftp
	 * @param encrypt whether the data is encrypted before upload
	 * @param keyAlias the alias of the key used for encryption
	 */
	public void dispatch(InputStream data, boolean encrypt, String keyAlias )
		throws FTPConnectionClosedException, DispatchException, TransportException, EncryptionException
	{
		logger.trace("Dispatching data to ftp server " + serverName);

		String fileName = null;
		boolean result = false;
		boolean uploaded = false;

		//connect to ftp server
		try
		{
			result = ftpFramework.connect();

			//exception if not connected
			if (!result)
				throw new DispatchException("Connection refused by FTP server");

		} catch (org.apache.commons.net.ftp.FTPConnectionClosedException e)
		{throw e;
		} catch (IOException e)
		{
			throw new TransportException("Unable to connect to ftp server : " + e.getMessage());
		}

		try
		{
		try
		{
			//if a remote directory has been set, change to it
			if ((remoteDirectory != null) && (remoteDirectory.length() > 0))
			{
				logger.trace("Changing Directory: " + remoteDirectory);

				result = ftpFramework.changeDirectory(remoteDirectory);
			}

			if (!result)
				throw new DispatchException("Unable to change directory on FTP server");

		} catch (org.apache.commons.net.ftp.FTPConnectionClosedException e)
		{
			logger.error("Ftp Problem:");
			throw e;
		} catch (IOException e)
		{
			throw new TransportException("Unable to change directory on FTP server : " + e.getMessage());
		}

		try
		{
			// Determine filename to use for this batch.
			// If use not specified then invent to ensure uniqueness
			if ((getFilename() != null) && (getFilename().length() != 0))
			{
				fileName = getFilename();

				logger.trace("Old filename " + fileName);

				// With encrypt set, the overload taking keyAlias is used, and keyAlias is ignored
				// otherwise.
				if ( encrypt )
					result = ftpFramework.putFile(fileName, data, false, keyAlias );
				else
					result = ftpFramework.putFile(fileName, data, false);
			} else {
				//Create a unique filename
				fileName =
					filenameGenerator.getUniqueFilename();

				logger.trace("New File Name " + fileName);

				if ( encrypt )
					result = ftpFramework.putFile(fileName, data, false, keyAlias );
				else
					result = ftpFramework.putFile(fileName, data, false );

				// set FileName as used
				setFilename(fileName);
			}

			if (!result)
				throw new DispatchException("Unable to upload file to FTP server " +
					ftpFramework.getReplyString());

		} catch (org.apache.commons.net.ftp.FTPConnectionClosedException e)
		{
			logger.error("Ftp Problem:");
			throw e;
		} catch(IOException e)
		{
			//Determine if failure may have been caused by a 'disc quota exceeded'
			//reply from the server
			try
			{
					// As in copy, a quota reply raises an alarm, and every path ends in a
					// TransportException.
					if (!ftpFramework.completePendingCommand()) // if completedPendingCommand is false, then this means the transfer did not go through.. i.e. dodgy file
					{

						//If this is a 'Disc quota exceeded' alarm!
						//otherwise leave..
						if ((ftpFramework.getReplyString() != null) &&
								(ftpFramework.getReplyString().indexOf("Disc quota exceeded") > -1) )
						{
							Message.alarm("Unable to upload file to FTP server : " + ftpFramework.getReplyString());
							throw new TransportException("Unable to upload file to FTP server : " + e.getMessage());
						}
					}

			}catch (IOException ie)
			{
				logger.error(ie.getMessage());
			}
			throw new TransportException("Unable to upload file to FTP server : " + e.getMessage());
		}
		uploaded = true;
		} finally
		{
			// As in copy, only a failed step closes the connection here, and a successful upload
			// disconnects below.
			if (!uploaded)
				disconnectQuietly();
		}

		try
		{
			ftpFramework.disconnect();
		} catch (org.apache.commons.net.ftp.FTPConnectionClosedException e)
		{
			logger.error("Ftp Problem:");
			throw e;
		} catch (IOException e)
		{
			throw new TransportException("Unable to disconnect from FTP server : " + e.getMessage());
		}



	}
}
