/*
 * Converts online card destination configuration between XML and an OnLineCardDestinationBean
 * entirely through the inherited JAXB converter. It supplies only the bean class, the XML class
 * and the OnlineDestination.xsd schema loaded from the classpath.
 */
package com.evvalio.affinaconfig.sds.beanconverter;

import com.evvalio.affinaconfig.generated.XMLOnlineDestination;
import com.evvalio.affinaconfig.standardinfrastructure.beanconverter.Jaxb2BeanConverter;
import com.evvalio.sds.configbeans.OnLineCardDestinationBean;
import com.evvalio.standardinfrastructure.configmechanisms.BeanConverter;

public class OnlineDestinationConverter 
	extends Jaxb2BeanConverter<OnLineCardDestinationBean,XMLOnlineDestination>
	implements BeanConverter
{
	
	public OnlineDestinationConverter() 
	{
		super(OnLineCardDestinationBean.class, 
			  XMLOnlineDestination.class,
			  true,
			  OnlineDestinationConverter.class.getResource("/com/evvalio/affinaconfig/sds/xsd/OnlineDestination.xsd")
			  );
	}
	
}
