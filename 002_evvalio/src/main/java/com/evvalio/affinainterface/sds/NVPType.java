/*
 * JAXB binding of a name-value pair, used as the production data items of a bureau return and
 * filled by unmarshalling.
 */
package com.evvalio.affinainterface.sds;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A name-value pair.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NVPType", propOrder = { "name", "value" })
public class NVPType {

    @XmlElement(name = "Name", required = true)
    protected String name;
    @XmlElement(name = "Value", required = true)
    protected String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
