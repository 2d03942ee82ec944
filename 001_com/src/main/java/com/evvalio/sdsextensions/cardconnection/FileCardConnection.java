/*
 * Implements CardConnection by writing each delivered message's card script to a local file
 * instead of sending it to a card. Each sendMessage call opens the file named by logFile, writes
 * and flushes the script, then closes it. No writer is held between calls, so closeConnection has
 * nothing to release. I/O failures are reported on standard error and never reach the caller.
 */
package com.evvalio.sdsextensions.cardconnection;

import com.evvalio.sds.cardconnection.CardConnection;
import com.evvalio.sds.cardconnection.MessageHandler;
import com.evvalio.sds.ejb.online.DeliveryMessage;

import java.io.FileWriter;
import java.io.IOException;

public class FileCardConnection implements CardConnection
{
    protected String logFile;
    /**
     * When false, every sendMessage reopens and truncates the file, so only the last script
     * remains; when true, scripts accumulate in call order.
     */
    protected boolean append;
    
    public FileCardConnection(String fileName, boolean append)
    {
	this.logFile = new String(fileName);
	this.append = append;
    }

    public void setLogFileName(String filename)
    {
	this.logFile = new String(filename);
    }
    
    public String getLogFileName()
    {
	return new String(this.logFile);
    }
    
    public void registerResponseHandler(MessageHandler mh)
    {
	// The handler is only printed, never stored, so no responses are delivered back through it.
	System.out.println("Message handler registered : "+mh);
    }
    
    public void sendMessage(DeliveryMessage message)
    {
	FileWriter fw = null;
	try
	{
	    fw = new FileWriter(logFile, append);
	}
	catch (IOException ioe)
	{
	    System.err.println("Unable to open log file "+logFile);
	    ioe.printStackTrace(System.err);
	    // Returning here skips the finally block below, which would otherwise call close on a null
	    // writer.
	    return;
	}
	try
	{
	    fw.write(new String(message.getCardScript().getScript()));
	    fw.flush();
	}
	catch (IOException ioe)
	{
	    System.err.println("Problem in writing to log file "+logFile);
	    ioe.printStackTrace(System.err);
	}
	finally
	{
	    try
	    {
		fw.close();
	    }
	    catch (IOException ioe)
	    {
		System.err.println("**** Unable to close log file "+logFile+" ****");
		ioe.printStackTrace(System.err);
	    }
	}
    }

    public void closeConnection() {}
}
