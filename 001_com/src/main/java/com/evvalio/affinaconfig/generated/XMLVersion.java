/*
 * JAXB type XMLVersion: the Id, ScopeName and Version elements, in that order, each a plain string
 * bound through its field.
 */
package com.evvalio.affinaconfig.generated;

import com.evvalio.affinaconfig.standardinfrastructure.jaxb.impl.AbstractJaxb1eaMarshallableObjectImpl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The first three elements match those of XMLVersionHeader, in the same order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XMLVersion", propOrder = {
        "id",
        "scopeName",
        "version"
})
public class XMLVersion extends AbstractJaxb1eaMarshallableObjectImpl {

    // Id and ScopeName are declared required; Version is not, and a null Version is left out of
    // the marshalled XML.
    @XmlElement(name = "Id", required = true)
    protected String id;
    @XmlElement(name = "ScopeName", required = true)
    protected String scopeName;
    @XmlElement(name = "Version")
    protected String version;

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public String getScopeName() {
        return scopeName;
    }

    public void setScopeName(String value) {
        this.scopeName = value;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }

}
