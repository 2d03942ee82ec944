/*
 * Checked exception that callers must catch or declare.
 */
package com.evvalio.sds.bureaudelivery.exception;

public class ReturnDataValidatorException extends Exception
{
  /**
   * This form leaves the message null.
   */
  public ReturnDataValidatorException()
  {
    super();
  }

  public ReturnDataValidatorException(String msg)
  {
    super( msg );
  }
}
