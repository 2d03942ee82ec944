package com.evvalio.stdsds.jmsimpl.bureaudelivery.exception;

/**
 * Exception thrown when an xml message for the SDS bureau interface
 * cannot be built.
 * <p>
 */
public class MessageBuilderException extends Exception
{
    /* ============================================================================================
     * CONSTRUCTOR
     * ============================================================================================
     */
    
    public MessageBuilderException() { }
    
    /**
     * Creates a new instance of <code>MessageBuilderException</code>.
     * @param msg Exception message.
     */
    public MessageBuilderException(String msg)
    {
        super(msg);
    }

}
