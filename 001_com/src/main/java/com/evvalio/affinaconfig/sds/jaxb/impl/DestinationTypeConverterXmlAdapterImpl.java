/*
 * JAXB adapter that maps destination type text in XML to an integer id and back by delegating to
 * DestinationTypeConverter.
 */
package com.evvalio.affinaconfig.sds.jaxb.impl;

import com.evvalio.affinaconfig.sds.utils.DestinationTypeConverter;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class DestinationTypeConverterXmlAdapterImpl extends XmlAdapter<String, Integer>
{
	@Override
	public Integer unmarshal(String aVal)
	{
		return DestinationTypeConverter.parse(aVal);
	}
	
	@Override
	public String marshal(Integer aVal)
	{
		return DestinationTypeConverter.print(aVal);
	}
	
}
