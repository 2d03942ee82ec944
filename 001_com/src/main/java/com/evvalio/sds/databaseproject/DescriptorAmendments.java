package com.evvalio.sds.databaseproject;

import org.eclipse.persistence.descriptors.ClassDescriptor;

public class DescriptorAmendments {

	public static void CardDestinationAmendments(ClassDescriptor descriptor) {
	
	}

	public static void DeliveryPackageAmendments(ClassDescriptor descriptor) {
	
	}

}
