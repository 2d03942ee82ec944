package com.evvalio.affinaconfig.generated;

import com.evvalio.affinaconfig.standardinfrastructure.jaxb.impl.AbstractJaxb1eaMarshallableObjectImpl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The common part of the items whose XML form is their Header alone (Scope,
 * Area, Configuration); it adds the Header to their XML form.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlTransient
public abstract class XMLItem extends AbstractJaxb1eaMarshallableObjectImpl {

    @XmlElement(name = "Header", required = true)
    protected XMLVersionHeader header;

    public XMLVersionHeader getHeader() {
        return header;
    }

    public void setHeader(XMLVersionHeader value) {
        this.header = value;
    }

}
