/*
 * Builds one batch record for a single delivery package as one step of a distributed workflow. The
 * request and package come from the two-argument constructor or the setters. workflowMessage then
 * asks the request for a builder and builds the record inside the workflow's unit of work. It
 * attaches the record to the package and marks the package as delivering. Any of five checked
 * build failures is logged, the package is aborted in that same unit of work, and a failed result
 * is returned.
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

public class SubContractedBuilder
		implements DistributedWorkflow {

	private static final Logger logger = Logger.getLogger( SubContractedBuilder.class );
	/**
	 * Null until setM_primaryKey is called; in this class it only labels the logging context.
	 */
	private BigDecimal m_primaryKey;
	private DeliveryPackage pkg;
	/**
	 * This and pkg must be set before workflowMessage runs, which dereferences both without a null
	 * check.
	 */
	private BureauDeliveryRequest m_deliveryRequest;


	public BureauDeliveryRequest getM_deliveryRequest() {
		return m_deliveryRequest;
	}

	public void setM_deliveryRequest( BureauDeliveryRequest m_deliveryRequest ) {
		this.m_deliveryRequest = m_deliveryRequest;
	}

	
	public BigDecimal getM_primaryKey() {
		return m_primaryKey;
	}

	public void setM_primaryKey( BigDecimal m_primaryKey ) {
		this.m_primaryKey = m_primaryKey;
	}

	public DeliveryPackage getPkg() {
		return pkg;
	}

	public void setPkg( DeliveryPackage pkg ) {
		this.pkg = pkg;
	}

	/**
	 * Leaves every field null, so the setters must be called before workflowMessage.
	 */
	public SubContractedBuilder() {

	}

	public SubContractedBuilder( BureauDeliveryRequest deliveryRequest, DeliveryPackage pkg ) {

		this.m_deliveryRequest = deliveryRequest;
		this.pkg = pkg;
	}

	public WorkflowReturn workflowMessage( WorkflowData wad ) {

		// One unit of work serves both the record build and every abort call below, so success and
		// failure changes go through the same unit.
		UnitOfWork uow = WorkflowServices.getUnitOfWork();
		try{
			// The request supplies a builder for this package; its own OID is passed back in along
			// with the flag true.
			BatchBuilder builder = m_deliveryRequest.getBuilder( pkg, true, m_deliveryRequest.getOID() );

			String dpBatchRecord = builder.buildRecord( pkg, uow );

			// Stores the built record text on the package as destination-specific data under the
			// key "GeneratedBatchRecord".
			pkg.addDestinationSpecificData( new DestSpecificDataStoreElement( "GeneratedBatchRecord", dpBatchRecord ) );

			// Processing done, set Package status to DELIVERING.
			pkg.setToDelivering();

		} catch( DeliveryPackageGroupException dpge ) {
			// Each handler logs with the package ID, aborts the package with a reason and returns
			// failed instead of rethrowing. On these paths the package is never set to delivering.
			logger.error( "Failed to build DP " + pkg.getPackageId(), dpge );
			pkg.abort( uow, dpge.getMessage() );

			return WorkflowReturn.createFailed();

		} catch (DeliverPackagesException dpe) {
			logger.error( "Failed to build DP " + pkg.getPackageId(), dpe );
			pkg.abort(uow, dpe.getMessage());

			return WorkflowReturn.createFailed();


		} catch( ExternalProblemException epe ) {
			logger.error( "Failed to build DP " + pkg.getPackageId(), epe );
			pkg.abort( uow, epe.getMessage() );

			return WorkflowReturn.createFailed();

		} catch( VisitFailedException vfe ) {
			logger.error( "Failed to build DP " + pkg.getPackageId(), vfe );

			// Only this case rewrites the reason. For package 42 with details "bad field" it gives
			// "SCB:Invalid Package=42, (Details=bad field)".
			String msg = "SCB:Invalid Package=" + pkg.getPackageId() + ", (Details=" + vfe.getMessage() + ")";
			pkg.abort( uow, msg );

			return WorkflowReturn.createFailed();
		} catch( FatalBatchBuildException fbbe ) {
			logger.error( "Failed to build DP " + pkg.getPackageId(), fbbe );
			pkg.abort( uow, fbbe.getMessage() );

			return WorkflowReturn.createFailed();
		}
		// Reached only when the build, the store and the status change all finish without a
		// checked exception.
		return WorkflowReturn.createCompleted();
	}

	@Override
	public WorkflowReturn workflowFullyJoined( WorkflowData wadata ) {
		return null;
	}

	@Override
	public WorkflowReturn workflowJoin( WorkflowData wadata, boolean b, WorkflowData wadata2 ) {
		return null;
	}

	@Override
	public WorkflowReturn workflowTimedOut( WorkflowData wadata ) {
		return null;
	}

	@Override
	public WorkflowReturn workflowEvent( WorkflowData wadata, int eventType, Serializable eventValue ) {
		return null;
	}

	@Override
	public String getLoggingContext( WorkflowData wdata ) {
		// longValue drops any fraction. A key of 1234 yields "SubContractedBuilder#1234", and an
		// unset key yields "SubContractedBuilder#null".
		return "SubContractedBuilder#" + ( ( m_primaryKey == null ) ? "null" : m_primaryKey.longValue() );
	}

	@Override
	public String getProfilingContext( WorkflowData wdata ) {
		// Fixed text, so every instance is profiled under one name.
		return "SubContractedBuilder";
	}

	@Override
	public void setWorkflowStubOID( BigDecimal bigi ) {
	}

	@Override
	public Boolean shouldLockWorkflow() {
		return null;
	}

	@Override
	public String getTrackingId() {
		// Every instance reports the same fixed tracking ID.
		return "NoTrackingId";
	}

}
