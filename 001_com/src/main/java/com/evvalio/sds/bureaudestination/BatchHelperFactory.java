package com.evvalio.sds.bureaudestination;

import com.evvalio.sds.bureaudestination.exception.BadKeyException;
import com.evvalio.sds.bureaudestination.exception.BatchHelperFactoryException;
import com.evvalio.sds.bureaudestination.exception.DeliveryPackageGroupException;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.deliverypackage.exception.InvalidDeliveryPackageException;
import com.evvalio.sds.destination.Destination;
import com.evvalio.sds.destination.DestinationConfigManager;
import com.evvalio.sds.destination.exception.DeliverPackagesException;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;

/**
 * Class which acts as a Factory for the following BatchDestination helpers:
 * <ul>
 *   <li>{@link BatchBuilder}
 *   <li>{@link BureauDataObject}
 *   <li>{@link BatchReturnInterpreter}
 * </ul>
 * Each class creation method reads a property through the
 * {@link DestinationConfigManager} to determine which class to create.
 * Here are the destination-specific properties used by this factory:
 * <ul>
 * <li>{@link DestinationConfigManager#BATCH_RETURN_INTERPRETER}
 * <li>{@link DestinationConfigManager#BATCH_BUILDER}
 * <li>{@link DestinationConfigManager#BATCH_DATA_OBJECT}
 * </ul>
 * Note that the each property within the configuration contains the
 * name of the
 * configured class to be instantiated. Those classes must implement or extend
 * the following respectively depending on the type of destination:
 * <ul>
 * <li>{@link BatchBuilder}
 * <li>{@link BureauDataObject} (shared by all batch destinations)
 * <li>{@link BatchReturnInterpreter}
 * </ul> 
 * <p>
 * This factory is implemented as a Singleton.  All classes must obtain the
 * reference to this factory using the static getInstance() method.
 *
 */
public class BatchHelperFactory {

    /**
     * System property controlling whether DPs are generated on submit to
     * batch destinations.
     */
    private static String PERFORM_DP_VALIDATE_PROP =
            "batchbureau.generatedp.onsubmit";

    /**
     * System property naming the directory used for building batch files
     * temporarily.
     */
    private static final String WORKING_DIR_PROP = "sds.batch.working.dir";

    /**
     * The value of sds.batch.working.dir, if set.
     */
    private static final String workingDir =
            System.getProperty(WORKING_DIR_PROP);

    /**
     * The static instance of this factory cached for quick access through the
     * static getInstance() method.
     */
    private static BatchHelperFactory instance =
            new BatchHelperFactory();

    /**
     * The 'generateDpOnSubmit' property cached by generateDpOnSubmit().
     */
    private String m_generateDpOnSubmit = null;

    /**
     * The 'directDelivery' property.
     */
    private String m_directDelivery = null;


    protected BatchHelperFactory() {
    }

    /**
     * Returns the singleton instance of this factory.
     * @return The static instance of this class.
     */
    public static BatchHelperFactory getInstance() {
        return instance;
    }
    
    /**
     * Convenience method calls
     * {@link DestinationConfigManager#getProperty(Destination, String)}.
     */
    private String getProperty(Destination dest, String prop) {
        return DestinationConfigManager.getInstance().getProperty(dest, prop);
    }
    
    /**
     * Convenience method calls
     * {@link DestinationConfigManager#getPropertyByType(String, String)}.
     */
    private String getPropertyByType(String type, String prop) {
        return DestinationConfigManager.getInstance().
                                                getPropertyByType(type, prop);
    }
    
    /**
     * Convenience method calls
     * {@link DestinationConfigManager#getError(Destination, String)}
     */
    private String getError(Destination dest, String prop) {
        return DestinationConfigManager.getInstance().getError(dest, prop);
    }
    
    /**
     * Convenience method calls
     * {@link DestinationConfigManager#getErrorByType(String, String)}
     */
    private String getErrorByType(String type, String prop) {
        return DestinationConfigManager.getInstance().
                                                    getErrorByType(type, prop);
    }

