package com.evvalio.affinaconfig.generated;

import com.evvalio.affinaconfig.standardinfrastructure.jaxb.impl.AbstractJaxb1eaMarshallableObjectImpl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "version"
})
@XmlRootElement(name = "SecurityDataSet")
public class SecurityDataSet extends AbstractJaxb1eaMarshallableObjectImpl {

    @XmlElement(name = "Version", required = true)
    protected XMLVersion version;

    public XMLVersion getVersion() {
        return version;
    }

    public void setVersion(XMLVersion value) {
        this.version = value;
    }

}
