/*
 * A CORBA user exception that carries an integer error code and a message string, with toString
 * and equals built over those two public fields.
 */
package com.evvalio.pma.idl;

import org.omg.CORBA.UserException;

public final class StandardPmaException extends UserException
{
  public int pma_errorcode = (int)0;
  public String pma_errormessage = null;

  public StandardPmaException ()
  {
  } // ctor

  public StandardPmaException (int _pma_errorcode, String _pma_errormessage)
  {
    this();
    pma_errorcode = _pma_errorcode;
    pma_errormessage = _pma_errormessage;
  } // ctor


  /**
   * The $reason argument is not stored anywhere; only the code and the message are assigned.
   */
  public StandardPmaException (String $reason, int _pma_errorcode, String _pma_errormessage)
  {
    pma_errorcode = _pma_errorcode;
    pma_errormessage = _pma_errormessage;
  } // ctor

  public String toString(){
    StringBuffer ret = new StringBuffer("exception com.evvalio.pma.idl.StandardPmaException {");  
    ret.append("\n");
    ret.append("int pma_errorcode=");
    ret.append(pma_errorcode);
    ret.append(",\n");
    ret.append("java.lang.String pma_errormessage=");
    // A non-null message is wrapped in double quotes, so x gives pma_errormessage="x", while a
    // null message appends the bare text null.
    ret.append(pma_errormessage!=null?'"'+pma_errormessage+'"':null);
    ret.append("\n");
    ret.append("}");
    return ret.toString();
  } // toString
  
  public boolean equals(Object o) {
    if(this==o) return true;
    if(o==null) return false;
    if(o instanceof com.evvalio.pma.idl.StandardPmaException){
      com.evvalio.pma.idl.StandardPmaException obj = (com.evvalio.pma.idl.StandardPmaException)o;
      boolean res = true;
      res = pma_errorcode == obj.pma_errorcode;
      if( res ){
        // Messages match when both are null, are the same reference or are equal strings; this is
        // checked only after the codes match.
        res = (pma_errormessage == obj.pma_errormessage || (pma_errormessage!=null && obj.pma_errormessage!=null && pma_errormessage.equals(obj.pma_errormessage))); 
      }
      return res;
    }
    return false;
  }

} // class StandardPmaException
