/*
 * Checked exception raised for a thread queue timeout; the no-argument form supplies a default
 * message.
 */
package com.evvalio.sds.common.exception;

public class ThreadQueueTimeoutException extends Exception
{

    public ThreadQueueTimeoutException()
    {
        this("Thread Queue Time Out");
    }

    public ThreadQueueTimeoutException(String message)
    {
        super(message);
    }
}
