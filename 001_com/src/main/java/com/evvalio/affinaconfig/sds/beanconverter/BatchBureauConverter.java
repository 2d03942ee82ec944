/*
 * Converts batch bureau configuration between its XML form and a BatchBureauBean. The inherited
 * JAXB converter does the general field mapping, and this class handles the security data set
 * version itself in both directions. constructBean unmarshals a stream into the bean;
 * constructObject builds the XML object from a bean and writes it, formatted, through a
 * ReplacerOutputStream. Any failure inside either conversion is rethrown as an
 * IllegalConstructionException carrying only the original message.
 */
package com.evvalio.affinaconfig.sds.beanconverter;

import com.evvalio.affinaconfig.generated.SecurityDataSet;
import com.evvalio.affinaconfig.generated.XMLBatchBureau;
import com.evvalio.affinaconfig.standardinfrastructure.beanconverter.Jaxb2BeanConverter;
import com.evvalio.affinaconfig.standardinfrastructure.utils.XMLUtilities;
import com.evvalio.sds.configbeans.BatchBureauBean;
import com.evvalio.standardinfrastructure.configbeans.ConfigBean;
import com.evvalio.standardinfrastructure.configbeans.IllegalConstructionException;
import com.evvalio.standardinfrastructure.configmechanisms.BeanConverter;
import com.evvalio.standardinfrastructure.utilities.ReplacerOutputStream;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

public class BatchBureauConverter 
	extends Jaxb2BeanConverter<BatchBureauBean, XMLBatchBureau>		
	implements BeanConverter
{
	/**
	 * Registers the bean class, the XML class and the BatchBureau.xsd schema, loaded from the
	 * classpath, with the base converter.
	 */
	public BatchBureauConverter() 
	{
		super(	BatchBureauBean.class, 
				XMLBatchBureau.class,
				true,
				BatchBureauConverter.class.getResource("/com/evvalio/affinaconfig/sds/xsd/BatchBureau.xsd"));
	}
		
	@Override
	public ConfigBean constructBean(InputStream anInputStream, String aBeanType) 
		throws IllegalConstructionException 
	{
		if (anInputStream == null)
			throw new IllegalArgumentException("An InputStream must be specified");
		BatchBureauBean resultBatchBureauBean = null;
		
		XMLBatchBureau anXMLBatchBureau = null;
		try
		{
			JAXBContext context = JAXBContext.newInstance(XMLBatchBureau.class);

			Unmarshaller u = context.createUnmarshaller();
			anXMLBatchBureau = (XMLBatchBureau) u.unmarshal(anInputStream);
			resultBatchBureauBean = (BatchBureauBean) super.createBean(anXMLBatchBureau);
			// The security data set version is set separately after the generic mapping. If the
			// document has no security data set element, the resulting NullPointerException is
			// caught below and reported as a construction failure.
			resultBatchBureauBean.setSecurityDataSet(
					XMLUtilities.createVersionBean(anXMLBatchBureau.getSecurityDataSet().getVersion(), "SecurityDataSet"));
		}
		catch (Exception e)
		{
			throw new IllegalConstructionException(e.getMessage());
		}
		
		return resultBatchBureauBean;
	}
	
	public void constructObject(ConfigBean aBean, OutputStream anOutputStream)
			throws IllegalConstructionException 
	{
		if (anOutputStream == null)
			throw new IllegalArgumentException("An OutputStream must be specified");
		if (aBean == null)
			throw new IllegalArgumentException("A ConfigBean instance must be supplied");

		// This cast sits outside the try, so a bean of another type raises ClassCastException
		// rather than IllegalConstructionException.
		BatchBureauBean aBatchBureauBean = (BatchBureauBean) aBean;

		try
		{
			XMLBatchBureau anXMLBatchBureau = (XMLBatchBureau) super.createXMLBean(aBean);
			SecurityDataSet aSDS = new SecurityDataSet();
			aSDS.setVersion(XMLUtilities.createXMLVersion(aBatchBureauBean.getSecurityDataSet(), "SecurityDataSet"));
			anXMLBatchBureau.setSecurityDataSet(aSDS);
			
			JAXBContext context = JAXBContext.newInstance(XMLBatchBureau.class);
			
			Marshaller m = context.createMarshaller();	
			// Called before marshal so the schema settings prepared by the base class are in
			// effect for this write.
			super.setupSchemaValidationPrerequisites(m);
			
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			m.marshal(anXMLBatchBureau, new ReplacerOutputStream(anOutputStream));
		}
		catch (Exception e)
		{
			throw new IllegalConstructionException(e.getMessage());
		}
	}
	
	

}
