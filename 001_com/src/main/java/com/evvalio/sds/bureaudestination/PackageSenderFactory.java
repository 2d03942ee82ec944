/*
 * Builds one PackageSender per bureau destination by reflection and reuses it afterwards. The
 * implementation class name is read once from a system property when the singleton is created at
 * class load, so the property must be set before this class is first used. createPackageSender
 * looks the destination up in a map cache. On a miss it loads the named class, finds its public
 * constructor taking a DirectBureau, passes the destination to it and caches the result. Any
 * failure is logged as an alarm and rethrown as a PackageSenderFactoryException.
 */
package com.evvalio.sds.bureaudestination;

import com.evvalio.sds.bureaudestination.exception.PackageSenderFactoryException;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.lang.reflect.Constructor;
import java.util.HashMap;

/**
 * A factory class for creating Package Sender objects.
 *
 */
public class PackageSenderFactory {
    private static final String PACKAGE_SENDER_CLASS_PROPERTY = "sds.package.sender.class"; 

    /**
     * The singleton instance of this factory.
     */
    private static PackageSenderFactory instance = new PackageSenderFactory();

    /**
     * A reference to the class that implements the Package Sender functionality.
     */
    private String pkgSenderClassName = null;

    /**
     * The cache of package senders.
     */
    private HashMap pkgSenderCache = null;
    
    
    /**
     * Constructor.
     */
    protected PackageSenderFactory () {
    	// A missing or empty property is only reported here and construction still succeeds; the
    	// failure surfaces later, when createPackageSender tries to load the class.
    	this.pkgSenderClassName = System.getProperty(PACKAGE_SENDER_CLASS_PROPERTY);
    	
        if ((this.pkgSenderClassName != null)
        && (!this.pkgSenderClassName.equals("")))
        {
        	Message.trace("PackageSenderFactory():  Package Sender class is '" + this.pkgSenderClassName + "'.");
        }
        else {
        	Message.alarm("Configuration Error: Property '" + PACKAGE_SENDER_CLASS_PROPERTY + "' has not been set.");
        }
        this.pkgSenderCache = new HashMap();
    }//End PackageSenderFactory()

    
    /**
     * Retrieve the <I>PackageSenderFactory</I> object.
     */
    public static PackageSenderFactory getInstance () {
        return PackageSenderFactory.instance;

    }//End getInstance()

    
    /**
     * Returns the cached PackageSender for the given bureau destination, instantiating and caching a new one if
     * there is none yet.
     *
     * @return Returns the PackageSender instance.
     */
    public PackageSender createPackageSender(BureauDestination bureauDestination)
        throws PackageSenderFactoryException {
        PackageSender packageSender = null;

        Message.trace("PackageSenderFactory.createPackageSender():  Creating Package Sender '" + this.pkgSenderClassName + "'.");

        String errStr = "Configuration error: Class '" + this.pkgSenderClassName + "' in property '" + PACKAGE_SENDER_CLASS_PROPERTY + "'";

        // The destination is the map key, so a cache hit depends on BureauDestination's equals and
        // hashCode.
        if (this.pkgSenderCache.containsKey(bureauDestination)) {
        	Message.trace("PackageSenderFactory.createPackageSender():  Getting Package Sender '" + this.pkgSenderClassName + "' from cache.");
        	packageSender = (PackageSender) this.pkgSenderCache.get(bureauDestination);
        }
        else {
        	try {
        		// Get the class
    	        Class<?> packageSenderClass = Class.forName(pkgSenderClassName);
    	        Message.trace("Loaded the class");
    	        // Get the constructor
    	        Class<?>[] paramClassArray  = new Class[] {new DirectBureau().getClass()};
    	        Message.trace("Loaded the paramClassArray");
    	        Constructor packageSenderConstructor = packageSenderClass.getConstructor(paramClassArray);
    	        Message.trace("Loaded the packageSenderConstructor");
    	        // Create new instance
    	        Object[] paramValueArray  = new Object[] {bureauDestination};
    	        Message.trace("Loaded the paramValueArray");
    	        // The cast raises ClassCastException when the loaded class does not implement
    	        // PackageSender, which is reported by its own handler below.
    	        packageSender = (PackageSender)packageSenderConstructor.newInstance(paramValueArray);
        	}
        	catch (ClassNotFoundException e) {
        		Message.alarm(errStr + " does not exist.");
        		throw new PackageSenderFactoryException(errStr + " does not exist.");
        	}
        	catch (ClassCastException e) {
        		Message.alarm(errStr + " must implement com.evvalio.sds.bureaudestination.PackageSender.");
        		throw new PackageSenderFactoryException(errStr + " must implement com.evvalio.sds.bureaudestination.PackageSender.");
        	}
        	catch (Exception e) {
        		Message.alarm(errStr + " is invalid.");
        		throw new PackageSenderFactoryException(errStr + " is invalid." + e);
        	}
        	
        	// Reached only on success, so a failed creation leaves no cache entry and the next
        	// call for that destination tries again.
        	this.pkgSenderCache.put(bureauDestination, packageSender);
        }
        
        return packageSender;
    }//end createPackageSender(BureauDestination)

}//End PackageSenderFactory
