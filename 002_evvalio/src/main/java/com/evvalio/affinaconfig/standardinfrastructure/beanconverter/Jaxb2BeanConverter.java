package com.evvalio.affinaconfig.standardinfrastructure.beanconverter;

import com.evvalio.affinaconfig.generated.ConfigurationVersion;
import com.evvalio.affinaconfig.generated.XMLVersionHeader;
import com.evvalio.standardinfrastructure.configbeans.ConfigBean;
import com.evvalio.standardinfrastructure.configbeans.IllegalConstructionException;
import com.evvalio.standardinfrastructure.configbeans.VersionBean;
import com.evvalio.standardinfrastructure.configbeans.VersionHeaderBean;
import com.evvalio.standardinfrastructure.configmechanisms.BeanConverter;
import com.evvalio.standardinfrastructure.utilities.ReplacerOutputStream;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.MethodType;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

/**
 * Converts a config bean to its JAXB 2 class and back, and the JAXB class to
 * and from XML, checked against the type's XSD. Bean and JAXB class hold their
 * fields under the same property names; the headers are converted here, a
 * property whose types differ otherwise is left to the subclass.
 *
 * @param <B> the config bean class
 * @param <X> the JAXB class
 */
public class Jaxb2BeanConverter<B extends ConfigBean, X> implements BeanConverter {

	private Class<B> m_beanClass;
	private Class<X> m_xmlClass;
	private boolean m_validating;
	private URL m_xsd;
	private Schema m_schema;

	/**
	 * @param beanClass the config bean class
	 * @param xmlClass the JAXB class
	 * @param validating whether the XML is checked against the XSD
	 * @param xsd the XSD of the XML form
	 */
	public Jaxb2BeanConverter(Class<B> beanClass, Class<X> xmlClass, boolean validating, URL xsd) {
		m_beanClass = beanClass;
		m_xmlClass = xmlClass;
		m_validating = validating;
		m_xsd = xsd;
	}

	public ConfigBean constructBean(InputStream in, String classification) throws IllegalConstructionException {
		try {
			Unmarshaller u = JAXBContext.newInstance(m_xmlClass).createUnmarshaller();
			if (m_validating)
				u.setSchema(getSchema());
			return (ConfigBean) createBean(m_xmlClass.cast(u.unmarshal(in)));
		}
		catch (JAXBException e) {
			throw new IllegalConstructionException(message(e));
		}
	}

	public void constructObject(ConfigBean bean, OutputStream out) throws IllegalConstructionException {
		try {
			Object xml = createXMLBean(bean);
			Marshaller m = JAXBContext.newInstance(m_xmlClass).createMarshaller();
			setupSchemaValidationPrerequisites(m);
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			m.marshal(xml, new ReplacerOutputStream(out));
		}
		catch (JAXBException e) {
			throw new IllegalConstructionException(message(e));
		}
	}

	/**
	 * @return a new config bean with the properties of the JAXB object
	 */
	protected Object createBean(X xml) throws IllegalConstructionException {
		try {
			B bean = m_beanClass.getDeclaredConstructor().newInstance();
			copy(xml, bean);
			return bean;
		}
		catch (IllegalConstructionException e) {
			throw e;
		}
		catch (Exception e) {
			throw new IllegalConstructionException("cannot make a " + m_beanClass.getName() + ": " + e);
		}
	}

	/**
	 * @return a new JAXB object with the properties of the config bean
	 */
	protected Object createXMLBean(ConfigBean bean) throws IllegalConstructionException {
		try {
			X xml = m_xmlClass.getDeclaredConstructor().newInstance();
			copy(bean, xml);
			return xml;
		}
		catch (IllegalConstructionException e) {
			throw e;
		}
		catch (Exception e) {
			throw new IllegalConstructionException("cannot make a " + m_xmlClass.getName() + ": " + e);
		}
	}

	/**
	 * Makes the marshaller check its output against the XSD (if validating).
	 */
	protected void setupSchemaValidationPrerequisites(Marshaller m) throws IllegalConstructionException {
		if (m_validating)
			m.setSchema(getSchema());
	}

	private synchronized Schema getSchema() throws IllegalConstructionException {
		if (m_schema == null) {
			try {
				m_schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(m_xsd);
			}
			catch (Exception e) {
				throw new IllegalConstructionException("cannot load the XSD " + m_xsd + ": " + e);
			}
		}
		return m_schema;
	}

	/**
	 * Copies each property of the source to the target property of the same
	 * name whose type takes it; the header is converted between its forms.
	 */
	private static void copy(Object source, Object target) throws Exception {
		PropertyDescriptor[] sourceProperties = Introspector.getBeanInfo(source.getClass()).getPropertyDescriptors();
		for (PropertyDescriptor targetProperty : Introspector.getBeanInfo(target.getClass()).getPropertyDescriptors()) {
			if (targetProperty.getWriteMethod() == null)
				continue;
			for (PropertyDescriptor sourceProperty : sourceProperties) {
				if (!sourceProperty.getName().equals(targetProperty.getName()) || sourceProperty.getReadMethod() == null)
					continue;
				Object value = sourceProperty.getReadMethod().invoke(source);
				if (value instanceof XMLVersionHeader)
					value = createHeaderBean((XMLVersionHeader) value);
				else if (value instanceof VersionHeaderBean)
					value = createXMLHeader((VersionHeaderBean) value);
				Class type = MethodType.methodType(targetProperty.getPropertyType()).wrap().returnType();
				if (type.isInstance(value))
					targetProperty.getWriteMethod().invoke(target, value);
			}
		}
	}

	private static VersionHeaderBean createHeaderBean(XMLVersionHeader xml) {
		VersionHeaderBean header = new VersionHeaderBean();
		header.setId(xml.getId());
		header.setScopeName(xml.getScopeName());
		header.setAreaName(xml.getAreaName());
		header.setVersion(xml.getVersion());
		header.setCommand(xml.getCommand());
		header.setOrder(xml.getOrder());
		if (xml.getConfiguration() != null)
			header.setConfiguration(new VersionBean("Configuration", xml.getScopeName(),
					xml.getConfiguration().getId(), xml.getConfiguration().getVersion()));
		return header;
	}

	private static XMLVersionHeader createXMLHeader(VersionHeaderBean header) {
		XMLVersionHeader xml = new XMLVersionHeader();
		xml.setId(header.getId());
		xml.setScopeName(header.getScopeName());
		xml.setAreaName(header.getAreaName());
		xml.setVersion(header.getVersion());
		xml.setCommand(header.getCommand());
		xml.setOrder(header.getOrder());
		if (header.getConfiguration() != null) {
			ConfigurationVersion configuration = new ConfigurationVersion();
			configuration.setId(header.getConfiguration().getId());
			configuration.setVersion(header.getConfiguration().getVersion());
			xml.setConfiguration(configuration);
		}
		return xml;
	}

	private static String message(JAXBException e) {
		if (e.getMessage() != null)
			return e.getMessage();
		return String.valueOf(e.getLinkedException() != null ? e.getLinkedException().getMessage() : e);
	}
}
