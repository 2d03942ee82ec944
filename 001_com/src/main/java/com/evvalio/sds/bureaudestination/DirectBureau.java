/*
 * Sets up and drives a bureau destination that hands delivery packages to a batch package sender
 * itself. The static create method checks the scope, the area and that the destination id is not
 * yet used, then builds the object through the private constructor and populateFields, which copy
 * settings from the config bean and attach a security data set of the same scope. After a package
 * is submitted, postSubmitHandling looks up the sender bean through JNDI and passes the package
 * on; deliverPackages instead cancels expired packages and wraps a new
 * GenericBureauDeliveryRequest in a workflow stub. The security data set is held directly or
 * reloaded by its OID on first use, and getNamedKey reads key items from it.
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

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Logger;
import org.eclipse.persistence.sessions.Session;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Reports itself as a direct delivery destination, and adds no submit checks and no completion
 * work of its own.
 */
public class DirectBureau extends BureauDestination {
    private static final Logger log = Logger.getLogger(DirectBureau.class);

    private static final String DEFAULT_JNDI_NAME = "ejb/StdBatchPackageSender";

    /**
     * Starts at 1 until populateFields overwrites it from the bean; getMaxDPsPerFile and
     * constructConfigBean both read it.
     */
    private int m_maxDPsPerFile = 1;
    private boolean m_keysRequiredInDP;

    /**
     * When this is set and m_securityData is null, getSecurityData loads the set by this OID;
     * setSecurityData clears it so the set it has just located is the one used.
     */
    private BigDecimal m_securityDataOID = null;
    private SecurityDataSet m_securityData = null;

    /**
     * Returns the value from registerNewObject, so the caller works with what the unit of work
     * registered. ScopeNotFoundException and AreaNotFoundException from the lookups reach the
     * caller unchanged, and the bean is rejected when a destination with its id already exists in
     * its scope.
     */
    public static Destination create(UnitOfWork uow, DirectBureauBean bean) throws ScopeNotFoundException,
            AreaNotFoundException, IllegalConstructionException {

        if (log.isTraceEnabled()) {
            log.trace("DirectBureau.create(): Area = " + bean.getHeader().getAreaName() + ", Destination Id = "
                    + bean.getId());
        }

        // CRITICAL ALARM CHECK: locate area and verify that the destination does not already exist...
        Area area = null;
        try {
            Scope scope = Scope.locate(uow, bean.getScopeName());
            area = Area.locate(uow, scope, bean.getHeader().getAreaName());
            // disallow duplicate destination ids; InvalidDestinationIdException is thrown if not found
            Destination dest = DestinationManager.locateDestination(uow, bean.getScopeName(), bean.getId());
            // The lookup is by scope name and id, so a matching id in any area of the scope blocks
            // creation.
            if (dest != null) {
                String errMsg = "Destination with specified Id Already Exists : " + bean.getId() + ", in Area : "
                        + bean.getHeader().getAreaName();
                log.warn(errMsg);
                throw new IllegalConstructionException(errMsg);
            }
        } catch (MultipleDestinationIdException x) {
            // exception at this level should never happen, but if it does it is very serious
            // raise alarm and fail the construction
            String errMsg = "Duplicate Destination Found with destinationId = " + bean.getId();
            log.warn(errMsg, x);
            Message.alarm(errMsg);
            throw new IllegalConstructionException(errMsg);
        } catch (InvalidDestinationIdException idie) {
            // exception: The requested destination does not already exist => Ok
            log.trace("The requested destination does not already exist.");
        }

        // create new "DirectBureau"
        Destination dest = new DirectBureau(uow, area, bean);

        // register new object with UnitOfWork instance
        dest = (BureauDestination) uow.registerNewObject(dest);

        return dest;
    }

    /**
     * Shared by the constructor and emergencyEdit, so an edit rewrites the same fields as
     * creation. The bean must carry a security data set whose scope name equals the bean's scope
     * name; for example a bean in scope A with a set in scope B fails. Fields assigned before that
     * check stay changed when it fails. The set itself is located in m_area's scope by its id.
     */
    private void populateFields(UnitOfWork uow, DirectBureauBean bean) throws IllegalConstructionException {
        m_destinationType = bean.getDestinationType();
        m_maxDPsPerFile = bean.getMaxDeliveryPackagesPerFile();
        m_keysRequiredInDP = bean.getKeysRequiredInDP();
        m_messageDeliveryMode = bean.getMessageDeliveryMode();
        // Now locate and add security data set. Verify that the scope of the security data set matches the bureau scope
        if (bean.getSecurityDataSet() != null && bean.getScopeName().equals(bean.getSecurityDataSet().getScopeName())) {
            setSecurityData(m_area.getScope(), bean.getSecurityDataSet().getId(), uow);
        } else {
            String errMsg = "Bureau:" + m_destinationId + " Security Data Set:" + bean.getSecurityDataSet()
                    + " is not in the same scope as Bureau scope:" + bean.getScopeName();
            log.warn(errMsg);
            throw new IllegalConstructionException(errMsg);
        }
    }

