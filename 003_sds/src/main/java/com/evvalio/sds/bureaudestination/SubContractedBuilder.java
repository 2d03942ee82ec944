/*
 * Builds a batch record for one delivery package as a step of a distributed workflow, then stores
 * the record on the package and moves the package to the delivering state. The delivery request
 * and the package must be set before workflowMessage runs, either through the two-argument
 * constructor or through the setters. workflowMessage asks the request for a BatchBuilder and
 * builds the record inside the workflow's current unit of work. Any of five build failures becomes
 * an abort of the package and a failed return. The other workflow callbacks do no work, and the
 * primary key only labels log output.
 */
package com.evvalio.sds.bureaudestination;

import com.evvalio.sds.bureaudestination.exception.DeliveryPackageGroupException;
import com.evvalio.sds.bureaudestination.exception.FatalBatchBuildException;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.DestSpecificDataStoreElement;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.deliverypackage.exception.VisitFailedException;
import com.evvalio.sds.destination.exception.DeliverPackagesException;
import com.evvalio.standardinfrastructure.distributedworkflow.DistributedWorkflow;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowData;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowReturn;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowServices;

import java.io.Serializable;
import java.math.BigDecimal;

import org.apache.log4j.Logger;
import org.eclipse.persistence.sessions.UnitOfWork;

public class SubContractedBuilder implements DistributedWorkflow {

	private static final Logger logger = Logger.getLogger(SubContractedBuilder.class);

	/**
	 * Read only by getLoggingContext to tag log lines; when it is null, the tag uses the literal
	 * text null.
	 */
	private BigDecimal m_primaryKey;


	private DeliveryPackage pkg;
	private BureauDeliveryRequest m_deliveryRequest;


	/**
	 * @return the m_deliveryRequest
	 */
	public BureauDeliveryRequest getM_deliveryRequest() {
		return m_deliveryRequest;
	}

	/**
	 * @param deliveryRequest the m_deliveryRequest to set
	 */
	public void setM_deliveryRequest(final BureauDeliveryRequest deliveryRequest) {
		m_deliveryRequest = deliveryRequest;
	}




	/**
	 * @return the m_primaryKey
	 */
	public BigDecimal getM_primaryKey() {
		return m_primaryKey;
	}

	/**
	 * @param primaryKey the m_primaryKey to set
	 */
	public void setM_primaryKey(final BigDecimal primaryKey) {
		m_primaryKey = primaryKey;
	}

	/**
	 * @return the pkg
	 */
	public DeliveryPackage getPkg() {
		return pkg;
	}

	/**
	 * @param pkg the pkg to set
	 */
	public void setPkg(final DeliveryPackage pkg) {
		this.pkg = pkg;
	}


	/**
	 * This form leaves the request and the package null, so both setters must be called before
	 * workflowMessage.
	 */
	public SubContractedBuilder() {
	}

	public SubContractedBuilder(	final BureauDeliveryRequest deliveryRequest,
								final DeliveryPackage deliveryPackage
							) {
		m_deliveryRequest = deliveryRequest;
		pkg = deliveryPackage;
	}

	@Override
	public WorkflowReturn workflowMessage(final WorkflowData workflowData) {

		// The same unit of work is passed both to the record build and to any abort, so changes
		// from success and from failure go through one unit of work.
		final UnitOfWork uow = WorkflowServices.getUnitOfWork();

		try
		{
			final BatchBuilder builder = m_deliveryRequest.getBuilder(pkg, true,m_deliveryRequest.getOID() );

			// If this throws, the package gets no generated record and is never set to delivering,
			// because the catch blocks below abort it instead.
			final String dpBatchRecord = builder.buildRecord(pkg,uow);

			// Stores the built text under the key GeneratedBatchRecord before the state change
			// below.
			pkg.addDestinationSpecificData(new DestSpecificDataStoreElement("GeneratedBatchRecord", dpBatchRecord));

			pkg.setToDelivering();

		}
		catch (final DeliveryPackageGroupException dpge)
		{
			logger.error("Failed to build DP " + pkg.getPackageId(), dpge);
			pkg.abort(uow,dpge.getMessage());
			return WorkflowReturn.createFailed();
		}
		catch (final DeliverPackagesException dpe)
		{
			logger.error("Failed to build DP " + pkg.getPackageId(), dpe);
			pkg.abort(uow,dpe.getMessage());
			return WorkflowReturn.createFailed();
		}
		catch (final ExternalProblemException epe){
			final String message = "Failed to build DP " + pkg.getPackageId() +
				" Reason is " +  epe.getMessage();
			logger.error(message, epe);
			pkg.abort(uow,epe.getMessage());
			return WorkflowReturn.createFailed();
		} catch (final VisitFailedException vfe){

			logger.error("Failed to build DP " + pkg.getPackageId(), vfe);
			// Only this failure wraps the reason with an SCB prefix and the package id. For
			// example, package 7 with detail X gives SCB:Invalid Package=7, (Details=X).
			final String msg = "SCB:Invalid Package=" + pkg.getPackageId() +", (Details=" + vfe.getMessage() +")";
			pkg.abort(uow,msg);
			return WorkflowReturn.createFailed();

		} catch (final FatalBatchBuildException fbbe) {
			logger.error("Failed to build DP " + pkg.getPackageId(), fbbe);
			pkg.abort(uow,fbbe.getMessage());
			return WorkflowReturn.createFailed();
		}

		// Reached only when the record was stored and the package was set to delivering.
		return WorkflowReturn.createCompleted();
	}

	/**
	 * Returns null, as do workflowJoin, workflowTimedOut, workflowEvent and shouldLockWorkflow.
	 */
	@Override
	public WorkflowReturn workflowFullyJoined(final WorkflowData workflowData) {

		return null;
	}

	@Override
	public WorkflowReturn workflowJoin(final WorkflowData workflowData, final boolean hasMessage,
			final WorkflowData joinData) {

		return null;
	}

	@Override
	public WorkflowReturn workflowTimedOut(final WorkflowData workflowData) {

		return null;
	}

	@Override
	public WorkflowReturn workflowEvent(final WorkflowData workflowData, final int eventType, final Serializable eventData) {

		return null;
	}

	@Override
	public void setWorkflowStubOID(final BigDecimal stubOid) {

	}

	@Override
	public Boolean shouldLockWorkflow() {

		return null;
	}

	@Override
	public String getLoggingContext(final WorkflowData workflowData) {

		// longValue drops the fractional part, so a key of 42.7 gives SubContractedBuilder#42.
		return "SubContractedBuilder#"+(m_primaryKey==null ? "null" :m_primaryKey.longValue());
	}

	@Override
	public String getProfilingContext(final WorkflowData workflowData) {

		return "SubContractedBuilder";
	}

	/**
	 * Returns a fixed text, so every instance reports the same tracking id.
	 */
	public String getTrackingId() {

		return "NoTrackingId";
	}

}
