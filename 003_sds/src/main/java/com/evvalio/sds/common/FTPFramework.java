/*
 * Wraps an Apache Commons Net FTPClient for one server and login, offering connect, directory and
 * file operations, uploads (optionally AES-CBC encrypted) and downloads. Recovery state is static
 * and shared by all instances. When connect hits a socket error or a denied login, one background
 * validator thread retries every 30 seconds while callers register with
 * FTPDisconnectedThreadsController to wait; on success the validator clears the shared flag and
 * wakes them. Public operations routed through getFTPClient check that flag first. Transfer
 * streams must be closed before completePendingCommand reads the final reply, and
 * InputStreamAdapter does this on close before logging out.
 */
package com.evvalio.sds.common;

import org.apache.commons.net.io.Util;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPReply;
import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.standardinfrastructure.utilities.FTPDisconnectedThreadsController;
import com.evvalio.standardinfrastructure.utilities.encryption.EncryptionPropertiesUtils;
import com.evvalio.standardinfrastructure.utilities.encryption.EncryptionUtils;
import com.evvalio.standardinfrastructure.utilities.encryption.exception.EncryptionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

import org.apache.log4j.Logger;

public class FTPFramework
{
  private static final Logger log = Logger.getLogger(FTPFramework.class);

  private final String serverName;
  private final String loginName;
  private final String loginPassword;
  private final FTPClient ftp;

  /**
   * -1 means no port was set, so connect falls back to FTPClient's default port.
   */
  private int remotePort = -1;
  /**
   * Shared by all instances and validator threads, hence volatile; true while a validator is
   * retrying. It is set under the class lock in connect and cleared at the end of a validator's
   * run.
   */
  private static volatile boolean startedConnectionValidatorThread = false;

  /**
   * Shared by all instances; both validators are created once by the first constructor call and
   * carry that call's server and credentials.
   */
  private static ConnectionValidator connectionValidator = null;
  private static LoginValidator loginValidator = null;


  public FTPFramework(String serverName, String loginName, String loginPassword)
  {
    // Later constructions reuse the existing validators even if they pass a different server or
    // login.
    if(connectionValidator == null && loginValidator == null)
    {
      connectionValidator = new ConnectionValidator(serverName);
      loginValidator = new LoginValidator(serverName, loginName, loginPassword);
    }
    
    // While recovery is in progress the constructing thread registers with the controller, which
    // the log describes as waiting until reconnect. An InterruptedException resumes it, and any
    // remaining interrupt flag is cleared so later blocking calls are not cut short.
    if(startedConnectionValidatorThread)
    {
      try
      {
        log.trace(" Thread " + Thread.currentThread() + " is going to wait till FTP reconnects. ");
        FTPDisconnectedThreadsController ftpDisconnectedThreadsController = new FTPDisconnectedThreadsController();
        ftpDisconnectedThreadsController.addThread(Thread.currentThread());
      }
      catch(InterruptedException ex)
      {
        log.trace(" Thread " + Thread.currentThread() + " is resuming request processing. ");
        if(Thread.currentThread().isInterrupted())
        {
          log.trace(" Thread " + Thread.currentThread() + " is an interrupted thread. ");
          Thread.interrupted();          
        }
      }
    }
    this.serverName = serverName;
    this.loginName = loginName;
    this.loginPassword = loginPassword;
    // Each instance has its own client; the validators probe with separate clients of their own.
    ftp = new FTPClient();

  }

  public void setRemotePort(int port)
  {
    remotePort = port;
    // the validators wait for this server on this port
    if(port != -1)
    {
      connectionValidator.ftp.setDefaultPort(port);
      loginValidator.ftp.setDefaultPort(port);
    }
  }

