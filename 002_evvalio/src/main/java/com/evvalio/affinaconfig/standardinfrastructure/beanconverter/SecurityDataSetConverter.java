/*
 * Extends the generic JAXB converter for security data sets. The superclass copies the properties
 * and the header by matching names, and this class then moves the keys between the bean's map and
 * the XML list of name-value elements.
 */
package com.evvalio.affinaconfig.standardinfrastructure.beanconverter;

import com.evvalio.affinaconfig.generated.SecurityDataSet;
import com.evvalio.affinaconfig.generated.XMLKey;
import com.evvalio.standardinfrastructure.configbeans.ConfigBean;
import com.evvalio.standardinfrastructure.configbeans.IllegalConstructionException;
import com.evvalio.standardinfrastructure.configbeans.SecurityDataSetBean;

import java.util.Map;

/**
 * Converts a security data set: its header and its named keys.
 */
public class SecurityDataSetConverter extends Jaxb2BeanConverter<SecurityDataSetBean, SecurityDataSet> {

	public SecurityDataSetConverter() {
		super(SecurityDataSetBean.class, SecurityDataSet.class, true,
				SecurityDataSetConverter.class.getResource("/com/evvalio/affinaconfig/sds/xsd/SecurityDataSet.xsd"));
	}

	protected Object createBean(SecurityDataSet xml) throws IllegalConstructionException {
		SecurityDataSetBean bean = (SecurityDataSetBean) super.createBean(xml);
		// Keys go into the map by name, so a name repeated in the XML keeps its last value.
		for (XMLKey key : xml.getKey())
			bean.getKeys().put(key.getName(), key.getValue());
		return bean;
	}

	protected Object createXMLBean(ConfigBean bean) throws IllegalConstructionException {
		SecurityDataSet xml = (SecurityDataSet) super.createXMLBean(bean);
		// Keys are appended in the map's iteration order.
		for (Map.Entry<String, String> entry : ((SecurityDataSetBean) bean).getKeys().entrySet()) {
			XMLKey key = new XMLKey();
			key.setName(entry.getKey());
			key.setValue(entry.getValue());
			xml.getKey().add(key);
		}
		return xml;
	}
}