    // empty, no-arguments constructor
    public DirectBureau() {

    }

    /**
     * Only reached through create, after the area has been located and the id checked for
     * duplicates.
     */
    private DirectBureau(UnitOfWork uow, Area area, DirectBureauBean bean) throws IllegalConstructionException {

        // call super-class constructor
        super(bean.getId(), area, bean.getDestinationType());

        // set remaining fields
        populateFields(uow, bean);

    }

    /**
     * Reapplies all bean settings to an existing bureau; the id and area given at creation are
     * left as they are.
     */
    public void emergencyEdit(UnitOfWork uow, DirectBureauBean bean) throws IllegalConstructionException {

        // set remaining fields
        populateFields(uow, bean);

    }

    public void modifyInfoFields(DirectBureauBean bean) throws IllegalConstructionException {
        // no modifiable info fields to change
    }

    public void discontinueExisting(DirectBureauBean bean) throws IllegalConstructionException {
        // no corresponding new version required
    }

    /**
     * The security data set bean is built from getSecurityData, so a set known only by its OID is
     * loaded before its version information is copied.
     */
    public DirectBureauBean constructConfigBean(UnitOfWork uow) throws IllegalConstructionException {
        DirectBureauBean bean = new DirectBureauBean();

        bean.getHeader().setScopeName(m_area.getScope().getName());
        bean.getHeader().setAreaName(m_area.getName());
        bean.getHeader().setId(m_destinationId);
        bean.setDestinationType(m_destinationType);
        bean.setMaxDeliveryPackagesPerFile(m_maxDPsPerFile);
        bean.setKeysRequiredInDP(m_keysRequiredInDP);
        bean.setMessageDeliveryMode(m_messageDeliveryMode);
        // Set the security data version bean with the version information (Security Data has its own version info)
        bean.setSecurityDataSet(VersionableHelper.createVersionBean(this.getSecurityData()));

        return bean;
    }

    @Override
    protected void isValidForSubmit(DeliveryPackage pkg, java.math.BigDecimal batchOID, UnitOfWork uow)
            throws InvalidDeliveryPackageException, ExternalProblemException {
        // no additional checks are done for Direct Bureaus
    }

    /**
     * The priority is used only for the workflow stub. Each of the three persistence exceptions
     * from building the request is logged and turned into a DeliverPackagesException that carries
     * the cause's text.
     */
    @Override
    public WorkflowStub deliverPackages(DestinationListener observer, short client, UnitOfWork uow, int priority)
            throws CardNotAvailableException, DeliveryInProgressException, DeliverPackagesException {
        log.trace("DirectBureau.deliverPackages(): Deliver all Staged Packages...");

        // clean up expired packages before creating the delivery request
        cancelExpiredPackages(uow);

        // create a new 'delivery request workflow' object
        try {
            log.trace("Creating new deliver request (GenericBureauDeliveryRequest)...");
            DistributedWorkflow bureauDeliveryRequest = GenericBureauDeliveryRequest
                    .create(this, client, uow, null);
            WorkflowStub bureauDeliveryRequestStub = WorkflowEngineBean.createWorkflowStub(bureauDeliveryRequest,
                    priority, null);

            // return the stub
            return bureauDeliveryRequestStub;
        } catch (com.evvalio.sds.destination.exception.InvalidDestinationIdException e) {
            String errMsg = "Failed to create delivery request workflow (invalid destination id): " + e.toString();
            log.warn(errMsg, e);
            throw new DeliverPackagesException(errMsg);
        } catch (com.evvalio.sds.exception.DuplicateDBObjectException e) {
            String errMsg = "Failed to create delivery request workflow (duplicate db object): " + e.toString();
            log.warn(errMsg, e);
            throw new DeliverPackagesException(errMsg);
        } catch (com.evvalio.sds.exception.DBObjectAlreadyExistsException e) {
            String errMsg = "Failed to create delivery request workflow (duplicate db object): " + e.toString();
            log.warn(errMsg, e);
            throw new DeliverPackagesException(errMsg);
        }
    }

