/*
 * The @XmlRegistry factory that JAXB reads when it builds a context for this package; each method
 * returns a new, empty instance of one message class or nested type. The nested Pass types get
 * their own methods, named after their outer path, so JAXB can reach classes that are not
 * top-level. Nothing is cached or shared between calls.
 */
package com.evvalio.affinainterface.sds;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Creates the objects of the SDS bureau interface messages
 * (JAXBContext.newInstance("com.evvalio.affinainterface.sds") reads this class).
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * JAXB creates the registry itself, which needs this public no-argument constructor.
     */
    public ObjectFactory() {
    }

    public BureauReturnMessage createBureauReturnMessage() {
        return new BureauReturnMessage();
    }

    public BureauReturnMessage.Pass createBureauReturnMessagePass() {
        return new BureauReturnMessage.Pass();
    }

    public BureauReturnMessage.Pass.CardIdentifier createBureauReturnMessagePassCardIdentifier() {
        return new BureauReturnMessage.Pass.CardIdentifier();
    }

    public BureauReturnMessage.Pass.OperationResults createBureauReturnMessagePassOperationResults() {
        return new BureauReturnMessage.Pass.OperationResults();
    }

    public BureauType createBureauType() {
        return new BureauType();
    }

    public NVPType createNVPType() {
        return new NVPType();
    }

    public RejectionType createRejectionType() {
        return new RejectionType();
    }

    public TrackingReferenceType createTrackingReferenceType() {
        return new TrackingReferenceType();
    }

    public BureauReturnRejectFile createBureauReturnRejectFile() {
        return new BureauReturnRejectFile();
    }

    public BureauReturnRejectRecord createBureauReturnRejectRecord() {
        return new BureauReturnRejectRecord();
    }

    public DeliveryPackageFileAlert createDeliveryPackageFileAlert() {
        return new DeliveryPackageFileAlert();
    }

    public DeliveryPackageReady createDeliveryPackageReady() {
        return new DeliveryPackageReady();
    }
}
