/*
 * Configures and operates a bureau destination that is built from a DirectBureauBean and can be
 * turned back into one. create checks that the scope and area exist and that no destination with
 * the same scope and id exists, then builds the object through the private constructor, which
 * copies settings and binds the security data set, and registers it with the unit of work.
 * deliverPackages cancels expired packages and then wraps a new GenericBureauDeliveryRequest in a
 * workflow stub. postSubmitHandling hands each submitted package to a remote package sender found
 * through a cached JNDI lookup, and getNamedKey reads key entries from the bound security data
 * set.
 */
package com.evvalio.sds.bureaudestination;

import com.evvalio.sds.bureaudestination.exception.PackageSendException;
import com.evvalio.sds.configbeans.DirectBureauBean;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.DeliveryPackageResult;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.deliverypackage.exception.InvalidDeliveryPackageException;
import com.evvalio.sds.destination.Destination;
import com.evvalio.sds.destination.DestinationListener;
import com.evvalio.sds.destination.DestinationManager;
import com.evvalio.sds.destination.exception.CardNotAvailableException;
import com.evvalio.sds.destination.exception.DeliverPackagesException;
import com.evvalio.sds.destination.exception.DeliveryInProgressException;
import com.evvalio.sds.destination.exception.InvalidDestinationIdException;
import com.evvalio.sds.destination.exception.MultipleDestinationIdException;
import com.evvalio.sds.exception.DBObjectAlreadyExistsException;
import com.evvalio.sds.exception.DuplicateDBObjectException;
import com.evvalio.standardinfrastructure.configbeans.IllegalConstructionException;
import com.evvalio.standardinfrastructure.distributedworkflow.DistributedWorkflow;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowEngineBean;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowServices;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowStub;
import com.evvalio.standardinfrastructure.multiissuer.Area;
import com.evvalio.standardinfrastructure.multiissuer.AreaNotFoundException;
import com.evvalio.standardinfrastructure.multiissuer.Scope;
import com.evvalio.standardinfrastructure.multiissuer.ScopeNotFoundException;
import com.evvalio.standardinfrastructure.security.KeySecurityData;
import com.evvalio.standardinfrastructure.security.MIEncryptedKey;
import com.evvalio.standardinfrastructure.security.SecurityData;
import com.evvalio.standardinfrastructure.security.SecurityDataSet;
import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.standardinfrastructure.versioning.VersionableHelper;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Logger;
import org.eclipse.persistence.sessions.Session;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * {@link DirectBureau} is an implementation of {@link BureauDestination} that is used to deliver packages
 * directly to a bureau.
 */

public class DirectBureau extends BureauDestination {
    private static final Logger log = Logger.getLogger(DirectBureau.class);

    /**
     * the JNDI name of the PackageSender for batch processing.
     */
    private static final String DEFAULT_JNDI_NAME = "ejb/StdBatchPackageSender";

    // instance info
    private int m_maxDPsPerFile = 1;
    /**
     * Copied from the bean in populateFields, written back in constructConfigBean and exposed
     * through getKeysRequiredInDP.
     */
    private boolean m_keysRequiredInDP; // Flag to indicate if keys are required in the delivery package

    /**
     * OID of the security data set; when it is set and no set is cached, getSecurityData loads the
     * set by this OID. setSecurityData clears it once the set itself is held.
     */
    private BigDecimal m_securityDataOID = null;
    /**
     * Cached security data set, assigned directly by setSecurityData during construction and
     * emergency edits.
     */
    private SecurityDataSet m_securityData = null;

