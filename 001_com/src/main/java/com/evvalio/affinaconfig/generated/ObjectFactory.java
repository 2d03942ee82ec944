/*
 * Supplies JAXB with factory methods for the configuration classes in this package. Each create
 * method returns a new empty instance, and createHeader wraps a header value so it can be
 * marshalled as a standalone Header element.
 */
package com.evvalio.affinaconfig.generated;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    /**
     * Qualified name of the Header element, with an empty namespace URI; createHeader uses it.
     */
    private final static QName _Header_QNAME = new QName("", "Header");

    public ObjectFactory() {
    }

    public XMLOnlineDestination createXMLOnlineDestination() {
        return new XMLOnlineDestination();
    }

    public XMLVersionHeader createXMLVersionHeader() {
        return new XMLVersionHeader();
    }

    public XMLDirectBureau createXMLDirectBureau() {
        return new XMLDirectBureau();
    }

    public XMLVersion createXMLVersion() {
        return new XMLVersion();
    }

    public SecurityDataSet createSecurityDataSet() {
        return new SecurityDataSet();
    }

    public XMLBatchBureau createXMLBatchBureau() {
        return new XMLBatchBureau();
    }

    public ConfigurationVersion createConfigurationVersion() {
        return new ConfigurationVersion();
    }

    /**
     * The null scope makes Header a global element declaration rather than one local to an
     * enclosing type.
     */
    @XmlElementDecl(namespace = "", name = "Header")
    public JAXBElement<XMLVersionHeader> createHeader(XMLVersionHeader value) {
        return new JAXBElement<XMLVersionHeader>(_Header_QNAME, XMLVersionHeader.class, null, value);
    }

}
