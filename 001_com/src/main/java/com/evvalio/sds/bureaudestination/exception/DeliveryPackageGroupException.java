package com.evvalio.sds.bureaudestination.exception;

/**
 * The no-argument constructor uses a default message as the
 * DeliveryPackageGroup delivery failure reason.
 */
public class DeliveryPackageGroupException extends Exception{
    public DeliveryPackageGroupException(){
        this( "The DeliveryPackage Group failed Delivery." );
    }

    public DeliveryPackageGroupException( String message){
        super(message);
    }
}