    /**
     * Creates and returns a new {@link BatchBuilder} for this 
     * {@link BatchBureau}.  The specific builder to use is determined by the
     * value of the {@link DestinationConfigManager#BATCH_BUILDER} property
     * for <b>this destination</b>. That
     * classname must be found in the classpath and must implement
     * {@link BatchBuilder}.
     * <p>
     * The BatchBuilder constructor should have the following signature:<br>
     * <blockquote><pre>
     * public &lt;classname&gt;(
     *     DeliveryPackage dp,
     *     BatchBureau bureau,
     *     File workingDir,
     *     boolean validateOnly,
     *     BigDecimal batchId);
     * </pre></blockquote>
     * The parameter workingDir is taken from the property
     * sds.batch.working.dir, or is null if that property is not set.
     * <p>
     * The parameter validateOnly will be true if an actual batch file or
     * requests file should <b>NOT</b> be generated and the implemented
     * builder should return a BatchBuilder object appropriately populated
     * from the dp ONLY (i.e. not from the batchFile contents or requests file
     * contents.)
     * @param bureau The batch destination for which this builder should be
     * created.
     * @param pkg The DeliveryPackage for which to create a builder.
     * @param noFileBuild 'true' if only the DeliveryPackage may be used
     * to look up info necessary to build the BatchBuilder, and 'false' if
     * a full-build of the BatchFile or FRR is necessary such that the
     * contents of those DPs can be parsed to retrieve further info.
     * @param batchOID The Batch OID which has already been created and saved, 
     * if any, otherwise null.
     * @throws BatchHelperFactoryException If BatchBuilder is misconfigured or
     * the builder was not able to be properly created.
     * @throws DeliveryPackageGroupException If the DeliveryPackage is invalid
     * or the bureau has no area or scope.
     * @throws com.evvalio.sds.destination.exception.DeliverPackagesException
     * If specifying an invalid batch-id key.
     * @throws ExternalProblemException If there is a problem unrelated
     * to the code.
     */
    public BatchBuilder createBatchBuilder(BatchBureau bureau,
                                           DeliveryPackage pkg,
                                           boolean noFileBuild,
                                           BigDecimal batchOID)
            throws BatchHelperFactoryException,
            DeliveryPackageGroupException,
            DeliverPackagesException,
            ExternalProblemException {
        BatchBuilder builder = null;

        String builderClassName = getProperty(bureau,
                DestinationConfigManager.BATCH_BUILDER);
        String errStr = "Configuration error: "
                + "Class '" + builderClassName + "' "
                + "specified by " + getError(bureau,
                DestinationConfigManager.BATCH_BUILDER);
        if (builderClassName != null
                && !builderClassName.equals("")) {
            Message.trace("BatchHelperFactory.createBatchBuilder():  "
                    + "Creating batch builder '" + builderClassName + "'.");
            // Don't continue unless we have valid
            // inputs, and we can pass to the builder.
            if (bureau.getArea() == null) {
               throw new DeliveryPackageGroupException
                    ("BatchBureau id=" + bureau.getDestinationId()
                         + " is NOT associated with a Area!");
            }
            if (bureau.getArea().getScope() == null) {
                throw new DeliveryPackageGroupException
                     ("BatchBureau id=" + bureau.getDestinationId()
                       + " is NOT associated with a Scope!");
            }
            try {
                File workingDirFile = null;
                if (workingDir != null)
                    workingDirFile = new File(workingDir);

                if (workingDirFile != null && !workingDirFile.isDirectory()) {
                    // This isn't fatal right now
                    Message.error("SDS batch working dir \"" + workingDir
                            + "\" is NOT a directory, "
                            + "or does not exist.");
                } else if (workingDirFile == null) {
                    Message.trace("SDS batch working dir not specified, "
                            + "using OS temp dir. "
                            + "To specify set property sds.batch.working.dir");
                }

                Class builderClass = Class.forName(builderClassName);
                // This is the due-diligence part
                Class[] paramClassArray = {
                    DeliveryPackage.class, BatchBureau.class, File.class, 
                    boolean.class, BigDecimal.class };
                Object[] paramValueArray = { pkg, bureau, workingDirFile,
                    new Boolean(noFileBuild), batchOID };
                // this is the critial part:  passing params to constructor
                // with the right signature
                Constructor constructor = builderClass.getConstructor
                        (paramClassArray);
                builder = (BatchBuilder)(constructor.newInstance
                    (paramValueArray));
                return builder;
            } catch (ClassNotFoundException e) {
                // Should build BAD class and message into BatchHelper exception
                String s = errStr + " does not exist.";
                Message.alarm(s);
                throw new BatchHelperFactoryException(s);
            } catch (ClassCastException e) {
                // could be a BAD class that doesn't implement BatchBuilder
                String s = errStr + " must extend "
                        + "com.evvalio.sds.bureaudestination.BatchBuilder";
                Message.alarm(s);
                throw new BatchHelperFactoryException(s);
            } catch (InvocationTargetException ite) {
                String s = "Error instantiating builder: ";
                Throwable te = ite.getTargetException();
                // need to throw all Exceptions thrown by constructor
                try {
                    throw te;
                } catch (InvalidDeliveryPackageException e) {
                    throw new DeliveryPackageGroupException("Invalid DP: "
                            + e);
                } catch (BadKeyException e) {
                    throw new DeliverPackagesException(e.toString());
                } catch (ExternalProblemException e) {
                    throw e;
                } catch (RuntimeException e) {
                    Message.error("Problem encountered making builder", e);
                    throw e;
                } catch (Throwable e) {
                    // something else
                    Message.alarm(s, te);
                    throw new BatchHelperFactoryException(s + te.toString());
                }
            } catch (Exception e) {
                // any other problem looking up or invoking the constructor
                String s = errStr + " is invalid.";
                throw new BatchHelperFactoryException(s + e);
            }
            // unreachable code
        } else {
            Message.alarm(errStr + " has not been set.");
            throw new BatchHelperFactoryException(errStr + " has "
                    + "not been set.");
        }
    }