    /**
     * Builds and registers a new bureau from its config bean. The scope and area are resolved
     * first, so a missing scope or area stops creation with its own exception. A destination
     * lookup that returns an object means the id is taken; InvalidDestinationIdException from that
     * lookup is the normal path meaning the id is free, while MultipleDestinationIdException also
     * raises an alarm. The object returned is the one registerNewObject gives back, which is the
     * copy the unit of work tracks.
     */
    public static Destination create(final UnitOfWork uow, final DirectBureauBean bean)
        throws ScopeNotFoundException, AreaNotFoundException, IllegalConstructionException {
        if (log.isTraceEnabled()) {
            log.trace("DirectBureau.create(): Area = " + bean.getHeader().getAreaName() + ", Destination Id = "
                + bean.getId());
        }
        // Declared outside the try so the area found there can be passed to the constructor after
        // the checks.
        Area area = null;
        try {
            final Scope scope = Scope.locate(uow, bean.getScopeName());
            area = Area.locate(uow, scope, bean.getHeader().getAreaName());
            final Destination dest = DestinationManager.locateDestination(uow, bean.getScopeName(), bean.getId());

            if (dest != null) {
                final String errMsg =
                    "Destination with specified Id Already Exists : " + bean.getId() + ", in Area : "
                        + bean.getHeader().getAreaName();
                log.warn(errMsg);
                throw new IllegalConstructionException(errMsg);
            }
        } catch (final MultipleDestinationIdException x) {
            final String errMsg = "Duplicate Destination Found with destinationId = " + bean.getId();
            log.warn(errMsg, x);
            Message.alarm(errMsg);
            throw new IllegalConstructionException(errMsg);
        } catch (final InvalidDestinationIdException idie) {
            log.trace("The requested destination does not already exist.");
        }

        Destination dest = new DirectBureau(uow, area, bean);
        dest = (BureauDestination)uow.registerNewObject(dest);
        return dest;
    }

    /**
     * Copies the settings from the bean onto this instance and binds the security data set. It
     * serves both construction and emergencyEdit, so it overwrites every field it sets. The scope
     * check compares scope names only; a bean without a security data set, or with one from
     * another scope, throws after the type, file limit, key flag and delivery mode have already
     * been assigned.
     */
    private void populateFields(final UnitOfWork uow, final DirectBureauBean bean) throws IllegalConstructionException {
        m_destinationType = bean.getDestinationType();

        m_maxDPsPerFile = bean.getMaxDeliveryPackagesPerFile();
        m_keysRequiredInDP = bean.getKeysRequiredInDP();
        m_messageDeliveryMode = bean.getMessageDeliveryMode();

        // the security data set must be present and in the same scope as the bureau
        if (bean.getSecurityDataSet() != null && bean.getScopeName().equals(bean.getSecurityDataSet().getScopeName())) {
            // The set is looked up in the scope of the bureau's area, using the id from the bean's
            // security data set reference.
            setSecurityData(m_area.getScope(), bean.getSecurityDataSet().getId(), uow);
        } else {
            final String errMsg = "Bureau:" + m_destinationId + " Security Data Set:" + bean.getSecurityDataSet()
                + " is not in the same scope as Bureau scope:" + bean.getScopeName();
            log.warn(errMsg);
            throw new IllegalConstructionException(errMsg);
        }
    }

    /**
     * Required for UOW.
     */
    public DirectBureau() {}

    /**
     * Passes id, area and type to the superclass before populateFields runs, because
     * populateFields reads the area's scope.
     */
    private DirectBureau(final UnitOfWork uow, final Area area, final DirectBureauBean bean)
        throws IllegalConstructionException {
        super(bean.getId(), area, bean.getDestinationType());
        populateFields(uow, bean);
    }

    /**
     * Applies a bean's settings to an existing bureau in place, with the same scope validation as
     * construction; the destination id and area are left unchanged.
     */
    public void emergencyEdit(final UnitOfWork uow, final DirectBureauBean bean) throws IllegalConstructionException {
        populateFields(uow, bean);
    }

    public void modifyInfoFields(final DirectBureauBean bean) throws IllegalConstructionException {
    // no info fields to update in replacement
    }

    public void discontinueExisting(final DirectBureauBean bean) throws IllegalConstructionException {
    // nothing to discontinue
    }

    @Override
    public void deliveryComplete(final UnitOfWork uow, final DeliveryPackage pkg, final DeliveryPackageResult result,
        final boolean bureauindicator) {
    // do nothing - just required to implement the abstract method
    }

    /**
     * Rebuilds a config bean from the current state, mirroring populateFields; the security data
     * set is written as a version bean of the set returned by getSecurityData, which may load it
     * by OID first.
     */
    public DirectBureauBean constructConfigBean(final UnitOfWork uow) throws IllegalConstructionException {
        // construct the config bean, return the new bean instance
        final DirectBureauBean bean = new DirectBureauBean();
        bean.getHeader().setScopeName(m_area.getScope().getName());
        bean.getHeader().setAreaName(m_area.getName());
        bean.getHeader().setId(m_destinationId);
        bean.setDestinationType(m_destinationType);
        bean.setMaxDeliveryPackagesPerFile(m_maxDPsPerFile);
        bean.setKeysRequiredInDP(m_keysRequiredInDP);
        bean.setMessageDeliveryMode(m_messageDeliveryMode);
        bean.setSecurityDataSet(VersionableHelper.createVersionBean(getSecurityData()));
        return bean;
    }

