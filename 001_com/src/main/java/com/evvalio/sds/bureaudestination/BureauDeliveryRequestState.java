package com.evvalio.sds.bureaudestination;

import java.io.Serializable;

/**
* This class defines the constants for the allowed states for a BureauDeliveryRequest
*/

public class BureauDeliveryRequestState implements Serializable
{
  // Class Variables 
  // ================================================================================= 

  public static final String PENDING_STATE = "PENDING";
  public static final String ALLOCATING_PACKAGES_TO_BATCH_STATE = "ALLOCATING_PACKAGES_TO_BATCH";
  public static final String PREPARING_NEXT_BATCH_STATE = "PREPARING_NEXT_BATCH_STATE";
  public static final String BATCH_COMPLETED_STATE = "BATCH_COMPLETED";
  public static final String DELIVERED_STATE = "DELIVERED";
  public static final String CANCELLING_STATE = "CANCELLING";
  public static final String CANCELLED_STATE = "CANCELLED";
  public static final String COMPLETE_STATE = "COMPLETE";
  public static final String PASS_BATCH_WORKFLOW_STATE = "PASS_BATCH_WORKFLOW";

  /**
   * Codes 3 and 4 are not used. validStatus rejects them and getDescription reports them as
   * unknown.
   */
  public static final int PENDING = 0;
  public static final int PREPARING_NEXT_BATCH = 1;
  public static final int ALLOCATING_PACKAGES_TO_BATCH = 2;
  public static final int BATCH_COMPLETED = 5;
  public static final int CANCELLING = 6;
  public static final int CANCELLED = 7;
  public static final int COMPLETE = 8;
  public static final int PASS_BATCH_WORKFLOW = 9;
  
  
  /**
   * These markers bound validStatus. A new code above PASS_BATCH_WORKFLOW also needs s_endMarker
   * moved.
   */
  private static final int s_startMarker = PENDING;
  private static final int s_endMarker = PASS_BATCH_WORKFLOW;

  
  
  // Constructors
  // ================================================================================= 
  /**
  * Standard constructor.
  * To prevent this class being created
  */
  private BureauDeliveryRequestState()
  {
    
  }
  
  // Class Methods 
  // =================================================================================


  /**
  * @param status
  * @return True if status is in valid range
  */
  public static boolean validStatus(int status) 
  {
    // Valid codes run from 0 to 9, leaving out 3 and 4: 2 is valid, 4 is not, 5 is valid, 10 is
    // not.
    return (status >= s_startMarker && status <= s_endMarker)
        && !(status > ALLOCATING_PACKAGES_TO_BATCH && status < BATCH_COMPLETED) ;
  }
  
  
  
  /**
  * Utility class method to return an English language description of this state
  * for ease of use in Reports etc
  * @param msgCode - state code
  * @return String valued descrition of the state or default UNKNOWN if invalid code supplied
   */
    public static String getDescription(int msgCode)
  {
    switch (msgCode) 
    {
    
    case PENDING:
      return PENDING_STATE;

    case PREPARING_NEXT_BATCH:
      return PREPARING_NEXT_BATCH_STATE;
    
    case BATCH_COMPLETED:
        return BATCH_COMPLETED_STATE;
        
    case ALLOCATING_PACKAGES_TO_BATCH:
        return ALLOCATING_PACKAGES_TO_BATCH_STATE;
    case PASS_BATCH_WORKFLOW:
      return PASS_BATCH_WORKFLOW_STATE;

    case CANCELLING:
      return CANCELLING_STATE;

    case CANCELLED:
      return CANCELLED_STATE;
      
    case COMPLETE:
      return COMPLETE_STATE;
      
    default:
      // Unknown codes get this text rather than an exception, so reports still render.
      return "UNKNOWN Bureau Delivery Request STATE (internal error!)";
    }
  }
  
}
