/*
 * JAXB binding for the BureauReturnRejectRecord root element, pairing the tracking reference of
 * one rejected record with its rejection; it has setters only, so it is built in code and then
 * marshalled.
 */
package com.evvalio.affinainterface.sds;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Message to a bureau: one record of its batch return is rejected.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "trackingReference", "recordRejection" })
@XmlRootElement(name = "BureauReturnRejectRecord")
public class BureauReturnRejectRecord {

    // Written in propOrder order: TrackingReference first, then RecordRejection.
    @XmlElement(name = "TrackingReference", required = true)
    protected TrackingReferenceType trackingReference;
    @XmlElement(name = "RecordRejection", required = true)
    protected RejectionType recordRejection;

    public void setTrackingReference(TrackingReferenceType value) {
        this.trackingReference = value;
    }

    public void setRecordRejection(RejectionType value) {
        this.recordRejection = value;
    }
}
