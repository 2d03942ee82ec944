/*
 * Binds the DirectBureau XML element: a required Header, a limit of delivery packages per file,
 * two flags, a required nested SecurityDataSet, and a DestinationType attribute converted through
 * an adapter. JAXB reads and writes the fields directly, and the getters and setters give plain
 * access to them. Only the destination type getter adds behaviour, supplying a default when the
 * attribute is absent.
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
        "header",
        "maxDeliveryPackagesPerFile",
        "keysRequiredInDP",
        "messageDeliveryMode",
        "securityDataSet"
})
@XmlRootElement(name = "DirectBureau")
public class XMLDirectBureau extends AbstractJaxb1eaMarshallableObjectImpl {

    @XmlElement(name = "Header", required = true)
    protected XMLVersionHeader header;
    // This is a primitive field, so a missing MaxDeliveryPackagesPerFile element leaves 0, and the
    // two flags below default to false.
    @XmlElement(name = "MaxDeliveryPackagesPerFile")
    protected int maxDeliveryPackagesPerFile;
    @XmlElement(name = "KeysRequiredInDP")
    protected boolean keysRequiredInDP;
    @XmlElement(name = "MessageDeliveryMode")
    protected boolean messageDeliveryMode;
    @XmlElement(name = "SecurityDataSet", required = true)
    protected SecurityDataSet securityDataSet;
    // Held as an Integer so that an absent attribute stays null; the adapter converts between the
    // attribute text and this number.
    @XmlAttribute(name = "DestinationType")
    @XmlJavaTypeAdapter(com.evvalio.affinaconfig.sds.jaxb.impl.DestinationTypeConverterXmlAdapterImpl.class)
    protected Integer destinationType;

    public XMLVersionHeader getHeader() {
        return header;
    }

    public void setHeader(XMLVersionHeader value) {
        this.header = value;
    }

    public int getMaxDeliveryPackagesPerFile() {
        return maxDeliveryPackagesPerFile;
    }

    public void setMaxDeliveryPackagesPerFile(int value) {
        this.maxDeliveryPackagesPerFile = value;
    }

    public boolean isKeysRequiredInDP() {
        return keysRequiredInDP;
    }

    public void setKeysRequiredInDP(boolean value) {
        this.keysRequiredInDP = value;
    }

    public boolean isMessageDeliveryMode() {
        return messageDeliveryMode;
    }

    public void setMessageDeliveryMode(boolean value) {
        this.messageDeliveryMode = value;
    }

    public SecurityDataSet getSecurityDataSet() {
        return securityDataSet;
    }

    public void setSecurityDataSet(SecurityDataSet value) {
        this.securityDataSet = value;
    }

    // When no DestinationType was set or read, returns the adapter's conversion of the text
    // fullBuild instead of null. The field itself stays null, so the default is recomputed on each
    // call.
    public Integer getDestinationType() {
        if (destinationType == null) {
            return new com.evvalio.affinaconfig.sds.jaxb.impl.DestinationTypeConverterXmlAdapterImpl().unmarshal("fullBuild");
        } else {
            return destinationType;
        }
    }

    public void setDestinationType(Integer value) {
        this.destinationType = value;
    }

}
