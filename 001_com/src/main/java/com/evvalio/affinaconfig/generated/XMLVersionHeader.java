/*
 * JAXB type XMLVersionHeader, the Header element of the XMLItem subclasses. It has seven child
 * elements in a fixed order: Id and ScopeName (declared required), then AreaName, Version, Command
 * and Order, and finally a nested Configuration element of type ConfigurationVersion. Fields are
 * bound directly, so the accessors serve only callers.
 */
package com.evvalio.affinaconfig.generated;

import com.evvalio.affinaconfig.standardinfrastructure.jaxb.impl.AbstractJaxb1eaMarshallableObjectImpl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XMLVersionHeader", propOrder = {
        "id",
        "scopeName",
        "areaName",
        "version",
        "command",
        "order",
        "configuration"
})
public class XMLVersionHeader extends AbstractJaxb1eaMarshallableObjectImpl {

    @XmlElement(name = "Id", required = true)
    protected String id;
    @XmlElement(name = "ScopeName", required = true)
    protected String scopeName;
    // None of the elements is nillable, so a null string field or a null configuration is left out
    // of the marshalled XML.
    @XmlElement(name = "AreaName")
    protected String areaName;
    @XmlElement(name = "Version")
    protected String version;
    // command is a primitive int, so it is always marshalled, as 0 when never set, and an absent
    // Command element reads back as 0.
    @XmlElement(name = "Command")
    protected int command;
    @XmlElement(name = "Order")
    protected String order;
    @XmlElement(name = "Configuration")
    protected ConfigurationVersion configuration;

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

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String value) {
        this.areaName = value;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    public int getCommand() {
        return command;
    }

    public void setCommand(int value) {
        this.command = value;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String value) {
        this.order = value;
    }

    public ConfigurationVersion getConfiguration() {
        return configuration;
    }

    public void setConfiguration(ConfigurationVersion value) {
        this.configuration = value;
    }

}
