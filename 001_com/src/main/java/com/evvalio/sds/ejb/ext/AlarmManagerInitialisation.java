package com.evvalio.sds.ejb.ext;

import com.evvalio.cxf.ContainerExtension;
import com.evvalio.cxf.ContainerExtensionException;
import com.evvalio.standardinfrastructure.systemlogging.Message;

/*
AlarmManagerInitialisation.java

Container extension run at container startup for the Alarm Manager Watcher.
*/
//****************************************************************************************************************

public class AlarmManagerInitialisation implements ContainerExtension
{
    /** No initialisation required */
    public void initialise() throws ContainerExtensionException
    {
    }

    /** Called when the container is started */
    public void containerStarted() throws ContainerExtensionException
    {
        try
        {
            Message.trace("Initialising Alarm Manger Watcher implementation ....");

            // temporarily switch "UseEjb" off, then restore its previous value
            String oldValue = System.getProperty("UseEjb");

            System.setProperty("UseEjb", "false");

            if (oldValue == null)
            {
                System.clearProperty("UseEjb");
            }
            else
            {
                System.setProperty("UseEjb", oldValue);
            }
        }
        catch (Throwable e)
        {
            throw new ContainerExtensionException(e.toString());
        }
    }

    /** No shutdown handling required */
    public void shutDown() throws ContainerExtensionException
    {
    }
}
