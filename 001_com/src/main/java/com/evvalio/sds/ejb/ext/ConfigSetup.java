package com.evvalio.sds.ejb.ext;

import com.evvalio.cxf.ContainerExtension;
import com.evvalio.cxf.ContainerExtensionException;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.Properties;

//******************************************************************************************************

//This class will be instantiated at container startup, and will implement properties.file/
//properties.file.custom handling.  The properties.file functionality provides a means
//to externalize properties which have overlapping context.  In reality, it provides a means
//for centralized properties and deployment specific properties.  By allowing for specification
//of two files, we provide a convenient mechanism for external maintenance of various deployment
//details.

public class ConfigSetup implements ContainerExtension
{

    /** Name of property which specifies properties file */
    public final static String BASE_PROPERTIES_FILE_PROPERTY_NAME = "properties.file";

    /** Name of the property which specifies custom properties file */
    public final static String CUSTOM_PROPERTIES_FILE_PROPERTY_NAME = "properties.file.custom";

    /** No initialisation required */
    public void initialise() throws ContainerExtensionException
    {
    }

    /** Augment system properties when container is started */
    public void containerStarted() throws ContainerExtensionException
    {
        Message.trace("ConfigSetup.containerStarted() - Loading system properties...");
        loadProperties();
    }

    /** No shutdown handling required */
    public void shutDown() throws ContainerExtensionException
    {
    }

    /**
     *  Load values of base properties file and custom property file names,
     *  and try to load the contents of the files into the system properties.
     */
    private void loadProperties()
    {
        String commonFileName = null;

	String customFileName = null;

	Properties systemProps = System.getProperties();

        // Load common properties, if possible.
        if ( (commonFileName = System.getProperty(BASE_PROPERTIES_FILE_PROPERTY_NAME)) != null )
        {
            try
            {
                systemProps.load(new BufferedInputStream(new FileInputStream(commonFileName)));

                Message.trace("Successfully loaded common property file: " + commonFileName);
            }
	    catch (Throwable e)
            {
                // log the error , but essentially ignore it (i.e., default properties get used)
                Message.error("Attempt to load base properties file failed. FileName: " + commonFileName, e);
            }
        }

        // Load custom properties, if possible.
        if ( (customFileName = System.getProperty(CUSTOM_PROPERTIES_FILE_PROPERTY_NAME)) != null )
        {
            try
            {
                systemProps.load(new BufferedInputStream(new FileInputStream(customFileName)));

                Message.trace("Successfully loaded custom property file: " + customFileName);
            }
            catch (Throwable e)
            {
                // log the error, but essentially ignore it (i.e., following whatever's in the common file)
                Message.error("Attempt to load custom properties file failed. File name: " + customFileName, e);
            }
        }
    }
}
