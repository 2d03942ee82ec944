/*
 * Binds the OnlineDestination XML element, which carries only a required Header child and a
 * DestinationType attribute. The attribute is mapped to an Integer through the same adapter that
 * the direct bureau binding uses.
 */
package com.evvalio.affinaconfig.generated;

import com.evvalio.affinaconfig.standardinfrastructure.jaxb.impl.AbstractJaxb1eaMarshallableObjectImpl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "header"
})
@XmlRootElement(name = "OnlineDestination")
public class XMLOnlineDestination extends AbstractJaxb1eaMarshallableObjectImpl {

    @XmlElement(name = "Header", required = true)
    protected XMLVersionHeader header;
    @XmlAttribute(name = "DestinationType")
    @XmlJavaTypeAdapter(com.evvalio.affinaconfig.sds.jaxb.impl.DestinationTypeConverterXmlAdapterImpl.class)
    protected Integer destinationType;

    public XMLVersionHeader getHeader() {
        return header;
    }

    public void setHeader(XMLVersionHeader value) {
        this.header = value;
    }

    // Falls back to the adapter's conversion of fullBuild when the attribute is null, without
    // storing it, so marshalling still sees the field unset and omits the attribute.
    public Integer getDestinationType() {
        if (destinationType == null) {
            return new com.evvalio.affinaconfig.sds.jaxb.impl.DestinationTypeConverterXmlAdapterImpl().unmarshal("fullBuild");
        } else {
            return destinationType;
        }
    }

    // Passing null brings back the fullBuild default that the getter returns.
    public void setDestinationType(Integer value) {
        this.destinationType = value;
    }

}
