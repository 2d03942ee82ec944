package com.evvalio.sds.bureaudestination;

import com.evvalio.sds.bureaudestination.exception.BureauNotifierFactoryException;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.lang.reflect.Constructor;
import java.util.HashMap;

/**
 *  The Bureau Notifier Factory dynamically creates an instance of the Bureau 
 *  Notifier class specified in the Notifier Class Property.
 */
public class BureauNotifierFactory
{
	// Property which specifies the implementation class of the Bureau Notifier.
	private final static String NOTIFIER_CLASS_PROPERTY = "sds.bureau.notifier.class";

	// The single instance of the Bureau Notifier Factory.
	private static BureauNotifierFactory instance = new BureauNotifierFactory();

	// The class name of the Bureau Notifier.
	private String notifierClassName =
		System.getProperty(NOTIFIER_CLASS_PROPERTY);
		
	// A hashmap containing any Notifiers instantiated.
	private HashMap notifierCache;
	
	/**
	 * Protected constructor for a Bureau Notifier Factory.
	 */
	protected BureauNotifierFactory()
	{
		// Check notifierClassName is null or empty...
		if ((notifierClassName == null) || notifierClassName.equals(""))
		{
			Message.alarm(
				"Configuration Error: Property '"
					+ NOTIFIER_CLASS_PROPERTY
					+ "' has not been set.");
		}
		else
		{
			// The class name of the notifier is not empty!
			Message.trace(
				"BureauNotifierFactory():  Notifier class is '"
					+ notifierClassName
					+ "'.");
		}
		
		// Create the notifier cache.
		notifierCache = new HashMap();		
	}

	/**
	 * Returns the single instance of the BureauNotifierFactory.
	 * 
	 * @return A BureauNotifierFactory object.
	 */
	public static BureauNotifierFactory getInstance()
	{
		return instance;
	}

	/**
	 * Creates a BureauNotifier.  
	 * <p>
	 * This method reads in the Notifier class specified by the system property 
	 * NOTIFIER_CLASS_PROPERTY and returns an instantiated class cast as a 
	 * Bureau Notifier.
	 * 
	 * @param bureauType The type of bureau of which will receive delivery 
	 * notifications.
	 * 
	 * @return A BureauNotifier object of the Class specified in the Notifier Class Property.
	 */
	public BureauNotifier createBureauNotifier(String bureauType)
		throws BureauNotifierFactoryException
	{
		BureauNotifier bureauNotifier = null;
		
		Message.trace(
			"BureauNotifierFactory.createBureauNotifier():  Creating notifier '"
				+ notifierClassName
				+ "'.");
				
		String errStr =
			"Configuration error: Class '"
				+ notifierClassName
				+ "' in property '"
				+ NOTIFIER_CLASS_PROPERTY
				+ "'";

		try
		{
			Class notifierClass = Class.forName(notifierClassName);

			// Find the BureauNotifier Constructor
			Class paramClassArray[] = new Class[] { new String().getClass()};
			Constructor notifierConstructor =
				notifierClass.getConstructor(paramClassArray);

			// Create the BureauNotifier
			Object paramValueArray[] = new Object[] { bureauType };

			bureauNotifier =
				(BureauNotifier) notifierConstructor.newInstance(
					paramValueArray);
		}
		catch (ClassNotFoundException e) //the class could not be loaded.
		{
			//fail (and propagate) exception
			Message.alarm(errStr + " does not exist.");
			throw new BureauNotifierFactoryException(
				errStr + " does not exist.");
		}
		catch (ClassCastException e)
		{ //if the class cannot be cast to a BureauNotifier
		  //fail (and propagate) exception
			Message.alarm(
				errStr + " must implement com.evvalio.sds.bureaudestination.BureauNotifier.");
			throw new BureauNotifierFactoryException(
				errStr
					+ " must implement com.evvalio.sds.bureaudestination.BureauNotifier.");
		}
		catch (Exception e)
		{ // if the classes methods could not be found.
		  // Or Object creation failed.
		  // fail (and propagate) exception
			Message.alarm(errStr + " is invalid.");
			throw new BureauNotifierFactoryException(
				errStr + " is invalid." + e);
		}
				
		// return the bureau notifier
		return bureauNotifier;
	}

	/**
	 * Creates (or retrieves) a BureauNotifier for a Bureau.  
	 * <p>
	 * This method reads in the Notifier class specified by the system property 
	 * NOTIFIER_CLASS_PROPERTY and returns an instantiated class cast as a 
	 * Bureau Notifier.
	 *
	 * Notifiers are cached using the scope and ID in a key, and re-used if 
	 * necessary.
	 *
	 * @param scope The TRN scope of the bureau that will receive delivery 
	 * notifications.
	 * 
	 * @param bureauID the ID that belongs to the bureau that will receive 
	 * delivery notifications.
	 * 
	 * @return A BureauNotifier object of the Class specified in the Notifier Class Property.
	 * 
	 * @throws BureauNotifierFactoryException Thrown if the notifier class cannot be
	 * loaded or instantiated.
	 */
	public BureauNotifier createBureauNotifier(String scope, String bureauID)
		throws BureauNotifierFactoryException
	{
		BureauNotifier bureauNotifier = null;

		// Calculate the key.
		String bureauKey = scope + "|" + bureauID;
		
		String errStr =
			"Configuration error: Class '"
				+ notifierClassName
				+ "' in property '"
				+ NOTIFIER_CLASS_PROPERTY
				+ "'";

		if (notifierCache.containsKey(bureauKey))
		{
			// A BureauNotifier object for 'this' bureau exists within the cache
			// get it and return
			Message.trace(
				"BureauNotifierFactory.createBureauNotifier():  Getting notifier '"
					+ notifierClassName
					+ "' from cache.");

			bureauNotifier = (BureauNotifier) notifierCache.get(bureauKey);
		}
		else
		{
			// Cache miss, Create a bureau Notifier for this bureau and cache it.
			Message.trace(
				"BureauNotifierFactory.createBureauNotifier():  Creating notifier '"
					+ notifierClassName
					+ "'.");

			try
			{
				Class notifierClass = Class.forName(notifierClassName);

				// Find the BureauNotifier Constructor
				Class paramClassArray[] = new Class[] {	
						new String().getClass(), 
						new String().getClass()
					};
				
				Constructor notifierConstructor =
					notifierClass.getConstructor(paramClassArray);

				// Create the BureauNotifier
				Object paramValueArray[] = new Object[] { scope, bureauID };

				bureauNotifier =
					(BureauNotifier) notifierConstructor.newInstance(paramValueArray);
			}
			catch (ClassNotFoundException e)
			{ //the class could not be loaded.
			  //fail (and propagate) exception
				Message.alarm(errStr + " does not exist.");
				throw new BureauNotifierFactoryException(
					errStr + " does not exist.");
			}
			catch (ClassCastException e)
			{ //if the class cannot be cast to a BureauNotifier
			  //fail (and propagate) exception
				Message.alarm(
					errStr
						+ " must implement com.evvalio.sds.bureaudestination.BureauNotifier.");
				throw new BureauNotifierFactoryException(
					errStr
						+ " must implement com.evvalio.sds.bureaudestination.BureauNotifier.");
			}
			catch (Exception e)
			{ // if the classes methods could not be found.
			  // Or Object creation failed.
			  // fail (and propagate) exception
				Message.alarm(errStr + " is invalid.");
				throw new BureauNotifierFactoryException(
					errStr + " is invalid." + e);
			}

			// Place in cache...
			notifierCache.put(bureauKey, bureauNotifier);
		}

		// return the bureau notifier
		return bureauNotifier;
	}

}
