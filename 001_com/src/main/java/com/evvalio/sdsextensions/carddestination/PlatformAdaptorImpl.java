/*
 * Base for platform adaptors that fixes the order of session setup and teardown around an integer
 * platform type given at construction. openSession and closeSession are final. Opening runs the
 * superclass logic, installs a TranslatorFactoryImpl built from the platform type on the inherited
 * card session, then calls the subclass hook. Closing runs the superclass logic first and the hook
 * after it.
 */
package com.evvalio.sdsextensions.carddestination;

import com.evvalio.sds.carddestination.PlatformAdapter;
import com.evvalio.sds.cardoperation.PlatformType;
import com.evvalio.sds.cardsession.CardSession;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.translator.TranslatorFactoryImpl;

public abstract class PlatformAdaptorImpl extends PlatformAdapter {

	protected int m_platformType;

	public PlatformAdaptorImpl(int targetPlatform)
	{
	    m_platformType = targetPlatform;
	}
	
	private PlatformAdaptorImpl() {} // Hide the no-argument constructor
	
	public final void openSession(CardSession cs) 
	throws ExternalProblemException
	{
	    super.openSession(cs);
	    // Any Throwable while building or installing the translator becomes
	    // ExternalProblemException, and the subclass hook is then not called.
	    try
	    {
		m_cardSession.setTranslator(new TranslatorFactoryImpl(m_platformType));
	    }
	    catch (Throwable t)
	    {
		throw new ExternalProblemException("Unable to open session");
	    }
	    // some modules would need such an initialization
	    platformSpecificOpenSession(cs);
	}
	
	/**
	 * Runs only after the translator is installed, so overrides can rely on it; checked exceptions
	 * thrown here reach openSession's caller unchanged.
	 */
	protected void platformSpecificOpenSession(CardSession cs) 
	throws ExternalProblemException
	{
	    // hook for subclasses
	}
	
    
	public final void closeSession()
	{
	    super.closeSession();
	    platformSpecificCloseSession();
	}
	
	/**
	 * Runs after the superclass close has returned, so overrides see the base session already torn
	 * down.
	 */
	protected void platformSpecificCloseSession()
	{
	    // hook for subclasses
	}
	
	// Description of the platform type of this platform adaptor
	public String getPlatformData()
	{
	    return PlatformType.getDescription(m_platformType);
	}

}
