/*
 * Supplies the DefaultRecoveryOpFactory for a card platform by creating it through reflection from
 * a class name chosen per platform and caching it in a shared map keyed by platform number.
 * getFactory checks the cache first, so after a successful creation later calls return the cached
 * instance. Platforms with no mapped class, or whose class cannot be created, yield null and are
 * not cached, so the lookup and its logging repeat on every call.
 */
package com.evvalio.sds.cardoperation;

import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.lang.reflect.Constructor;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class DefaultRecoveryOpFactories
{
    private final static Logger logger = Logger.getLogger(DefaultRecoveryOpFactories.class);

    /**
     * Public static map shared by all callers, keyed by Integer platform with factory instances as
     * values; in this class only getFactory writes to it.
     */
    public static ConcurrentHashMap platformFactories = new ConcurrentHashMap();

    /**
     * Returns the cached factory, creates and caches one for a mapped platform, or returns null
     * when nothing can be created.
     */
    public static DefaultRecoveryOpFactory getFactory(int platform)
    {
        DefaultRecoveryOpFactory factory = null;

        // See if the factory is already setup
        factory = (DefaultRecoveryOpFactory) platformFactories.get(new Integer(platform));

        // If not, create it
        if (factory == null) {
            String factoryClassName = null;

            // Match the factory class name with the platform
            switch (platform) {
            case PlatformType.MULTOS_4:
                factoryClassName = "com.evvalio.sdsextensions.cardoperation.multos4.MultosDefaultRecoveryOpFactory";
                break;
            case PlatformType.GALACTIC_2_05:
                factoryClassName = "com.evvalio.sdsextensions.cardoperation.javacard.Java2_05DefaultRecoveryOpFactory";
                break;
            // These three platforms share one factory class, but each is cached under its own key,
            // so each gets its own instance.
            case PlatformType.GALACTIC_2_1:
            case PlatformType.STANDARD_GP:
            case PlatformType.PROPRIETARY:
                factoryClassName = "com.evvalio.sdsextensions.cardoperation.javacard.Java2_1DefaultRecoveryOpFactory";
                break;
            default:
                break;
            }

            // If the factory is not already present and the class name is available
            if (!(factory != null) && factoryClassName != null) {

                // The factory is still null at this point, so the else branch below is reached
                // only when the switch matched no class name, for example an unlisted platform
                // value.
                String msgStr = "Default Recovery Operation factory: " + factoryClassName;
                Message.trace("Creating " + msgStr);

                try {
                    // Create the factory and add it to the hashmap
                    Class factoryClass = Class.forName(factoryClassName);
                    // An empty parameter array selects the public no-argument constructor; a class
                    // without one throws NoSuchMethodException, which falls to the generic catch.
                    Class[] paramClassArray = new Class[0];
                    Constructor factoryConstructor = factoryClass.getConstructor(paramClassArray);
                    Object[] paramValueArray = new Object[0];
                    factory = (DefaultRecoveryOpFactory)factoryConstructor.newInstance(paramValueArray);
                    // Cached only after construction succeeds; two threads that miss the cache at
                    // the same time can each create an instance, and the later put replaces the
                    // earlier.
                    platformFactories.put(new Integer(platform), factory);
                }
                catch (ClassNotFoundException e) {
                    Message.alarm(msgStr + " does not exist.");
                }
                catch (ClassCastException e) {
                    // Raised by the cast above when the created object does not implement the
                    // interface.
                    Message.alarm(msgStr + " must implement com.evvalio.sds.cardoperation.DefaultRecoveryOpFactory.");
                }
                catch (Exception e) {
                    // Covers any other reflective failure, such as a missing public constructor,
                    // an abstract class or a constructor that throws.
                    Message.alarm(msgStr + " is invalid.");
                }
            }
            else
                if (factory == null)
                    Message.trace("No Default Recovery Operation Factory exists for platform: " +
                                  PlatformType.getDescription(platform));

        }

        // Traced on cache hits as well as after a fresh creation.
        if (factory != null)
            Message.trace("Found a factory for platform=" + PlatformType.getDescription(platform));

        return factory;
    }
}