  public FTPClient getFTPClient()
  {
    // Same wait as in the constructor. getFileStream and completePendingCommand use ftp directly
    // and skip it.
    if(startedConnectionValidatorThread)
    {
      try
      {
        log.trace(" Thread " + Thread.currentThread() + " is going to wait till FTP reconnects. ");
        FTPDisconnectedThreadsController ftpDisconnectedThreadsController = new FTPDisconnectedThreadsController();
        ftpDisconnectedThreadsController.addThread(Thread.currentThread());
      }
      catch(InterruptedException ex)
      {
        log.trace(" Thread " + Thread.currentThread() + " is resuming request processing. ");
        if(Thread.currentThread().isInterrupted())
        {
          log.trace(" Thread " + Thread.currentThread() + " is an interrupted thread. ");
          Thread.interrupted();          
        }
      }
    }
    
    return ftp;
  }

  public int getReplyCode()
  {
    return getFTPClient().getReplyCode();
  }

  public String getReplyString()
  {
    return getFTPClient().getReplyString();
  }

  public boolean isConnected()
  {
    return getFTPClient().isConnected();
  }

  // Open connection, throwing exceptions if any part fails, making sure that
  // the connection is properly returned or disconnected in all instances.
  public boolean connect()
          throws IOException
  {
    boolean result;

    // An open session is reused as is, with no new login.
    if(isConnected()) return true;
    try
    {
      int reply;
      if(remotePort != -1) ftp.connect(serverName, remotePort);
      else ftp.connect(serverName);

      reply = getReplyCode();
      // A greeting that is not 2xx closes the socket and returns false without an exception; for
      // example 220 proceeds to login, 421 returns false.
      if(!FTPReply.isPositiveCompletion(reply))
      {
        ftp.disconnect();
        result = false;
      }
      else
      {
        result = ftp.login(loginName, loginPassword);
        if(!result)
        {
          // Login denied: start the login validator thread (once) and wait
          // until it reports a successful login
          synchronized (FTPFramework.class)
          {
            // Only the first thread to fail starts the validator; later ones see the flag set and
            // just wait below.
            if(!startedConnectionValidatorThread)
            {
              log.trace(" started the validation thread ");
              startedConnectionValidatorThread = true;
              // A Thread can be started only once, so a finished validator is replaced by a copy
              // with the same server, credentials and default port.
              if(loginValidator.getState() == Thread.State.TERMINATED)
              {
                LoginValidator freshValidator = new LoginValidator(loginValidator.serverName, loginValidator.loginName, loginValidator.loginPassword);
                freshValidator.ftp.setDefaultPort(loginValidator.ftp.getDefaultPort());
                loginValidator = freshValidator;
              }
              loginValidator.start();
            }
          }
          try
          {
            log.trace(" Thread " + Thread.currentThread() + " is going to wait till FTP reconnects. ");
            FTPDisconnectedThreadsController ftpDisconnectedThreadsController = new FTPDisconnectedThreadsController();
            ftpDisconnectedThreadsController.addThread(Thread.currentThread());
          }
          catch(InterruptedException ex)
          {
            log.trace(" Thread " + Thread.currentThread() + " is resuming request processing. ");
            if(Thread.currentThread().isInterrupted())
            {
              log.trace(" Thread " + Thread.currentThread() + " is an interrupted thread. ");
              Thread.interrupted();
            }
          }
          // Thrown inside the try, so the IOException handler below catches it, disconnects the
          // session and rethrows it to the caller after the wait.
          throw new FTPConnectionClosedException("FTP login denied.");
        }
      }
    }
    catch(SocketException socketException)
    {
      // A socket error means the server could not be reached; recovery uses the connection
      // validator by the same start-once-then-wait pattern as the login path.
      synchronized (FTPFramework.class)
      {
        if(!startedConnectionValidatorThread)
        {
          log.trace(" started the validation thread ");
          startedConnectionValidatorThread = true;
          if(connectionValidator.getState() == Thread.State.TERMINATED)
          {
            ConnectionValidator freshValidator = new ConnectionValidator(connectionValidator.serverName);
            freshValidator.ftp.setDefaultPort(connectionValidator.ftp.getDefaultPort());
            connectionValidator = freshValidator;
          }
          connectionValidator.start();
        }
      }
      try
      {
        log.trace(" Thread " + Thread.currentThread() + " is going to wait till FTP reconnects. ");
        FTPDisconnectedThreadsController ftpDisconnectedThreadsController = new FTPDisconnectedThreadsController();
        ftpDisconnectedThreadsController.addThread(Thread.currentThread());
      }
      catch(InterruptedException ex)
      {
        log.trace(" Thread " + Thread.currentThread() + " is resuming request processing. ");
        if(Thread.currentThread().isInterrupted())
        {
          log.trace(" Thread " + Thread.currentThread() + " is an interrupted thread. ");
          Thread.interrupted();
        }
      }
      // Thrown from a catch block, so the IOException handler below does not run for this path.
      throw new FTPConnectionClosedException(socketException.getMessage());
    }
    catch(IOException e)
    {
      // Any other I/O failure closes a half-open session; a failure while disconnecting is only
      // logged and the original exception is rethrown.
      if(ftp.isConnected())
      {
        try
        {
          ftp.disconnect();
        }
        catch(IOException f)
        {
          log.trace("Problem disconnecting FTP session : " + e.getMessage());
        }
      }
      throw e;
    }

    return result;
  }

