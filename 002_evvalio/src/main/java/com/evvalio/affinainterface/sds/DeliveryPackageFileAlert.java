/*
 * JAXB binding for the DeliveryPackageFileAlert root element, carrying the name of a ready batch
 * file and, optionally, the issuing system; it is built through setters and then marshalled.
 */
package com.evvalio.affinainterface.sds;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Message to a bureau: a batch file of delivery packages is ready for it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "fileName", "issuingSystem" })
@XmlRootElement(name = "DeliveryPackageFileAlert")
public class DeliveryPackageFileAlert {

    @XmlElement(name = "FileName", required = true)
    protected String fileName;
    // When left null, the IssuingSystem element is omitted from the output.
    @XmlElement(name = "IssuingSystem")
    protected String issuingSystem;

    public void setFileName(String value) {
        this.fileName = value;
    }

    public void setIssuingSystem(String value) {
        this.issuingSystem = value;
    }
}
