/*
 * Interactive console for viewing, cancelling and deleting delivery packages identified by a scope
 * and an id. main reads commands from stdin through getData and hands the three package commands
 * to request methods that prompt for their arguments. Any other input goes to the inherited
 * doTask, which prints help and ends the loop on exit or quit. viewDP, cancelDP and deleteDP each
 * take a non-transactional unit of work, resolve the Scope, act on the package, commit for cancel
 * and delete, and release the session in finally. They log lookup and cancel failures with
 * Message.trace instead of throwing them.
 */
package com.evvalio.sds.tools;

import com.evvalio.cxf.ContainerExtensionException;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.DeliveryPackageHelper;
import com.evvalio.sds.deliverypackage.DeliveryPackageResult;
import com.evvalio.sds.deliverypackage.exception.CancelPackageException;
import com.evvalio.sds.deliverypackage.exception.DuplicateDeliveryPackageException;
import com.evvalio.sds.deliverypackage.exception.InvalidDeliveryPackageException;
import com.evvalio.sds.ejb.ext.ClientLocatorSetup;
import com.evvalio.standardinfrastructure.database.SessionManagerNonTx;
import com.evvalio.standardinfrastructure.multiissuer.Scope;
import com.evvalio.standardinfrastructure.multiissuer.ScopeNotFoundException;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;

import org.eclipse.persistence.sessions.UnitOfWork;

/** 
 * Console tool that allows people to view, cancel
 * and delete Delivery Packages.
 */
public class DPTool extends BasicTool {

	/**
	 * Command words are compared case-insensitively in main.
	 */
	private static final String VIEW_DP_CMD="viewdp";
	private static final String CANCEL_DP_CMD="canceldp";
	private static final String DELETE_DP_CMD="deletedp";

	/**
	 * One array element holds all three lines separated by newlines, so doTask prints them with a
	 * single println.
	 */
	private static final String[] cmdHelp={
											VIEW_DP_CMD    +" [for viewdp(scope,id)]\n"+
											CANCEL_DP_CMD  +" [for canceldp(scope,id,force,cancelCode,reason)]\n"+
											DELETE_DP_CMD  +" [for deletedp(scope,id,force,cancelCode,reason)]\n"
	};

	/**
	 * Create the DP Tool, does initial startup.
	 */
	public DPTool() {
		// A setup failure is only logged, and the tool still starts and shows help.
		try {
			ClientLocatorSetup setup = new ClientLocatorSetup();
			setup.containerStarted();
		} catch (ContainerExtensionException e) {
			Message.error("Failed to setup DP listener locator: "+e);
		}
		// Prints the command list once at startup.
		doTask("help",cmdHelp);
	}


	/**
	 * Dump to log console details for this DP
	 */
	public void viewDP(String dpScope,String dpId) {
		// Each operation gets its own unit of work, and the finally block always releases it,
		// whether the work succeeds, is caught, or an exception escapes.
		UnitOfWork uow = SessionManagerNonTx.getUnitOfWork();
		String sep = "============================================";

		Message.trace(sep);

        try {
    		Scope scope = Scope.locate(uow,dpScope);
    		
    		// A null result means no package matched the id within the scope.
    		DeliveryPackage dp = DeliveryPackageHelper.locate(uow,dpId,scope);
    		if (dp!=null) {
    			Message.trace("DeliveryPackage Details:");
    			Message.trace("------------------------");
    			Message.trace(dp.dump());
    		}
    		else {
				Message.trace("Could not find DP: Scope="+dpScope+", Id="+dpId);
    		}
		} catch (ScopeNotFoundException e) {
			Message.trace("Invalid Scope Entered: Scope="+dpScope);
		} catch (DuplicateDeliveryPackageException e) {
			Message.trace("Duplicate DPs found!! Please Investigate: "+e.toString());
		} finally { 
			SessionManagerNonTx.release(); 
		}
        
		Message.trace(sep);
	}
	
	public void cancelDP(String dpScope,String dpId,boolean force,int cancelCode,String reason) {
		UnitOfWork uow = SessionManagerNonTx.getUnitOfWork();
		String sep = "============================================";

		Message.trace(sep);

        try {
    		Scope scope = Scope.locate(uow,dpScope);
    		
    		DeliveryPackage dp = DeliveryPackageHelper.locate(uow,dpId,scope);
    		if (dp!=null) {
    			
    			// The cancel is recorded in the unit of work and kept only by the commit that
    			// follows. If cancel throws CancelPackageException, the commit is skipped.
    			dp.cancel(uow,force,cancelCode,reason);
    			
    			uow.commit();
    		}
    		else {
				Message.trace("Could not find DP: Scope="+dpScope+", Id="+dpId);
    		}
		} catch (ScopeNotFoundException e) {
			Message.trace("Invalid Scope Entered: Scope="+dpScope);
		} catch (DuplicateDeliveryPackageException e) {
			Message.trace("Duplicate DPs found!! Please Investigate: "+e.toString());
		} catch (CancelPackageException e) {
			Message.trace("Unable to cancel package: "+e);
		} finally { 
			SessionManagerNonTx.release(); 
		}
        
		Message.trace(sep);
	}
	