    /**
     * Performs no checks, so every package passes submit validation for this bureau.
     */
    @Override
    protected void isValidForSubmit(final DeliveryPackage pkg, final BigDecimal batchOID, final UnitOfWork uow)
        throws InvalidDeliveryPackageException, ExternalProblemException {
    // define as required
    }

    @Override
    public boolean isDirectDelivery() {
        return true;
    }

    /**
     * Implement abstract function which will initiate the process of delivering packages to the destination.
     */
    @Override
    public WorkflowStub deliverPackages(final DestinationListener observer /* unused */, final short client,
        final UnitOfWork uow, final int priority) throws CardNotAvailableException, DeliveryInProgressException,
        DeliverPackagesException {
        WorkflowStub bureauDeliveryRequestStub;

        log.trace("DirectBureau.deliverPackages(): Deliver all Staged Packages...");
        // Do any clean-up work required first
        cancelExpiredPackages(uow);

        try {
            log.trace("Creating new deliver request (GenericBureauDeliveryRequest)...");
            // Builds the request workflow for this bureau in the caller's unit of work, then wraps
            // it in a stub at the requested priority, which is returned to the caller.
            final DistributedWorkflow bureauDeliveryRequest =
                GenericBureauDeliveryRequest.create(this, client, uow, null);
            bureauDeliveryRequestStub =
                WorkflowEngineBean.createWorkflowStub(bureauDeliveryRequest, priority, null);
            return bureauDeliveryRequestStub;
        } catch (final InvalidDestinationIdException e) {
            final String errMsg = "Failed to create delivery request workflow (invalid destination id): " + e.toString();
            log.warn(errMsg, e);
            throw new DeliverPackagesException(errMsg);
        } catch (final DuplicateDBObjectException e) {
            final String errMsg = "Failed to create delivery request workflow (duplicate db object): " + e.toString();
            log.warn(errMsg, e);
            throw new DeliverPackagesException(errMsg);
        } catch (final DBObjectAlreadyExistsException e) {
            final String errMsg = "Failed to create delivery request workflow (duplicate db object): " + e.toString();
            log.warn(errMsg, e);
            throw new DeliverPackagesException(errMsg);
        }
    }

    /**
     * Aborts a package in a separate unit of work acquired from the caller's parent session, so
     * the abort is committed on its own rather than with the caller's unit of work. The finally
     * block commits that unit of work whether or not the abort succeeded.
     */
    public void cancelPackage(final UnitOfWork uow, final DeliveryPackage readOnlyPkg, final String error)
        throws DeliverPackagesException {
        try {
            final Session session = uow.getParent();
            final UnitOfWork localUow = session.acquireUnitOfWork();
            // Will have to remove readOnlyPackage and get a new copy from the localUOW
            try {
                DeliveryPackage pkg = (DeliveryPackage)localUow.registerExistingObject(readOnlyPkg);

                // indicate we wish to acquire lock if null is returned then the object is locked
                pkg = (DeliveryPackage)localUow.refreshAndLockObject(pkg, (short)2);
                // The exception thrown here still passes through the finally commit and is then
                // rewrapped by the outer catch together with the package id.
                if (pkg == null) {
                    log.error("Unable to acquire Lock on Delivery Package");
                    throw new DeliverPackagesException("Unable to acquire Lock on Delivery Package");
                }
                // The abort is applied to the locked copy registered in localUow, not to
                // readOnlyPkg.
                pkg.abort(localUow, error);
            } finally {
                // Commit changes
                localUow.commit();
            }
        } catch (final Throwable e) {
            // Every failure, including the lock failure above and any commit failure, is logged
            // and surfaces as DeliverPackagesException naming the package id.
            final String msg = "Unexpected Exception trying to delete bad package: " + readOnlyPkg.getPackageId() + " "
                + e.toString();
            log.error(msg, e);
            throw new DeliverPackagesException(msg);
        }
    }

