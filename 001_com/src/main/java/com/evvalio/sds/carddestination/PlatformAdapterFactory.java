package com.evvalio.sds.carddestination;

import com.evvalio.sds.cardoperation.PlatformType;
import com.evvalio.sdsextensions.carddestination.javacard.JavaPlatformAdapter;
import com.evvalio.sdsextensions.carddestination.multos4.MultosPlatformAdapter;

/**
 * Singleton class that creates and initializes the applicable 
 * card platform adaptors used to interact with the card.
 * To retrieve an instance of the card platform factory call the static method PlatformAdapterFactory.getInstance().
 * To create a card platform adaptor call method:
 * public PlatformAdapter createPlatformAdapter(int platform)
 */
public class PlatformAdapterFactory {

	/**
	 * In charge of management of the singleton instance.
	 **/
	private static PlatformAdapterFactory m_instance = null;
	
	/**
	 * Constructor is protected to support the Singleton pattern.
	 */
	protected PlatformAdapterFactory() {
	}

	/**
	 * This method is the public interface method for getting the singleton
	 * object.  If the singleton object has not been obtained at least once
	 * then an object will be created and returned to out.
	 *
	 * @return PlatformAdapterFactory the singleton object
	 */
	static public PlatformAdapterFactory getInstance() {
		// The instance is created on the first call and is never replaced after that.
		if (m_instance == null) {
			m_instance = new PlatformAdapterFactory();
		}
		return m_instance;
	}

	/**
	 * Create a Platform Adaptor that matches the requested platform.
	 * If no Platform Adapter matches the platform, null is returned.
	 * 
	 * @param platform : int indicating the platform
	 * 
	 * @return PlatformAdapter class instance that matches the parameter platform, or null.
	 */
	public PlatformAdapter createPlatformAdapter(int platform) {
		PlatformAdapter platformAdapter = null;
		
		// A platform value with no match returns null, so callers must check the result before
		// using it.
		if (platform==PlatformType.MULTOS_4) {
			platformAdapter = new MultosPlatformAdapter();
		} else if (platform==PlatformType.GALACTIC_2_05) {
			// GALACTIC_2_05 and GALACTIC_2_1 pass the requested platform on to
			// JavaPlatformAdapter. STANDARD_GP and PROPRIETARY below both receive an adapter built
			// for GALACTIC_2_1.
			platformAdapter = new JavaPlatformAdapter(platform);
		} else if (platform==PlatformType.GALACTIC_2_1) {
			platformAdapter = new JavaPlatformAdapter(platform);
		} else if (platform==PlatformType.STANDARD_GP) {
			// handled as platform 3
			platformAdapter = new JavaPlatformAdapter(PlatformType.GALACTIC_2_1);
		} else if (platform==PlatformType.PROPRIETARY) {
			// handled as platform 3
			platformAdapter = new JavaPlatformAdapter(PlatformType.GALACTIC_2_1);
		}

		return platformAdapter;
	}
}
