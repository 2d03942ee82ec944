/*
 * JAXB binding for the BureauReturnRejectFile root element, naming a rejected file and its
 * rejection; it has setters only, so it is built in code and then marshalled.
 */
package com.evvalio.affinainterface.sds;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Message to a bureau: its batch return file is rejected.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "fileName", "fileRejection" })
@XmlRootElement(name = "BureauReturnRejectFile")
public class BureauReturnRejectFile {

    // Both elements are required, so marshalling with a schema set fails while either is null.
    @XmlElement(name = "FileName", required = true)
    protected String fileName;
    @XmlElement(name = "FileRejection", required = true)
    protected RejectionType fileRejection;

    public void setFileName(String value) {
        this.fileName = value;
    }

    public void setFileRejection(RejectionType value) {
        this.fileRejection = value;
    }
}