    /**
     * Aborts the package in a separate unit of work acquired from the parent session of uow, so
     * the abort is committed on its own and not with the caller's changes. Any failure, including
     * a failed lock, is logged and thrown again as a DeliverPackagesException naming the package
     * id.
     */
    public void cancelPackage(UnitOfWork uow, DeliveryPackage readOnlyPkg, String error)
            throws DeliverPackagesException {
        try {
            // Acquire a separate Unit of Work
            Session session = uow.getParent();
            UnitOfWork localUow = session.acquireUnitOfWork();
            try {
                // Register the particular Package as an existing Object
                DeliveryPackage pkg = (DeliveryPackage) localUow.registerExistingObject(readOnlyPkg);
                // Refresh it with DB while also acquiring a Lock for it
                pkg = (DeliveryPackage) localUow.refreshAndLockObject(pkg, (short) 2);
                if (pkg == null) {
                    log.error("Unable to acquire Lock on Delivery Package");
                    throw new DeliverPackagesException("Unable to acquire Lock on Delivery Package");
                }
                pkg.abort(localUow, error);
            } finally {
                // Runs even when locking or abort fails, so the local unit of work is always
                // committed before control leaves.
                localUow.commit();
            }
        } catch (Throwable e) {
            String msg = "Unexpected Exception trying to delete bad package: " + readOnlyPkg.getPackageId() + " "
                    + e.toString();
            log.error(msg, e);
            throw new DeliverPackagesException(msg);
        }
    }

    public int getMaxDPsPerFile() {
        return m_maxDPsPerFile;
    }

    public boolean getKeysRequiredInDP() {
        return m_keysRequiredInDP;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("DirectBureau: (").append(super.toString()).append(")");
        // The destination id is shown as scope name and id joined by a bar, matching how create
        // checks ids within a scope.
        buf.append("\nDestinationId=").append(m_area.getScope().getName()).append("|").append(m_destinationId);
        buf.append("\nMax DPs per File = ").append(m_maxDPsPerFile).append("\n");

        return buf.toString();
    }

    // Security Data get/set methods
    private void setSecurityData(Scope dataScope, String dataId, UnitOfWork uow) {
        m_securityData = SecurityDataSet.locate(uow, dataScope, dataId);
        m_securityDataOID = null; // reset
    }

    /**
     * Loads lazily through the unit of work from WorkflowServices when only the OID is known;
     * returns null when neither the set nor the OID is present.
     */
    private SecurityDataSet getSecurityData() {
        if (m_securityData == null && m_securityDataOID != null) {
            m_securityData = SecurityDataSet.locate(WorkflowServices.getUnitOfWork(), m_securityDataOID);
        }
        return m_securityData;
    }

    /**
     * Each call builds a new InitialContext and a new sender created for this bureau, then sends
     * the package with the given priority. Lookup, narrowing, creation and sending failures of any
     * kind are logged and reported as InvalidDeliveryPackageException with the cause's message.
     */
    @Override
    protected void postSubmitHandling(DeliveryPackage dp, int priority) throws InvalidDeliveryPackageException,
            ExternalProblemException {
        try {
            // look up the package sender bean and hand the package over for delivery
            InitialContext ctx = new InitialContext();
            Object obj = ctx.lookup("java:comp/env/ejb/StdBatchPackageSender");
            PackageSenderHome home = (PackageSenderHome) PortableRemoteObject.narrow(obj, PackageSenderHome.class);
            // create the object
            PackageSenderBusiness packageSender = home.create(this);
            log.trace("DirectBureau.postSubmitHandling(): Sending the packages for delivery");
            packageSender.send(dp, priority);
        } catch (PackageSendException e) {
            log.warn("Exception", e);
            throw new InvalidDeliveryPackageException(e.getMessage());
        } catch (NamingException e) {
            log.warn("Exception", e);
            throw new InvalidDeliveryPackageException(e.getMessage());
        } catch (Throwable t) {
            log.warn("Exception", t);
            throw new InvalidDeliveryPackageException(t.getMessage());
        }
    }

    /**
     * Needs a security data set to be present. Returns null when the set has no item of that name,
     * and also when the item is not a KeySecurityData, in which case it also logs a warning and
     * raises an alarm.
     */
    public MIEncryptedKey getNamedKey(String name) {
        MIEncryptedKey key = null;
        SecurityData sData = this.getSecurityData().getSecurityData(name);
        if (sData != null) {
            if (!(sData instanceof KeySecurityData)) {
                String errMsg = "Bureau Security Data Item " + name + " must be of type KEY!";
                log.warn(errMsg);
                Message.alarm(errMsg);
            } else {
                key = ((KeySecurityData) sData).getKey();
            }
        }

        return key;
    }

    // implementation of template pattern method; nothing to do for direct bureaus
    @Override
    public void deliveryComplete(UnitOfWork uow, DeliveryPackage pkg, DeliveryPackageResult result,
            boolean bureauindicator) {
    }

    /**
     * Always true for this destination type, which sets it apart from bureaus that do not deliver
     * directly.
     */
    @Override
    public boolean isDirectDelivery() {
        return true;
    }
}
