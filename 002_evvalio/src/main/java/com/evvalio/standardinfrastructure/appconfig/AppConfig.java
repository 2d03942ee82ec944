package com.evvalio.standardinfrastructure.appconfig;

import com.evvalio.standardinfrastructure.database.AffinaTOPLinkSessionManager;

/**
 * The application's named beans.
 * "sessionManager_sds": a new AffinaTOPLinkSessionManager;
 * "cardSetup": a new net.acointe.affina.esp.AffinaEspAlertMsgServiceImpl.
 */
public class AppConfig
{
	/**
	 * @param name the bean name
	 * @return a new instance of the named bean
	 */
	public static Object getBean(String name)
	{
		if (name.equals("sessionManager_sds"))
		{
			return new AffinaTOPLinkSessionManager();
		}
		if (name.equals("cardSetup"))
		{
			try
			{
				return Class.forName("net.acointe.affina.esp.AffinaEspAlertMsgServiceImpl").getDeclaredConstructor().newInstance();
			}
			catch (Exception e)
			{
				throw new IllegalStateException("Cannot create bean " + name, e);
			}
		}
		throw new IllegalArgumentException("No bean " + name);
	}
}
