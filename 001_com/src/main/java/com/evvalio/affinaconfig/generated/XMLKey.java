/*
 * JAXB type XMLKey: a name/value pair written as a Name element then a Value element, both plain
 * strings declared required.
 */
package com.evvalio.affinaconfig.generated;

import com.evvalio.affinaconfig.standardinfrastructure.jaxb.impl.AbstractJaxb1eaMarshallableObjectImpl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the element order when marshalling: Name before Value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XMLKey", propOrder = {
    "name",
    "value"
})
public class XMLKey extends AbstractJaxb1eaMarshallableObjectImpl {

    // Fields are bound directly (FIELD access), so the getters and setters below play no part in
    // marshalling.
    @XmlElement(name = "Name", required = true)
    protected String name;
    @XmlElement(name = "Value", required = true)
    protected String value;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