  public boolean disconnect()
          throws IOException
  {
    // The logout result is returned, and disconnect runs whether logout returned true or false,
    // but not if logout throws.
    boolean result = getFTPClient().logout();
    getFTPClient().disconnect();
    return result;
  }

  public boolean changeDirectory(String newDirectory)
          throws IOException
  {
    log.trace("enter: changeDirectory(String newDirectory) .. newDirectory = " + newDirectory);
    boolean succeeded = getFTPClient().changeWorkingDirectory(newDirectory);
    log.trace("succeeded = " + succeeded);
    return succeeded;
  }

  public boolean createDirectory(String newDirectory)
          throws IOException
  {
    return getFTPClient().makeDirectory(newDirectory);
  }

  public boolean deleteDirectory(String directory)
          throws IOException
  {
    return getFTPClient().removeDirectory(directory);
  }

  public boolean deleteFile(String fileName)
          throws IOException
  {
    return getFTPClient().deleteFile(fileName);
  }

  public boolean verifyFileExists(String fileName)
          throws IOException
  {
    boolean exists = false;
    String files[] = getFTPClient().listNames(fileName);
    // Exists only if the listing has exactly one entry equal to the argument: listing ["a.txt"]
    // for "a.txt" gives true, ["dir/a.txt"] or two entries give false.
    if(files != null && files.length == 1 && fileName.equals(files[0])) exists = true;
    return exists;
  }
  
  //for putting data after encypting
  public boolean putFile(String fileName, InputStream data, boolean asciiFile, String keyAlias)
  	throws IOException, EncryptionException
  {
	  boolean result;
	  
	  // Null when the server refuses the store command; the input is then closed and false
	  // returned.
	  OutputStream remoteFile = getOutputStream(fileName, asciiFile);
	  
	  if (remoteFile == null)
	  {
	    data.close();
	    result = false;
	  }
	  else
	  {
	    //encrypt and then write the data
		  remoteFile = EncryptionUtils.getEncryptAesCbcOutputStream(remoteFile,keyAlias, EncryptionPropertiesUtils.getEncoding());
		  result = copyData(data, remoteFile);
	  }
	  
	  return result;
	  
  }

  public boolean putFile(String fileName, InputStream data, boolean asciiFile)
          throws IOException
  {
    boolean result;

    OutputStream remoteFile = getOutputStream(fileName, asciiFile);
    
    if (remoteFile == null)
    {
      log.error("Error: Could not get remoteFile object to write to FTP server");
      result = false;
    }
    else 
    {
      //read the whole input into a byte array first and then write it in one go
      byte[] fileData = getDataAsByteArray(data);
      remoteFile.write(fileData);
      remoteFile.close();
      // The remote stream has to be closed first so the server finishes the transfer and sends the
      // reply this reads.
      result = ftp.completePendingCommand();
    }
    data.close();
    return result;
  }

