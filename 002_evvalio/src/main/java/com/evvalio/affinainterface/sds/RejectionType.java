/*
 * JAXB binding of a rejection: a numeric error code, a timestamp and a text, all optional. It is
 * read from XML as the Fail of a BureauReturnMessage and built through setters for the reject file
 * and reject record messages.
 */
package com.evvalio.affinainterface.sds;

import java.math.BigInteger;
import java.util.Calendar;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * A rejection: its error code, when it happened and its description.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RejectionType", propOrder = { "errorCode", "dateAndTime", "description" })
public class RejectionType {

    // BigInteger takes a code of any size; a code absent from the XML reads as null.
    @XmlElement(name = "ErrorCode")
    protected BigInteger errorCode;
    // dateTime writes the Calendar as xs:dateTime text, including its time zone offset.
    @XmlElement(name = "DateAndTime")
    @XmlSchemaType(name = "dateTime")
    protected Calendar dateAndTime;
    @XmlElement(name = "Description")
    protected String description;

    public BigInteger getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(BigInteger value) {
        this.errorCode = value;
    }

    public void setDateAndTime(Calendar value) {
        this.dateAndTime = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }
}
