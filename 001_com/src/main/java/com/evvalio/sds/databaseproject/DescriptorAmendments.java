/*
 * Static hooks that add named queries to persistence class descriptors. The delivery package
 * descriptor gets eleven queries, each built by DeliveryPackageHelper. The generic bureau delivery
 * request descriptor gets its in-progress query. The card destination hook leaves its descriptor
 * as built.
 */
package com.evvalio.sds.databaseproject;

import com.evvalio.sds.bureaudestination.GenericBureauDeliveryRequest;
import com.evvalio.sds.deliverypackage.DeliveryPackageHelper;

import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.descriptors.DescriptorQueryManager;

public class DescriptorAmendments {

	/**
	 * The body is empty, so the card destination descriptor keeps only the queries and settings it
	 * already has.
	 */
	public static void CardDestinationAmendments(ClassDescriptor descriptor) {
	
	}

	public static void DeliveryPackageAmendments(ClassDescriptor descriptor) {
		// Each query goes into the descriptor's query manager under the name constant paired with
		// it in DeliveryPackageHelper, and later lookups by name find it there. Each create call
		// runs once for each call of this hook, so all eleven queries are built together here. A
		// new named query needs both a name constant and a builder added as one more line in this
		// list.
		DescriptorQueryManager queries = descriptor.getQueryManager();
		queries.addQuery(DeliveryPackageHelper.LocateByIDScopeAndHolderQueryName, DeliveryPackageHelper.createLocateByIDScopeAndHolderQuery());
		queries.addQuery(DeliveryPackageHelper.LocateByIDAndHolderQueryName, DeliveryPackageHelper.createLocateByIDAndHolderQuery());
		queries.addQuery(DeliveryPackageHelper.LocateByIDAndScopeQueryName, DeliveryPackageHelper.createLocateByIDAndScopeQuery());
		queries.addQuery(DeliveryPackageHelper.LocateByIDQueryName, DeliveryPackageHelper.createLocateByIDQuery());
		queries.addQuery(DeliveryPackageHelper.GetPackageByHolderQueryName, DeliveryPackageHelper.createGetPackageByHolderQuery());
		queries.addQuery(DeliveryPackageHelper.LocateNextDeliverablePackageQueryName, DeliveryPackageHelper.createNextDeliverablePackageQuery());
		queries.addQuery(DeliveryPackageHelper.LocateAllForBatchByHolderAndStateQueryName, DeliveryPackageHelper.createLocateAllForBatchByHolderAndStateQuery());
		queries.addQuery(DeliveryPackageHelper.LocateOneForBatchByHolderQueryName, DeliveryPackageHelper.createLocateOneForBatchByHolderQuery());
		queries.addQuery(DeliveryPackageHelper.LocateAllForBatchByHolderQueryName, DeliveryPackageHelper.createLocateAllForBatchByHolderQuery());
		queries.addQuery(DeliveryPackageHelper.LocateAllForBatchToTransitionQueryName, DeliveryPackageHelper.createLocateAllForBatchToTransitionQuery());
		queries.addQuery(DeliveryPackageHelper.LocateAllForBatchToTransitionByStateQueryName, DeliveryPackageHelper.createLocateAllForBatchToTransitionByStateQuery());
	}

	/**
	 * One query is registered under the name held by GenericBureauDeliveryRequest, built by that
	 * class's own factory method.
	 */
	public static void GenericBureauDeliveryRequestAmendments(ClassDescriptor descriptor) {
		descriptor.getQueryManager().addQuery(GenericBureauDeliveryRequest.LocateInProgressQueryName, GenericBureauDeliveryRequest.createLocateInProgressQuery());
	}

}
