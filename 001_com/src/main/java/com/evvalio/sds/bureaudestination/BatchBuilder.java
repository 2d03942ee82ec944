package com.evvalio.sds.bureaudestination;

import org.apache.commons.net.ftp.FTPConnectionClosedException;
import com.evvalio.sds.bureaudestination.exception.BadKeyException;
import com.evvalio.sds.bureaudestination.exception.DispatchException;
import com.evvalio.sds.bureaudestination.exception.FatalBatchBuildException;
import com.evvalio.sds.bureaudestination.exception.TransportException;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.DeliveryVisitor;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.deliverypackage.exception.InvalidDeliveryPackageException;
import com.evvalio.sds.deliverypackage.exception.VisitFailedException;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * The <code>BatchBuilder</code> defines the interface that a BatchBuilder 
 * Destination Helper must implement.
 * <p>
 * The Batch Builder has the responsibility of building the batch file which is
 * the data stream for the Delivery Packages, and, of dispatching the file to 
 * the Bureau.
 */
public abstract class BatchBuilder implements DeliveryVisitor
{
   private BatchBuilder( )
   {
   }
   
   /**
    * Constructor for a batch bureau.
    */
   public BatchBuilder( DeliveryPackage pkg, BatchBureau dest, File deliveryDir,
                        boolean useXmlRef, BigDecimal dpVersionOID )
      throws ExternalProblemException, BadKeyException, 
             InvalidDeliveryPackageException
   {
   }
   
   /**
    * Constructor for a direct bureau.
    */
   public BatchBuilder( DeliveryPackage pkg, DirectBureau dest, File deliveryDir,
		   				boolean useXmlRef, BigDecimal dpVersionOID )
      throws ExternalProblemException, BadKeyException,
             InvalidDeliveryPackageException
   {
   }

   /**
    * Builds a batch record.
    * <p>
    * @param pkg
    * @param uow Unit of work.
    * @return String
    * @throws VisitFailedException
    * @throws ExternalProblemException
    * @throws FatalBatchBuildException
    */
   public abstract String buildRecord( DeliveryPackage pkg, UnitOfWork uow )
       throws VisitFailedException, ExternalProblemException, 
              FatalBatchBuildException;
   
   /**
    * Builds a batch record for a single Delivery Package.
    * <p>
    * @param pkg
    * @param uow Unit of work.
    * @return String
    * @throws VisitFailedException
    * @throws ExternalProblemException
    * @throws FatalBatchBuildException
    */
   public abstract String buildRecordSingleDeliveryPackage( DeliveryPackage pkg, UnitOfWork uow )
       throws VisitFailedException, ExternalProblemException, 
              FatalBatchBuildException;
   
   /**
    * Builds an output batch file.
    * <p>
    * @param pkg
    * @param uow Unit of work.
    * @throws VisitFailedException
    * @throws ExternalProblemException
    * @throws FatalBatchBuildException
    */
   public abstract void build( DeliveryPackage pkg, UnitOfWork uow )
       throws VisitFailedException, ExternalProblemException, 
              FatalBatchBuildException;

   /**
    * Builds a batch file with a specific file name.
    * <p>
    * @param fileName
    * @throws ExternalProblemException
    * @throws FatalBatchBuildException
    */
   public abstract void build( String fileName )
       throws ExternalProblemException, FatalBatchBuildException;

   /**
    * Returns an input stream containing the batch data.
    * <p>
    * @return <code>InputStream</code> with the batch data.
    */
   public abstract InputStream getStream();

   /**
    * Releases resources used by the batch process.
    */
   public abstract void release();

   /**
    * Dispatches the Delivery Package for processing.
    * <p>
    * @param dispatcher <code>BatchDispatcher</code>
    * @throws FTPConnectionClosedException
    * @throws TransportException
    * @throws DispatchException
    */
   public abstract void dispatch( BatchDispatcher dispatcher )
      throws FTPConnectionClosedException, TransportException, DispatchException;
   
   /**
    * Dispatches a single messaged version of the Delivery Package for processing.
    * <p>
    * @param dispatcher <code>BatchDispatcher</code>
    * @throws TransportException
    * @throws DispatchException
    * @return <code>String</code> for diagnostic reporting.
    */
   public abstract String dispatchMessage( BatchDispatcher dispatcher )
      throws TransportException, DispatchException;
}