    /**
     * Creates and returns a new {@link BatchBuilder} for this {@link
     * DirectBureau}.  The specific builder to use is determined by the 
     * value of the {@link DestinationConfigManager#BATCH_BUILDER} property 
     * for <b>this destination</b>. That
     * classname must be found in the classpath and must implement
     * {@link BatchBuilder}.
     * <p>
     * The BatchBuilder constructor should have the following signature:<br>
     * <blockquote><pre>
     * public &lt;classname&gt;(
     *     DeliveryPackage dp,
     *     DirectBureau bureau,
     *     File workingDir, 
     *     boolean validateOnly,
     *     BigDecimal batchId);
     * </pre></blockquote>
     * The parameter workingDir is taken from the property
     * sds.batch.working.dir, or is null if that property is not set.
     * <p>
     * The parameter validateOnly will be true if an actual batch file or 
     * requests file should <b>NOT</b> be generated and the implemented
     * builder should return a BatchBuilder object appropriately populated
     * from the dp ONLY (i.e. not from the batchFile contents or requests file
     * contents.)
     * @param bureau The batch destination for which this builder should be
     * created.
     * @param pkg The DeliveryPackage for which to create a builder.
     * @param noFileBuild 'true' if only the DeliveryPackage may be used
     * to look up info necessary to build the BatchBuilder, and 'false' if
     * a full-build of the BatchFile or FRR is necessary such that the 
     * contents of those DPs can be parsed to retrieve further info.
     * @param batchOID The Batch OID which has already been created and saved, 
     * if any, otherwise null.
     * @throws BatchHelperFactoryException If BatchBuilder is misconfigured or
     * the builder was not able to be properly created.
     * @throws DeliveryPackageGroupException If the DeliveryPackage is invalid
     * or the bureau has no area or scope.
     * @throws com.evvalio.sds.destination.exception.DeliverPackagesException
     * If specifying an invalid batch-id key.
     * @throws ExternalProblemException If there is a problem unrelated
     * to the code.
     */
    public BatchBuilder createBatchBuilder(DirectBureau bureau, 
                                           DeliveryPackage pkg,
                                           boolean noFileBuild,
                                           BigDecimal batchOID)
            throws BatchHelperFactoryException,
                   DeliveryPackageGroupException,
                   DeliverPackagesException,
                   ExternalProblemException {
        BatchBuilder builder = null;
        String builderClassName = getProperty(bureau, 
                                              DestinationConfigManager.
                                                  BATCH_BUILDER);
        String errStr = "Configuration error: "
                        + "Class '" + builderClassName + "' "
                        + "specified by " + getError(bureau,
                              DestinationConfigManager.BATCH_BUILDER);
        if (builderClassName != null 
                && !builderClassName.equals("")) {
            Message.trace("BatchHelperFactory.createBatchBuilder():  "
                    + "Creating batch builder '" + builderClassName + "'.");
            // Don't continue unless we have valid
            // inputs, and we can pass to the builder.
            if (bureau.getArea() == null) {
               throw new DeliveryPackageGroupException
                    ("DirectBureau id=" + bureau.getDestinationId()
                     + " is NOT associated with a Area!");
            }
            if (bureau.getArea().getScope() == null) {
                throw new DeliveryPackageGroupException
                     ("DirectBureau id=" + bureau.getDestinationId()
                       + " is NOT associated with a Scope!");
            }
            try {
                File workingDirFile = null;
                if (workingDir != null)
                    workingDirFile = new File(workingDir);
                if (workingDirFile != null && !workingDirFile.isDirectory()) {
                    // This isn't fatal right now
                    Message.error("SDS batch working dir \"" + workingDir
                            + "\" is NOT a directory, "
                            + "or does not exist.");
                } else if (workingDirFile == null) {
                    Message.trace("SDS batch working dir not specified, "
                            + "using OS temp dir. "
                            + "To specify set property sds.batch.working.dir");
                }
                Class builderClass = Class.forName(builderClassName);
                // This is the due-diligence part
                Class[] paramClassArray = {
                    DeliveryPackage.class, DirectBureau.class, File.class, 
                    boolean.class, BigDecimal.class };
                Object[] paramValueArray = { pkg, bureau, workingDirFile,
                    new Boolean(noFileBuild), batchOID };
                // this is the critial part:  passing params to constructor
                // with the right signature
                Constructor constructor = builderClass.getConstructor
                        (paramClassArray);
                builder = (BatchBuilder)(constructor.newInstance
                    (paramValueArray));
                return builder;
            } catch (ClassNotFoundException e) {
                // Should build BAD class and message into BatchHelper exception
                String s = errStr + " does not exist.";
                Message.alarm(s);
                throw new BatchHelperFactoryException(s);
            } catch (ClassCastException e) {
                // could be a BAD class that doesn't implement BatchBuilder
                String s = errStr + " must extend " 
                        + "com.evvalio.sds.bureaudestination.BatchBuilder";
                Message.alarm(s);
                throw new BatchHelperFactoryException(s);
            } catch (InvocationTargetException ite) {
                String s = "Error instantiating builder: ";
                Throwable te = ite.getTargetException();
                // need to throw all Exceptions thrown by constructor
                try {
                    throw te;
                } catch (InvalidDeliveryPackageException e) {
                    throw new DeliveryPackageGroupException("Invalid DP: " 
                                                            + e);
                } catch (BadKeyException e) {
                    throw new DeliverPackagesException(e.toString());
                } catch (ExternalProblemException e) {
                    throw e;
                } catch (Throwable e) {
                    // something else
                    Message.alarm(s, te);                    
                    throw new BatchHelperFactoryException(s + te.toString());
                }
            } catch (Exception e) {
                // any other problem looking up or invoking the constructor
                String s = errStr + " is invalid.";
                throw new BatchHelperFactoryException(s + e);
            }
            // unreachable code
        } else {
            Message.alarm(errStr + " has not been set.");
            throw new BatchHelperFactoryException(errStr + " has " 
                                                             + "not been set.");
        }
    }