  private OutputStream getOutputStream(String fileName, boolean asciiFile) throws IOException
  {
    FTPClient ftpClient = getFTPClient();
    // Set on every call because FTPClient keeps the last file type chosen on the session.
    if(asciiFile) ftpClient.setFileType(FTP.ASCII_FILE_TYPE);
    else ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

    return ftpClient.storeFileStream(fileName);
  }
  
  private boolean copyData(InputStream data, OutputStream remoteFile) throws IOException
  {
	  // Closes both streams, so the caller must not reuse them, then reads the server's transfer
	  // reply.
	  Util.copyStream(data, remoteFile);
	  data.close();
	  remoteFile.close();
	    
	  return ftp.completePendingCommand();
  }
  
  private byte[] getDataAsByteArray(InputStream data) throws IOException 
  {
    int bytesRead;
    final int BUFF_SIZE = 1024;
    byte buff[] = new byte[BUFF_SIZE];
    
    ByteArrayOutputStream newOutData = new ByteArrayOutputStream();;
    // Reads stop at the first call returning zero or -1; for 2500 bytes the reads return 1024,
    // 1024, 452, then -1, giving a 2500-byte array.
    do
    {
      bytesRead = data.read(buff);
      if (bytesRead > 0)
      {
        newOutData.write(buff, 0, bytesRead);
      }
    }
    while (bytesRead > 0);
 
    return newOutData.toByteArray();
  }

  public boolean getFile(String fileName, OutputStream data, boolean asciiFile)
          throws IOException
  {
    boolean result;

    log.trace("FTP getFile \'" + fileName + "\'");
    FTPClient ftpClient = getFTPClient();
    if(asciiFile) ftpClient.setFileType(FTP.ASCII_FILE_TYPE);
    else ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
    // Null when the server refuses the retrieve command; the output stream is closed on both
    // branches.
    InputStream remoteFile = ftpClient.retrieveFileStream(fileName);
    if(remoteFile == null)
    {
      data.close();
      result = false;
    }
    else
    {
      Util.copyStream(remoteFile, data);
      data.close();
      remoteFile.close();
      result = ftp.completePendingCommand();
    }
    return result;
  }
  
  public InputStream getFileStream(String fileName, boolean asciiFile)
          throws IOException
  {
    if(asciiFile)
	  ftp.setFileType(FTP.ASCII_FILE_TYPE);
    else
      ftp.setFileType(FTP.BINARY_FILE_TYPE);
      
    // A non-null stream is wrapped so that closing it completes the transfer and ends the session;
    // the caller owns it and must close it.
    InputStream result = ftp.retrieveFileStream(fileName);
    if(result != null)
      result = new InputStreamAdapter(this, result);
      
    return result;
  }
  
  public InputStream getASCIIFile(String fileName) throws IOException
  {
    return getFileStream(fileName, true);
  }
  
  public InputStream getBinaryFile(String fileName) throws IOException
  {
    return getFileStream(fileName, false);
  }
  
  public boolean completePendingCommand() throws IOException
  {
    return ftp.completePendingCommand();
  }
  
  /**
   * Reads, skip, mark and reset pass straight to the remote stream; only close adds work.
   */
  public class InputStreamAdapter extends InputStream
  {
    private final FTPFramework framework;
    private final InputStream remoteFileStream;
    
    InputStreamAdapter(FTPFramework framework, InputStream remoteFileStream)
    {
      this.framework = framework;
      this.remoteFileStream = remoteFileStream;
    }
    
    @Override
    public int read() throws  IOException
    {
      return remoteFileStream.read();
    }
  
    @Override
    public int read(byte[] b) throws IOException
    {
      return remoteFileStream.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws  IOException
    {
      return remoteFileStream.read(b, off, len);
    }

    @Override
    public long skip(long n) throws  IOException
    {
      return remoteFileStream.skip(n);
    }

    @Override
    public int available() throws  IOException
    {
      return remoteFileStream.available();
    }

    @Override
    public void close() throws  IOException
    {
      // Order matters: the data stream is closed, the transfer reply read, then the session logged
      // out and disconnected, so the framework needs connect again before further use.
      remoteFileStream.close();
      framework.completePendingCommand();
      framework.disconnect();
    }

    @Override
    public synchronized void mark(int readlimit)
    {
      remoteFileStream.mark(readlimit);
    }

    @Override
    public synchronized void reset() throws IOException
    {
      remoteFileStream.reset();
    }

    @Override
    public boolean markSupported()
    {
      return remoteFileStream.markSupported();
    }
}
  
