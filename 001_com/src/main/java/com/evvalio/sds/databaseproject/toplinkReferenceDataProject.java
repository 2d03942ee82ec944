package com.evvalio.sds.databaseproject;

import com.evvalio.standardinfrastructure.database.AffinaTOPLinkSessionManager;

import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.mappings.DirectToFieldMapping;

/**
 * Override the toplink database project definition, so that all read-only objects (those object that have only
 * one reference to them) have read-only caching set. This will mean that the clients must always freeObjects
 * and that upstreams code must check for changes from the database, since these caches are no longer updated 
 * from the database.
 * 
 * The bureau descriptors map the security data set by its OID instead of by object reference.
 */
public class toplinkReferenceDataProject extends toplinkReadOnlyProject
{
    
	static
	{
        System.out.println("** toplinkproject with reference data descriptors (SDS)");
	}
	
	public toplinkReferenceDataProject()
	{
		AffinaTOPLinkSessionManager.useReferenceSession();
	}	
   
	public ClassDescriptor buildBatchBureauDescriptor() {
		ClassDescriptor bbdd =  super.buildBatchBureauDescriptor();
		bbdd.removeMappingForAttributeName("m_securityData");
		// We need to add our own mapping back to the data item
		DirectToFieldMapping fmap = new DirectToFieldMapping();
		fmap.setAttributeName("m_securityDataOID");
		fmap.setFieldName("BATCH_BUREAU_DESTINATIONS.SECURITY_DATA_SET_OID");
		bbdd.addMapping(fmap);
		return bbdd;
	}

	public ClassDescriptor buildDirectBureauDescriptor() {
		ClassDescriptor dbdd = super.buildDirectBureauDescriptor();
		dbdd.removeMappingForAttributeName("m_securityData");
		
		// We need to add our own mapping back to the data item
		DirectToFieldMapping fmap = new DirectToFieldMapping();
		fmap.setAttributeName("m_securityDataOID");
		fmap.setFieldName("DIRECT_BUREAU_DESTINATIONS.SECURITY_DATA_SET_OID");
		dbdd.addMapping(fmap);
		
		return dbdd;
	}
   
    

  
}
