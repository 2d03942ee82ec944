/*
 * Typesafe enumeration of inbound file kinds: a private constructor limits instances to the three
 * constants, each holding a distinct integer from a shared counter and a display description.
 * Equality and the integer hash both rest on that integer.
 */
package com.evvalio.sds.bureaudestination;

/**
 * Strictly typed enum of the types of inbound file.
 * 
 */
public class InboundFileType {
    /**
     * Declared before the constants, so it is already 0 when they initialise; each constant takes
     * and increments it in declaration order, giving 0, 1 and 2.
     */
    private static int count = 0;

    public static final InboundFileType DELIVERY_PACKAGE = new InboundFileType(count++, "Delivery Package");

    public static final InboundFileType SECURITY_INFORMATION = new InboundFileType(count++, "Security Information");
    
    public static final InboundFileType CARD_MANIFEST_UPLOAD_RETURNS = new InboundFileType(count++, "Card Manifest Upload Returns");

    private int value;

    private String description;


    private InboundFileType(int value, String description) {
        this.value = value;
        this.description = description;
    }


    @Override
    public boolean equals(Object anObject) {

        if (this == anObject) {
            return true;
        }
        if (anObject instanceof InboundFileType) {
            InboundFileType anotherInboundFileType = (InboundFileType) anObject;

            return (anotherInboundFileType.value == value);
        }
        return false;
    }


    public int hashcode() {
        return value;
    }


    @Override
    public String toString() {
        return description;
    }
}
