/*
 * Converts direct bureau configuration between its XML form and a DirectBureauBean. The JAXB base
 * converter maps the ordinary fields, while the security data set version is copied by hand on
 * both the read and the write path. Reading unmarshals the stream, builds the bean and attaches
 * the version. Writing builds the XML object, adds a fresh SecurityDataSet holding the version,
 * and marshals it with formatted output through a ReplacerOutputStream. Every exception inside
 * either path becomes an IllegalConstructionException with the original message only.
 */
package com.evvalio.affinaconfig.sds.beanconverter;

import com.evvalio.affinaconfig.generated.SecurityDataSet;
import com.evvalio.affinaconfig.generated.XMLDirectBureau;
import com.evvalio.affinaconfig.standardinfrastructure.beanconverter.Jaxb2BeanConverter;
import com.evvalio.affinaconfig.standardinfrastructure.utils.XMLUtilities;
import com.evvalio.sds.configbeans.DirectBureauBean;
import com.evvalio.standardinfrastructure.configbeans.ConfigBean;
import com.evvalio.standardinfrastructure.configbeans.IllegalConstructionException;
import com.evvalio.standardinfrastructure.configmechanisms.BeanConverter;
import com.evvalio.standardinfrastructure.utilities.ReplacerOutputStream;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

public class DirectBureauConverter 
	extends Jaxb2BeanConverter<DirectBureauBean,XMLDirectBureau>		
	implements BeanConverter		
{
	
	/**
	 * Passes the bean and XML classes plus the DirectBureau.xsd schema resource to the base
	 * converter.
	 */
	public DirectBureauConverter() 
	{
		super(DirectBureauBean.class, 
			  XMLDirectBureau.class,
			  true,
			  DirectBureauConverter.class.getResource("/com/evvalio/affinaconfig/sds/xsd/DirectBureau.xsd")
			  );
	}
	
	@Override
	public ConfigBean constructBean(InputStream anInputStream, String aBeanType)
			throws IllegalConstructionException 
	{
		if (anInputStream == null)
			throw new IllegalArgumentException("An InputStream must be specified");
		
		DirectBureauBean aDirectBureauBean = null;
		
		XMLDirectBureau anXMLDirectBureau = null;
		try
		{
		    JAXBContext context = JAXBContext.newInstance(XMLDirectBureau.class);

		    Unmarshaller u = context.createUnmarshaller();

		    anXMLDirectBureau = (XMLDirectBureau) u.unmarshal(anInputStream);
		    aDirectBureauBean = (DirectBureauBean) super.createBean(anXMLDirectBureau); 
		    // The version comes from the document's security data set element. A missing element
		    // makes getSecurityDataSet return null, and the NullPointerException is turned into an
		    // IllegalConstructionException by the catch.
		    aDirectBureauBean.setSecurityDataSet(
		    	XMLUtilities.createVersionBean(
					anXMLDirectBureau.getSecurityDataSet().getVersion(), "SecurityDataSet"));
		}
		catch (Exception e)
		{
			throw new IllegalConstructionException(e.getMessage());
		}
		
		return aDirectBureauBean;
	}
	
	
	public void constructObject(ConfigBean aBean, OutputStream anOutputStream)
		throws IllegalConstructionException 
	{
		if (anOutputStream == null)
			throw new IllegalArgumentException("An OutputStream must be specified");
		
		if (aBean == null)
			throw new IllegalArgumentException("A ConfigBean instance must be supplied");
		
		// Because this cast is not inside the try, passing a different ConfigBean type surfaces as
		// ClassCastException, not as a construction exception.
		DirectBureauBean aDirectBureauBean = (DirectBureauBean) aBean;
		
		try
		{
			XMLDirectBureau anXMLDirectBureau = (XMLDirectBureau) super.createXMLBean(aBean);
			SecurityDataSet aSDS = new SecurityDataSet();
			aSDS.setVersion(
				XMLUtilities.createXMLVersion(aDirectBureauBean.getSecurityDataSet(), "SecurityDataSet"));
			anXMLDirectBureau.setSecurityDataSet(aSDS);
			
			JAXBContext context = JAXBContext.newInstance(XMLDirectBureau.class);
			
			Marshaller m = context.createMarshaller();
			// Must run before marshal so the base class's schema setup applies to this output.
			super.setupSchemaValidationPrerequisites(m);
			
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			m.marshal(anXMLDirectBureau, new ReplacerOutputStream(anOutputStream));			
		}
		catch (Exception e)
		{
			throw new IllegalConstructionException(e.getMessage());
		}
	}

}
