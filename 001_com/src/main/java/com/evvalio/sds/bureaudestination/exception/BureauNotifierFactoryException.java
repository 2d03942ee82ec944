package com.evvalio.sds.bureaudestination.exception;

//Exception class for failures in the BureauNotifierFactory
public class BureauNotifierFactoryException extends Exception {

    public BureauNotifierFactoryException(){
        super();
    }

    public BureauNotifierFactoryException( String s ){
        super( s );
    }
}
