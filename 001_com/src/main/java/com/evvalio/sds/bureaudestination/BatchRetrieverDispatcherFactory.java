package com.evvalio.sds.bureaudestination;

import com.evvalio.sds.bureaudestination.exception.BatchRetrieverDispatcherFactoryException;
import com.evvalio.sds.bureaudestination.exception.DispatchException;
import com.evvalio.sds.bureaudestination.exception.RetrieveException;
import com.evvalio.sds.destination.DestinationConfigManager;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.io.File;

/**
 * Factory of the {@link BatchDispatcher}s that deliver batch files to the bureaux
 * and of the {@link BatchReturnRetriever}s that read their batch returns.
 * <p>
 * The transport is "ftp" or "disk", as the property
 * {@link DestinationConfigManager#BATCH_DISPATCHER_ADAPTER}
 * (<code>sds.bureau.batch.dispatcheradapter.&lt;type&gt;|.default</code>) says: for
 * <b>the destination's type</b> for dispatchers, the default for retrievers (a batch
 * return names no destination). The areas:
 * <ul>
 * <li><code>sds.bureau.delivery.dir</code>: the directory of the delivered batch files
 * (on the FTP server, or on disk);
 * <li><code>sds.bureau.return.dir</code>: the directory of the batch returns;
 * <li><code>sds.bureau.ftp.server</code>, <code>sds.bureau.ftp.port</code> (default 21),
 * <code>sds.bureau.ftp.user</code>, <code>sds.bureau.ftp.password</code>: the FTP server.
 * </ul>
 * FTP batch returns are copied to <code>sds.batch.working.dir</code> (default: the
 * temp directory) when first read, so that each processing step reads the local copy.
 * <p>
 * This factory is implemented as a Singleton.
 */
public class BatchRetrieverDispatcherFactory {

    public static final String FTP = "ftp";
    public static final String DISK = "disk";

    public static final String DELIVERY_DIR_PROP = "sds.bureau.delivery.dir";
    public static final String RETURN_DIR_PROP = "sds.bureau.return.dir";
    public static final String FTP_SERVER_PROP = "sds.bureau.ftp.server";
    public static final String FTP_PORT_PROP = "sds.bureau.ftp.port";
    public static final String FTP_USER_PROP = "sds.bureau.ftp.user";
    public static final String FTP_PASSWORD_PROP = "sds.bureau.ftp.password";
    private static final String WORKING_DIR_PROP = "sds.batch.working.dir";

    private static final BatchRetrieverDispatcherFactory instance =
            new BatchRetrieverDispatcherFactory();

    protected BatchRetrieverDispatcherFactory() {
    }

    /**
     * Returns the singleton instance of this factory.
     * @return The static instance of this class.
     */
    public static BatchRetrieverDispatcherFactory getInstance() {
        return instance;
    }

    /**
     * Creates the dispatcher of a bureau's batch files.
     * @param bureau the bureau to deliver to
     * @param fileType the kind of file (delivery package files: the delivery area)
     * @throws BatchRetrieverDispatcherFactoryException if the transport or the area
     * is not configured, or the disk directory is not usable
     */
    public BatchDispatcher getBatchDispatcher(BureauDestination bureau, InboundFileType fileType)
            throws BatchRetrieverDispatcherFactoryException {
        String transport = DestinationConfigManager.getInstance().getProperty(bureau,
                DestinationConfigManager.BATCH_DISPATCHER_ADAPTER);
        String directory = System.getProperty(DELIVERY_DIR_PROP);
        Message.trace("BatchRetrieverDispatcherFactory.getBatchDispatcher(): " + transport
                + " dispatcher to " + directory + " for bureau " + bureau.getDestinationId());

        if (FTP.equalsIgnoreCase(transport)) {
            FTPBatchDispatcher dispatcher = new FTPBatchDispatcher(System.getProperty(FTP_SERVER_PROP),
                    System.getProperty(FTP_USER_PROP), System.getProperty(FTP_PASSWORD_PROP));
            dispatcher.setRemotePort(Integer.getInteger(FTP_PORT_PROP, -1));
            dispatcher.setRemoteDirectory(directory);
            return dispatcher;
        }
        if (DISK.equalsIgnoreCase(transport)) {
            try {
                return new DiskBatchDispatcher(new File(getDirectory(DELIVERY_DIR_PROP)));
            } catch (DispatchException e) {
                throw new BatchRetrieverDispatcherFactoryException(e.getMessage());
            }
        }
        throw new BatchRetrieverDispatcherFactoryException("Unknown transport '" + transport + "' specified by "
                + DestinationConfigManager.getInstance().getError(bureau, DestinationConfigManager.BATCH_DISPATCHER_ADAPTER));
    }

    /**
     * Creates the retriever of a batch return.
     * @param fileName the name of the batch return
     * @throws BatchRetrieverDispatcherFactoryException if the transport or the area
     * is not configured, or the disk directory is not usable
     */
    public BatchReturnRetriever getBatchReturnRetriever(String fileName)
            throws BatchRetrieverDispatcherFactoryException {
        String transport = DestinationConfigManager.getInstance().getDefaultProperty(
                DestinationConfigManager.BATCH_DISPATCHER_ADAPTER);

        if (FTP.equalsIgnoreCase(transport)) {
            FTPBatchReturnRetriever retriever = new FTPBatchReturnRetriever(System.getProperty(FTP_SERVER_PROP),
                    System.getProperty(FTP_USER_PROP), System.getProperty(FTP_PASSWORD_PROP), fileName);
            retriever.setRemotePort(Integer.getInteger(FTP_PORT_PROP, -1));
            retriever.setRemoteDirectory(System.getProperty(RETURN_DIR_PROP));
            return new RetrieverDiskAdapter(retriever,
                    new File(System.getProperty(WORKING_DIR_PROP, System.getProperty("java.io.tmpdir"))));
        }
        if (DISK.equalsIgnoreCase(transport)) {
            try {
                DiskBatchReturnRetriever retriever = new DiskBatchReturnRetriever(new File(getDirectory(RETURN_DIR_PROP)));
                retriever.setFilename(fileName);
                return retriever;
            } catch (RetrieveException e) {
                throw new BatchRetrieverDispatcherFactoryException(e.getMessage());
            }
        }
        throw new BatchRetrieverDispatcherFactoryException("Unknown transport '" + transport + "' specified by "
                + DestinationConfigManager.getInstance().getDefaultError(DestinationConfigManager.BATCH_DISPATCHER_ADAPTER));
    }

    private String getDirectory(String property) throws BatchRetrieverDispatcherFactoryException {
        String directory = System.getProperty(property);
        if (directory == null) {
            throw new BatchRetrieverDispatcherFactoryException("Property '" + property + "' has not been set.");
        }
        return directory;
    }
}