    /**
     * Creates and returns a new {@link BureauDataObject} using the value of
     * the {@link DestinationConfigManager#BATCH_DATA_OBJECT} property for 
     * <b>this destination</b>. That
     * classname must be found in the classpath and must implement
     * {@link BureauDataObject}.  
     * @param dest the batch destination for which this data object is being
     * created.
     * @throws BatchHelperFactoryException If the data object is misconfigured
     * or it was otherwise unable to be instantiated.
     */
    public BureauDataObject createDataObject(Destination dest)
            throws BatchHelperFactoryException {
        BureauDataObject dataObject = null; 

        String className = getProperty(dest,
                DestinationConfigManager.BATCH_DATA_OBJECT);
        String errStr = "Configuration error: "
                + "Class '" + className + "' "
                + "specified by " + getError(dest,
                DestinationConfigManager.BATCH_DATA_OBJECT);
        if (className != null && !className.equals("")) {
            Message.trace("BatchHelperFactory.createDataObject():  "
                    + "Creating data object '" + className + "'.");
            try {
                Class dataObjectClass = Class.forName(className);
                dataObject = (BureauDataObject)
                                              (dataObjectClass.newInstance());
                return dataObject;
            } catch (ClassNotFoundException e) {
          // Should build BAD class and message into BatchHelper exception
          String s = errStr + " does not exist.";
          Message.alarm(s);
          throw new BatchHelperFactoryException(s);
            } catch (ClassCastException e) {
                // could be a BAD class that doesn't implement BureauDataObject
            String s = errStr + " must implement "
                    + "com.evvalio.sds.bureaudestination.BureauDataObject";
                Message.alarm(s);
                throw new BatchHelperFactoryException(s);
            } catch (Exception e) {
                // any other problem instantiating the class
                String s = errStr + " is invalid.";
                throw new BatchHelperFactoryException(s + e);
            }
            // unreachable code
        } else {
            Message.alarm(errStr + " has not been set.");
            throw new BatchHelperFactoryException(errStr + " has "
                                                             + "not been set.");
        }
    } 

