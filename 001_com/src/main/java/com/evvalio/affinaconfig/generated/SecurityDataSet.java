/*
 * Binds the SecurityDataSet XML element to a Java object through field access. It holds an
 * optional Header, a required Version and any number of Key elements, marshalled in that order
 * because propOrder fixes it.
 */
package com.evvalio.affinaconfig.generated;

import com.evvalio.affinaconfig.standardinfrastructure.jaxb.impl.AbstractJaxb1eaMarshallableObjectImpl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "header",
    "version",
    "key"
})
@XmlRootElement(name = "SecurityDataSet")
public class SecurityDataSet extends AbstractJaxb1eaMarshallableObjectImpl {

    @XmlElement(name = "Header")
    protected XMLVersionHeader header;
    @XmlElement(name = "Version", required = true)
    protected XMLVersion version;
    @XmlElement(name = "Key")
    protected List<XMLKey> key;

    public XMLVersionHeader getHeader() {
        return header;
    }

    public void setHeader(XMLVersionHeader value) {
        this.header = value;
    }

    public XMLVersion getVersion() {
        return version;
    }

    public void setVersion(XMLVersion value) {
        this.version = value;
    }

    // Creates the list on the first call and returns the live list, so callers add or remove keys
    // on it directly; there is no setter for it.
    public List<XMLKey> getKey() {
        if (key == null) {
            key = new ArrayList<XMLKey>();
        }
        return this.key;
    }

}
