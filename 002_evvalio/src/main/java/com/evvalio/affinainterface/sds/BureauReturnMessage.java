/*
 * JAXB binding for the BureauReturnMessage root element, which a bureau sends about one delivery
 * package: the bureau, the tracking reference, an optional personalisation time, then a Pass or a
 * Fail element. Fields are bound directly and there are no setters, so values come from
 * unmarshalling rather than from calls. The nested Pass holds the card identifier, name-value
 * production data and per-operation results, written in the order propOrder gives.
 */
package com.evvalio.affinainterface.sds;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.HexBinaryAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Message from a bureau: the result of one delivery package, either Pass (the
 * card is made, with its identifier, production data and operation results) or
 * Fail (a rejection).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "bureau", "trackingReference", "cardPersonalisationDate", "pass", "fail" })
@XmlRootElement(name = "BureauReturnMessage")
public class BureauReturnMessage {

    // required = true shapes the schema and validation; unmarshalling without a schema can still
    // leave the field null.
    @XmlElement(name = "Bureau", required = true)
    protected BureauType bureau;
    @XmlElement(name = "TrackingReference", required = true)
    protected TrackingReferenceType trackingReference;
    /** when the card was personalised, milliseconds since 1970 */
    @XmlElement(name = "CardPersonalisationDate")
    protected BigInteger cardPersonalisationDate;
    // Neither Pass nor Fail is required by the binding, so either getter may return null.
    @XmlElement(name = "Pass")
    protected BureauReturnMessage.Pass pass;
    @XmlElement(name = "Fail")
    protected RejectionType fail;

    public BureauType getBureau() {
        return bureau;
    }

    public TrackingReferenceType getTrackingReference() {
        return trackingReference;
    }

    public BigInteger getCardPersonalisationDate() {
        return cardPersonalisationDate;
    }

    public BureauReturnMessage.Pass getPass() {
        return pass;
    }

    public RejectionType getFail() {
        return fail;
    }

    /**
     * The card made for the delivery package.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "cardIdentifier", "productionData", "operationResults" })
    public static class Pass {

        @XmlElement(name = "CardIdentifier", required = true)
        protected BureauReturnMessage.Pass.CardIdentifier cardIdentifier;
        // Left null until the getter or unmarshalling creates it.
        @XmlElement(name = "ProductionData")
        protected List<NVPType> productionData;
        @XmlElement(name = "OperationResults")
        protected List<BureauReturnMessage.Pass.OperationResults> operationResults;

        public BureauReturnMessage.Pass.CardIdentifier getCardIdentifier() {
            return cardIdentifier;
        }

        /**
         * @return the live list of the production data
         */
        public List<NVPType> getProductionData() {
            // Creating the list on first call means callers never get null, and changes to the
            // returned list change the message.
            if (productionData == null) {
                productionData = new ArrayList<NVPType>();
            }
            return this.productionData;
        }

        /**
         * @return the live list of the operation results
         */
        public List<BureauReturnMessage.Pass.OperationResults> getOperationResults() {
            if (operationResults == null) {
                operationResults = new ArrayList<BureauReturnMessage.Pass.OperationResults>();
            }
            return this.operationResults;
        }

        /**
         * The identifier of the card (its chip id).
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = { "value" })
        public static class CardIdentifier {

            // @XmlValue binds the element's text content, so CardIdentifier has no child elements.
            @XmlValue
            protected String value;

            public String getValue() {
                return value;
            }
        }

        /**
         * The result of one operation of the delivery package.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = { "operationId", "aid" })
        public static class OperationResults {

            @XmlElement(name = "OperationId", required = true)
            protected String operationId;
            // HexBinaryAdapter turns the hex text of AID into bytes, e.g. "A0" becomes the single
            // byte 0xA0; String.class is the XML-side type the adapter works with.
            @XmlElement(name = "AID", type = String.class)
            @XmlJavaTypeAdapter(HexBinaryAdapter.class)
            @XmlSchemaType(name = "hexBinary")
            protected byte[] aid;

            public String getOperationId() {
                return operationId;
            }

            // Returns the array itself, so changing its bytes changes the message.
            public byte[] getAID() {
                return aid;
            }
        }
    }
}
