package com.evvalio.sds.ejb.ext;

import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowContainerExtension;

//****************************************************************************************************************

/**
 *  Used to initialize and start the engine upon container startup.
 */
public class WorkflowEngineStartup extends WorkflowContainerExtension
{
    /** Name of property which specifies properties file */
    public final static String BASE_PROPERTIES_FILE_PROPERTY_NAME = "properties.file";

    /** Name of the property which specifies custom properties file */
    public final static String CUSTOM_PROPERTIES_FILE_PROPERTY_NAME = "properties.file.custom";

    /** Nothing to do before the engine starts */
    public void beforeEngineStart()
    {
    }

    /** Nothing to do after the engine starts */
    public void afterEngineStart()
    {
    }
}