  class ConnectionValidator extends Thread
  {
    /**
     * The pause runs before every attempt, the first included, so recovery takes at least 30
     * seconds.
     */
    private final int sleepBeforeValidatingConnection = 30000; // 30 seconds

    private final String serverName;
    private final FTPClient ftp = new FTPClient();

    public ConnectionValidator(String serverName)
    {
      this.serverName = serverName;
    }

    public void run()
    {
      String exception = null;      
      Message.alarm(" Lost connection to FTP server.");
      // Only a SocketException records a message and repeats the loop; success, any other
      // IOException or an interrupted sleep leave it null and end the loop, waking the waiting
      // threads.
      do
      {
        try
        {
          exception = null;
          Message.alarm(" Retrying connection to FTP server. ");
          Thread.sleep(sleepBeforeValidatingConnection);
          ftp.connect(serverName);
          Message.alarm(" Re-established connection to FTP server.");
        }
        catch(SocketException x)
        {
          exception = x.getMessage();
          log.warn("FTP not connected", x);
        }
        catch(IOException x)
        {
          log.warn("FTP not connected", x);
        }
        catch(Exception e)
        {
          log.trace(" inside InterruptedException " + e.getMessage());
        }
      }
      while(exception != null);

      //wake up all the threads
      log.trace(" waking up all the threads ");
      // Cleared before notifying so that woken threads passing through getFTPClient do not
      // register to wait again.
      startedConnectionValidatorThread = false;
      
      FTPDisconnectedThreadsController ftpDisconnectedThreadsController = new FTPDisconnectedThreadsController();
      ftpDisconnectedThreadsController.notifyAllThreads();

    }
  }

  private class LoginValidator extends Thread
  {
    private final String serverName;
    private final String loginName;
    private final String loginPassword;
    private final FTPClient ftp = new FTPClient();
    private final int sleepBeforeValidatingConnection = 30000; // 30 seconds

    public LoginValidator(String serverName, String loginName, String loginPassword)
    {
      this.serverName = serverName;
      this.loginName = loginName;
      this.loginPassword = loginPassword;      
    }

    public void run()
    {
      Message.alarm("Unable to Login to FTP server, Access denied .");
      boolean loginResult = false;
      // Repeats until login returns true; a non-2xx greeting, any exception or an interrupted
      // sleep leave loginResult false and cause another attempt 30 seconds later.
      do
      {
        try
        {
          Thread.sleep(sleepBeforeValidatingConnection);
          ftp.connect(serverName);
          Message.alarm("Retrying Login to FTP server .");
          int reply = ftp.getReplyCode();
          if(!FTPReply.isPositiveCompletion(reply))
          {
            ftp.disconnect();
            loginResult = false;
          }
          else
          {
            loginResult = ftp.login(loginName, loginPassword);
          }
          if(loginResult) Message.alarm("Login successful to FTP server.");
          
        }
        catch(SocketException socketException)
        {
          socketException.printStackTrace();
        }
        catch(IOException ioException)
        {
          ioException.printStackTrace();
        }
        catch(Exception e)
        {
          log.trace(" inside InterruptedException " + e.getMessage());
        }
      }
      while(loginResult == false);

      //wake up all the threads
      log.trace(" waking up all the threads ");
      // Cleared before waking the threads, as in ConnectionValidator, so the next failure can
      // start a fresh validator.
      startedConnectionValidatorThread = false;
      
      FTPDisconnectedThreadsController ftpDisconnectedThreadsController = new FTPDisconnectedThreadsController();
      ftpDisconnectedThreadsController.notifyAllThreads();

    }
  }
}
