package com.evvalio.sds.bureaudestination.exception;

//Exception class for failures in the Package Sender Factory
public class PackageSenderFactoryException extends Exception{

    public PackageSenderFactoryException(){
        super();
    }

    public PackageSenderFactoryException(String message){
        super(message);
    }
}
