package com.evvalio.sds.bureaudestination.exception;

/**
 * Exception thrown when some problem outside the scope of an individual
 * Batch occurs and should result in all DeliveryPackage's for this
 * bureau in the Group as well as the BureauDeliveryGroup being aborted.
  */
public class FatalBatchBuildException extends Exception{

    public FatalBatchBuildException( String message ){
        super( message );
    }

}
