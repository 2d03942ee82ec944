/*
 * Defines the integer codes a bureau delivery batch stores as its state, with a matching name
 * string for each code. validStatus accepts a code only if it lies between two range markers, and
 * getDescription maps a code to its name for display. The integer values are what batch queries
 * compare against; for example, outstanding batches are found by excluding POPULATING, COMPLETE
 * and CANCELLED.
 */
package com.evvalio.sds.bureaudestination;

import java.io.Serializable;

/**
* This class defines the constants for the allowed states for the BureauDeliveryBatchState along with their
* description strings.
*/

public class BureauDeliveryBatchState implements Serializable
{
  // Class Variables 
  // ================================================================================= 
  public static final String POPULATING_STATE = "POPULATING";
  /**
   * Each name string pairs with the integer constant of the same stem below, and getDescription
   * returns these exact strings.
   */
  public static final String PENDING_STATE = "PENDING";
  public static final String TRANSITIONING_STATE = "TRANSITIONING";
  public static final String BUILDING_STATE = "BUILDING";
  public static final String DISPATCHING_STATE = "DISPATCHING";
  public static final String NOTIFYING_STATE = "NOTIFYING";
  public static final String AWAITING_NOTIFY_CONFIRMATION_STATE = "AWAITING_NOTIFY_CONFIRMATION";
  public static final String SPAWNING_SUB_BATCH_STATE = "SPAWNING_SUB_BATCH";
  public static final String RESENDING_STATE = "RESENDING";
  public static final String CANCELLING_STATE = "CANCELLING";
  public static final String FAILING_BATCH_STATE = "FAILING_BATCH";
  public static final String CANCELLED_STATE = "CANCELLED";
  public static final String COMPLETE_STATE = "COMPLETE";
  public static final String ABORTDPS_STATE = "ABORTDPS";
  
  /**
   * Codes run without gaps from 0 to 13; validStatus tests a numeric range, so a code's value
   * decides whether it counts as valid, not just its name.
   */
  public static final int POPULATING = 0;
  public static final int PENDING = 1;
  public static final int TRANSITIONING = 2;
  public static final int BUILDING = 3;
  public static final int DISPATCHING = 4;
  public static final int NOTIFYING = 5;
  public static final int AWAITING_NOTIFY_CONFIRMATION = 6;
  public static final int RESENDING = 7;
  public static final int SPAWNING_SUB_BATCH = 8;
  public static final int CANCELLING = 9;
  public static final int FAILING_BATCH = 10;
  public static final int CANCELLED = 11;
  public static final int COMPLETE = 12;
  public static final int ABORTDPS = 13;
  
  /**
   * The start marker is POPULATING (0) and the end marker is COMPLETE (12), so ABORTDPS (13) falls
   * outside the accepted range.
   */
  private static final int s_startMarker = POPULATING;
  private static final int s_endMarker = COMPLETE;

  
  
  // Constructors
  // ================================================================================= 
  /**
  * Standard constructor.
  */
  private BureauDeliveryBatchState()
  {
    
  }
  
  // Class Methods 
  // =================================================================================


  /**
  * @param status
  * @return boolean True if status is in valid range
  */
  public static boolean validStatus(int status) 
  {
    // Examples: 5 gives true, 12 gives true, 13 gives false, -1 gives false.
    return (status >= s_startMarker && status <= s_endMarker) ;
  }
  

  
  /**
  * Utility class method to return an English language description of this state
  * for ease of use in Reports etc
  * @param msgCode - state code
  * @return String  - related description for the state, or default "UNKNOWN" 
  */
  public static String getDescription(int msgCode)
  {
    // Cases are matched by value, so their order here differs from the constants without effect;
    // any code outside 0 to 13, such as 14, reaches the default.
    switch (msgCode) 
    {
    
    case POPULATING:
      return POPULATING_STATE;
  
    case PENDING:
      return PENDING_STATE;
      
    case TRANSITIONING:
      return TRANSITIONING_STATE;

    case BUILDING:
      return BUILDING_STATE;

    case NOTIFYING:
      return NOTIFYING_STATE;

    case AWAITING_NOTIFY_CONFIRMATION:
      return AWAITING_NOTIFY_CONFIRMATION_STATE;
      
    case DISPATCHING:
      return DISPATCHING_STATE;

    case RESENDING:
      return RESENDING_STATE;

    case SPAWNING_SUB_BATCH:
      return SPAWNING_SUB_BATCH_STATE;

    case CANCELLING:
      return CANCELLING_STATE;

    case FAILING_BATCH:
      return FAILING_BATCH_STATE;

    case CANCELLED:
      return CANCELLED_STATE;
      
    case COMPLETE:
      return COMPLETE_STATE;
      
    case ABORTDPS:
      return ABORTDPS_STATE;
      
    default:
      // Unlisted codes get this fixed text rather than null, so callers can always print the
      // result.
      return "UNKNOWN Bureau Delivery Batch STATE (internal error!)";
    }
  }
  
}
