/*
 * JAXB binding of a bureau as a scope and id pair; not a root element, so it appears only nested,
 * as the Bureau element of BureauReturnMessage.
 */
package com.evvalio.affinainterface.sds;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A bureau destination: its scope and id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BureauType", propOrder = { "scope", "id" })
public class BureauType {

    @XmlElement(name = "Scope", required = true)
    protected String scope;
    @XmlElement(name = "Id", required = true)
    protected String id;

    public String getScope() {
        return scope;
    }

    public String getId() {
        return id;
    }
}