    /**
     * Maximum number of delivery packages per output file; 1 unless a bean has set another value.
     */
    public int getMaxDPsPerFile() {
        return m_maxDPsPerFile;
    }

    public boolean getKeysRequiredInDP() {
        return m_keysRequiredInDP;
    }

    @Override
    public String toString() {
        final StringBuffer buf = new StringBuffer();
        buf.append("DirectBureau: (").append(super.toString()).append(")");
        // The destination id is printed as scope name and id joined by a pipe, so scope S with id
        // B1 gives S|B1; this requires the area to be set.
        buf
            .append("\nDestinationId=")
            .append(m_area.getScope().getName())
            .append("|")
            .append(m_destinationId);
        buf
            .append("\nMax DPs per File = ")
            .append(m_maxDPsPerFile)
            .append("\n");
        return buf.toString();
    }

    /**
     * Resolves the set by scope and id, then clears the OID so that getSecurityData will not
     * reload the set by OID.
     */
    private void setSecurityData(final Scope dataScope, final String dataId, final UnitOfWork uow) {
        m_securityData = SecurityDataSet.locate(uow, dataScope, dataId);
        m_securityDataOID = null;
    }

    /**
     * Returns the cached set, loading it by OID through the workflow services unit of work only
     * when no set is cached and an OID is present; with neither, it returns null.
     */
    private SecurityDataSet getSecurityData() {
        if (m_securityData == null && m_securityDataOID != null) {
            m_securityData = SecurityDataSet.locate(WorkflowServices.getUnitOfWork(), m_securityDataOID);
        }
        return m_securityData;
    }

    /**
     * Shared by all instances and filled by getPackageSenderHome; postSubmitHandling resets it to
     * null after any failure so that the next call repeats the JNDI lookup.
     */
    private static PackageSenderHome packageSenderHome = null;

    /**
     * Synchronized on the class, so concurrent first calls perform a single lookup; the home is
     * looked up under the java:comp/env prefix and narrowed to PackageSenderHome for remote use.
     */
    private static synchronized PackageSenderHome getPackageSenderHome() throws NamingException, RemoteException,
        CreateException {
        if (packageSenderHome == null) {
            final InitialContext ctx = new InitialContext();
            final Object obj = ctx.lookup("java:comp/env/" + DEFAULT_JNDI_NAME);
            packageSenderHome = (PackageSenderHome)PortableRemoteObject.narrow(obj, PackageSenderHome.class);
        }
        return packageSenderHome;
    }

    /**
     * Sends a submitted package to the remote package sender at the given priority, creating a
     * sender bean from the cached home on each call. Every failure, checked or not, drops the
     * cached home and surfaces as InvalidDeliveryPackageException with the cause's message; the
     * cause itself only goes to the log.
     */
    @Override
    protected synchronized void postSubmitHandling(final DeliveryPackage dp, final int priority)
        throws InvalidDeliveryPackageException, ExternalProblemException {

        try {
            final PackageSenderBusiness packageSender = getPackageSenderHome().create();

            packageSender.send(this, dp, priority);
        } catch (final PackageSendException e) {
            log.warn("Exception", e);
            packageSenderHome = null;
            throw new InvalidDeliveryPackageException(e.getMessage());
        } catch (final NamingException e) {
            log.warn("Exception", e);
            packageSenderHome = null;
            throw new InvalidDeliveryPackageException(e.getMessage());
        } catch (final Throwable t) {
            log.warn("Exception", t);
            packageSenderHome = null;
            throw new InvalidDeliveryPackageException(t.getMessage());
        }
    }

    /**
     * Looks up a named entry in the bureau's security data set and returns its key. The result is
     * null when the name is absent, and also when the entry is not a KeySecurityData, which
     * additionally logs a warning and raises an alarm. It relies on getSecurityData returning a
     * set, as populateFields ensures.
     */
    public MIEncryptedKey getNamedKey(final String name) {
        MIEncryptedKey key = null;

        final SecurityData sData = getSecurityData().getSecurityData(name);

        if (sData != null) {
            if (!(sData instanceof KeySecurityData)) {
                final String errMsg = "Bureau Security Data Item " + name + " must be of type KEY!";
                log.warn(errMsg);
                Message.alarm(errMsg);
            } else {
                key = ((KeySecurityData)sData).getKey();
            }
        }
        return key;
    }

}
