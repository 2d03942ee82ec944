/*
 * Checked exception carrying an optional message; callers must catch or declare it.
 */
package com.evvalio.sds.bureaudelivery.exception;

public class KeyNotFoundException extends Exception
{
  public KeyNotFoundException()
  {
    super();
  }

  public KeyNotFoundException( String msg )
  {
    super( msg );
  }
}