	public void deleteDP(String dpScope,String dpId,boolean force,int cancelCode,String reason) {
		UnitOfWork uow = SessionManagerNonTx.getUnitOfWork();
		String sep = "============================================";

		Message.trace(sep);

        try {
    		Scope scope = Scope.locate(uow,dpScope);
    		
    		// remove looks the package up itself, so a missing package shows up as
    		// InvalidDeliveryPackageException instead of a null check.
    		DeliveryPackageHelper.remove(uow,dpId,scope,force,cancelCode,reason);
    		
    		uow.commit();
		} catch (ScopeNotFoundException e) {
			Message.trace("Invalid Scope Entered: Scope="+dpScope);
		} catch (DuplicateDeliveryPackageException e) {
			Message.trace("Duplicate DPs found!! Please Investigate: "+e.toString());
		} catch (CancelPackageException e) {
			Message.trace("Unable to cancel package: "+e);
		} catch (InvalidDeliveryPackageException e) {
			Message.trace("Could not find Delivery Package: "+e);
		} finally { 
			SessionManagerNonTx.release(); 
		}
        
		Message.trace(sep);
	}
	
	

	
	/**
	 * Prompt user for DP details and display the result on the standard out console
	 *
	 * @param out console output stream
	 * @param in  console input stream
	 */
	public void viewDPRequest(PrintStream out,BufferedReader in) throws Exception {
		Message.trace("View DeliveryPackage Command");
		Message.trace("----------------------------");
		// Both scope and id must be non-blank because the three-argument getData keeps prompting
		// until text is entered.
		String scope = getData("Package Scope",out,in);
		String id = getData("Package Id",out,in);

		viewDP(scope,id);
	}
	
	/**
	 * Prompt user for DP details and cancel or delete the package
	 *
	 * @param out console output stream
	 * @param in  console input stream
	 * @param delete true to delete the package, false to cancel it
	 */
	public void cancelDPRequest(PrintStream out,BufferedReader in,boolean delete) throws Exception {
		
		if (delete) {
			Message.trace("Delete DeliveryPackage Command");
		}
		else {
			Message.trace("Cancel DeliveryPackage Command");
		}
		
		Message.trace("------------------------------");
		
		String scope = getData("Package Scope",out,in);
		String id = getData("Package Id",out,in);

		// Passing false accepts a blank line. Only "Y" or "y" turns force on, and anything else,
		// blank included, leaves it false.
		String forceStr = getData("Force Cancel (Y/N) (defaults to N)",out,in, false);
		boolean force=false;
		if (forceStr.equalsIgnoreCase("Y")) {
			force=true;
		}
		
		int code = DeliveryPackageResult.USER_CANCELLED;
		boolean found = false;
		
		Message.trace("Force Cancel is set to: "+force);
		
		// Keeps prompting until the input is blank or a valid integer. For example, "abc" fails to
		// parse and prompts again, " 12 " trims to "12" and gives 12, and a blank line falls back
		// to USER_CANCELLED.
		while (!found) {
			String codeStr = getData("Cancel Code (int) (defaults to 6 USER_CANCELLED)",out,in, false);
			
			codeStr = codeStr.trim();
			
			if (codeStr==null || codeStr.length()<=0) {
				code = DeliveryPackageResult.USER_CANCELLED;
				Message.trace("No Code specified, using default Cancel Code 6 (USER_CANCELLED).");
				found = true;
			}
			else {
				try {
					code = Integer.parseInt(codeStr);
				}
				catch (Throwable e) {
					Message.error("Cancel Code \""+codeStr+"\" is not a valid integer, try again...");
					continue;
				}
	
				found = true;
			}
		}
		
		// The reason must be non-blank because this getData call repeats until text is entered.
		String reason = getData("Reason",out,in);

		// The same prompts serve both commands, and the delete flag picks the action.
		if (delete) {
			deleteDP(scope,id,force,code,reason);			
		}
		else {
			cancelDP(scope,id,force,code,reason);
		}
	}


	/**
	 * Main program for invoking DPTool
	 * @param args array of args if invoked from cmd line
	 */
	public static void main(String[] args) throws Exception {

		Message.trace("     Delivery Package PTool");
		Message.trace("     ======================");
		Message.trace("");

		PrintStream stdout = System.out;
		
		try {		
            // A single buffered reader is shared by every prompt, so typed-ahead input held in its
            // buffer is not lost between reads.
            BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));

			DPTool tool = new DPTool();

			boolean done=false;
			while (!done) {
				stdout.println("Ready...Enter command or 'help'");
				String task = getData("Command",stdout,stdin);
				if (task.equalsIgnoreCase(VIEW_DP_CMD)) {
					tool.viewDPRequest(stdout,stdin);
				}
				else if (task.equalsIgnoreCase(CANCEL_DP_CMD)) {
					tool.cancelDPRequest(stdout,stdin,false);
				}
				else if (task.equalsIgnoreCase(DELETE_DP_CMD)) {
					tool.cancelDPRequest(stdout,stdin,true);
				}
				else {
					// Any other input, including help, exit, quit or an unknown word, is handled
					// by doTask, and only exit or quit ends the loop.
					done = tool.doTask(task,cmdHelp);
				}
			}

		} catch(Exception ex) {
			// An exception from any command ends the loop and the tool, and its stack trace goes
			// to stdout.
			ex.printStackTrace(stdout);
		}

		Message.trace("Bye! from DP tool :-)");
	}

}
