/*
 * JAXB binding for the DeliveryPackageReady root element about one delivery package. Only
 * TrackingReference is required, so setting just it gives the cancellation form, while the other
 * setters add the card data. It has setters only and is built in code, then marshalled.
 */
package com.evvalio.affinainterface.sds;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Message about one delivery package: ready (with its card data) or, with the
 * tracking reference only, cancelled.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "trackingReference", "textualPlasticNumber", "dpExpirationDate", "cardId", "email" })
@XmlRootElement(name = "DeliveryPackageReady")
public class DeliveryPackageReady {

    @XmlElement(name = "TrackingReference", required = true)
    protected TrackingReferenceType trackingReference;
    // Each optional element left null is omitted when marshalled.
    @XmlElement(name = "TextualPlasticNumber")
    protected String textualPlasticNumber;
    /** expiry of the delivery package, milliseconds since 1970 */
    @XmlElement(name = "DPExpirationDate")
    protected BigInteger dpExpirationDate;
    @XmlElement(name = "CardId")
    protected String cardId;
    @XmlElement(name = "Email")
    protected String email;

    public void setTrackingReference(TrackingReferenceType value) {
        this.trackingReference = value;
    }

    public void setTextualPlasticNumber(String value) {
        this.textualPlasticNumber = value;
    }

    // Expects milliseconds since 1970, e.g. 86400000 is one day after the epoch.
    public void setDPExpirationDate(BigInteger value) {
        this.dpExpirationDate = value;
    }

    public void setCardId(String value) {
        this.cardId = value;
    }

    public void setEmail(String value) {
        this.email = value;
    }
}
