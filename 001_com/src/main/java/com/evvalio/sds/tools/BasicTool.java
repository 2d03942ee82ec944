package com.evvalio.sds.tools;

import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.io.BufferedReader;
import java.io.PrintStream;

/**
 * Class that implements functionality in common with tools that can
 * ask user for keyboard input and return it to them.
 */
public class BasicTool {

	protected static final String HELP_CMD="help";
	protected static final String QUIT_CMD="quit";
	protected static final String EXIT_CMD="exit";	


	/**
	 * Actually perform the task requested.
	 * The default implementation in this class lets the user say "exit"
	 * quit", or "help" and prints forth a simple help message if help
	 * is requested.  
	 * If help is requested the caller can supply additional help text
	 * by passing extra help lines in the extraHelp array.
	 * 
	 * @param task Specific task requested
	 * @param extraHelp extra command help text to print if help needed.
	 * 
	 * @return true if we need to exit.
	 */
	protected boolean doTask(String task,String[] extraHelp) {

		boolean done=false;

		if (task.equalsIgnoreCase(EXIT_CMD) ||
				task.equalsIgnoreCase(QUIT_CMD)) {
			done = true;
		} else if (task.equalsIgnoreCase(HELP_CMD)) {
			System.out.println("Valid commands are:");
			System.out.println(EXIT_CMD+" [to quit]");
			System.out.println(QUIT_CMD+" [to quit]");		
			System.out.println(HELP_CMD+" [for this message]");	
			for (int i=0;i<extraHelp.length;i++) {
				System.out.println(extraHelp[i]);
			}
		} else {
			System.out.println("Invalid or bad command given");
		}

		return done;
	}


	/**
	 * Get a string from the user via the keyboard.
	 * If a system property named "desc" is set, its value is shown first.
	 * The prompt is repeated until a non-blank line is entered.
	 * 
	 * @param desc Description of data being requested
	 * @param out Output stream to write to (if stdout and stdin being used by say tpinput...)
	 * @param in Input to read input line from
	 * @return Data read from user.
	 */
    protected static String getData(String desc,PrintStream out,BufferedReader in) throws Exception {
    	return getData(desc,out,in,true);
    }

    /**
	 * Get a string from the user via the keyboard.
	 * If a system property named "desc" is set, its value is shown first.
	 * 
	 * @param desc Description of data being requested
	 * @param out Output stream to write to (if stdout and stdin being used by say tpinput...)
	 * @param in Input to read input line from
	 * @param mustEnterData if true the prompt is repeated until a non-blank line is entered, if false a blank line is accepted.
	 * @return Data read from user.
	 */
    protected static String getData(String desc,PrintStream out,BufferedReader in,boolean mustEnterData) throws Exception {
        String s = System.getProperty(desc,"");
        if (s.length()>0) out.println("* Property "+desc+" = "+s);

        do {
            out.print(desc+"? :");
            s=in.readLine();
        } while (s.trim().equals("") && mustEnterData);

        Message.trace(desc + " Entered: "+s);
        return (s);
    }


}
