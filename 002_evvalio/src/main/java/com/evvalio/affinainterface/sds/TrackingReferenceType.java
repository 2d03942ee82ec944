/*
 * JAXB binding of a delivery package's tracking reference, a required scope and id; it has getters
 * and setters because it is read from bureau returns and set on outgoing messages.
 */
package com.evvalio.affinainterface.sds;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The tracking reference of a delivery package: its scope and id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TrackingReferenceType", propOrder = { "scope", "id" })
public class TrackingReferenceType {

    // Scope is written before Id, as propOrder fixes.
    @XmlElement(name = "Scope", required = true)
    protected String scope;
    @XmlElement(name = "Id", required = true)
    protected String id;

    public String getScope() {
        return scope;
    }

    public void setScope(String value) {
        this.scope = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }
}
