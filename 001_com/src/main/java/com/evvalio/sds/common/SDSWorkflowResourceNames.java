/*
 * Adds the combroker interface resource name to the shared workflow resource name constants.
 */
package com.evvalio.sds.common;

import com.evvalio.standardinfrastructure.workflow.WorkflowResourceNames;

public class SDSWorkflowResourceNames
    implements WorkflowResourceNames {

  public static final String SDS_COMBROKER_INTERFACE = "SDSCombrokerInterface";
}
