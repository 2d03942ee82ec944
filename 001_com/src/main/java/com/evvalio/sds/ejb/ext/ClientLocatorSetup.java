package com.evvalio.sds.ejb.ext;

import com.evvalio.cxf.ContainerExtension;
import com.evvalio.cxf.ContainerExtensionException;
import com.evvalio.sds.deliverypackage.PackageListenerFactory;
import com.evvalio.sds.deliverypackage.PackageListenerLocator;
import com.evvalio.standardinfrastructure.systemlogging.Message;

/*
ClientLocatorSetup.java

Create a PackageListenerLocator implementation within the App Server.
This PackageListenerLocator provides access to the JMSPackageListeners.
*/
//****************************************************************************************************************

//This class will be instantiated at container startup, and will create one
//PackageListenerLocator implementation, which provides access to the JMS
//Package Listeners.
public class ClientLocatorSetup implements ContainerExtension
{
    /** No initialisation required */
    public void initialise() throws ContainerExtensionException
    {
    }

    /** Register the Locator when the container is started */
    public void containerStarted() throws ContainerExtensionException
    {
        Message.trace(
            "Creating and Registering PackageListenerLocator"
            + " implementation...");

	String theLocatorClassName =
	    "com.evvalio.stdsds.jmsimpl.JMSPackageListenerLocator";
	Message.trace(
		      "ClientLocatorSetup.containerStarted():  "
		      + "Creating Package Listener Locator '"
		      + theLocatorClassName
		      + "'.");
	try {
		//  Using the fully qualified classname, attempt to retrieve the
		//  Class object, that defines the Package Listener Locator.
		Class theClass = Class.forName(theLocatorClassName);
		
		//  Using the Class object that defines the Package
		//  Listener Locator, create an instance.
		PackageListenerLocator theLocator = (PackageListenerLocator)
		    theClass.newInstance();

		//  Register the created instance with end type 0.
		Message.trace(
			      "ClientLocatorSetup.containerStarted():  "
			      + "Registering Package Listener Locator '"
			      + theLocatorClassName
			      + "'.");
		PackageListenerFactory.getInstance()
		    .registerListenerLocator(theLocator, (short) 0);
	    }
	    catch (ClassNotFoundException CNFException)
		{
		    String aMessage =
			"PackageListenerLocator class "
			+ theLocatorClassName
			+ " does not exist.";
		    Message.alarm(aMessage);
		    throw new ContainerExtensionException(aMessage);
		}
	    catch (ClassCastException CCException)
		{
		    String aMessage =
			"PackageListenerLocator class "
			+ theLocatorClassName
			+ " must implement "
			+ "com.evvalio.sds.deliverypackage.PackageListenerLocator.";
		    Message.alarm(aMessage);
		    throw new ContainerExtensionException(aMessage);
		}
	    catch (IllegalAccessException IAException)
		{
		    String aMessage =
			"PackageListenerLocator class "
			+ theLocatorClassName
			+ " does not have a public default constructor.";
		    Message.alarm(aMessage);
		    throw new ContainerExtensionException(aMessage);
		}
	    catch (InstantiationException IException)
		{
		    String aMessage =
			"PackageListenerLocator class "
			+ theLocatorClassName
			+ " threw an exception during construction: "
			+ IException.toString();
		    Message.alarm(aMessage);
		    throw new ContainerExtensionException(aMessage);
		}
    }

    /** No shutdown handling required */
    public void shutDown() throws ContainerExtensionException
    {
    }
}