    /**
     * Creates and returns a new {@link BatchReturnInterpreter}. The specific
     * interpreter to use is determined by the value of the
     * {@link DestinationConfigManager#BATCH_RETURN_INTERPRETER} property
     * for <b>this destination (type)</b>.
     * That classname must be found in the classpath and must implement
     * {@link BatchReturnInterpreter}.  The constructor for this class is
     * defined as: <p><blockquote>
     * public &lt;classname&gt;(BatchReturnRetriever retriever,
     * BureauNotifier notifier, String filename);
     * </blockquote>
     * @param destinationType The destination type whose interpreter is
     * configured.
     * @param returnRetriever Object which should be used by the interpreter
     * for retrieving the return archive/directory, depending on the subclass.
     * @param bureauNotifier Object which can be used by the interpreter to
     * notify of problems with return-file processing.
     * @param filename string containing the name returned by the 
     * ReturnRetriever.getLocalReturnArchive() method.
     * @throws BatchHelperFactoryException If the BatchReturnInterpreter has
     * been misconfigured or if it was otherwise unable to be instantiated.
     */
    public BatchReturnInterpreter createInterpreter(String destinationType,
                                         BatchReturnRetriever returnRetriever,
                                                    BureauNotifier bureauNotifier,
                                                    String filename)
            throws BatchHelperFactoryException {

        BatchReturnInterpreter interpreter = null;
        String interpreterClassName = getPropertyByType(destinationType,
                DestinationConfigManager.BATCH_RETURN_INTERPRETER);
        String errStr = "Configuration error: "
                + "Class '" + interpreterClassName + "' "
                + "specified by " + getErrorByType(destinationType,
                DestinationConfigManager.BATCH_RETURN_INTERPRETER);
        
        if (interpreterClassName != null 
                && !interpreterClassName.equals("")) {
            Message.trace("BatchHelperFactory.createInterpreter():  "
                    + "Creating interpreter '" + interpreterClassName + "'.");
            try {
                Class interpreterClass = Class.forName(interpreterClassName);
                Class[] paramClassArray = { BatchReturnRetriever.class, 
                                            BureauNotifier.class,
                                            String.class};
                Constructor interpreterConstructor =
                            interpreterClass.getConstructor(paramClassArray);
                Object[] paramValueArray = new Object[3];
                paramValueArray[0] = returnRetriever;
                paramValueArray[1] = bureauNotifier;
                paramValueArray[2] = filename;
                interpreter = (BatchReturnInterpreter)
                        (interpreterConstructor.newInstance(paramValueArray));
                return interpreter;
            } catch (ClassNotFoundException e) {
                // Should build BAD class and message into BatchHelper exception
                String s = errStr + " does not exist.";
                Message.alarm(s);
                throw new BatchHelperFactoryException(s);
            } catch (ClassCastException e) {
                // could be a BAD class that doesn't implement BatchReturnInterp
                String s = errStr + " must extend "
                        + "com.evvalio.sds.bureaudestination."
                        + "BatchReturnInterpreter";
                Message.alarm(s);
                throw new BatchHelperFactoryException(s);
            } catch (InvocationTargetException e) {
                String s = "Error instantiating return interpreter: ";
                Message.alarm(s + e.getTargetException());
                throw new BatchHelperFactoryException(
                        s + e.getTargetException());
            } catch (Exception e) {
                // any other problem looking up or invoking the constructor
                String s = errStr + " is invalid.";
                throw new BatchHelperFactoryException(s + e);
            }
            // unreachable code
        } else {
            Message.alarm(errStr + " has not been set.");
            throw new BatchHelperFactoryException(errStr + " has "
                                                             + "not been set.");
        }
    }

    /**
     * Returns true if generateDp on submit property is true, false otherwise
     * @return boolean
     */
    public boolean generateDpOnSubmit() {
        if (m_generateDpOnSubmit == null) {
            // not read yet; defaults to 'true' when the property is unset
            m_generateDpOnSubmit =
                    System.getProperty(PERFORM_DP_VALIDATE_PROP,
                                       "true");
        }
        return (m_generateDpOnSubmit.equalsIgnoreCase("true"));
    }
}
