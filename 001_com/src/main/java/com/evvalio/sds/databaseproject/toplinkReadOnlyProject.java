/*
 * Subclasses the base project and overrides twelve descriptor builders: area, configuration,
 * scope, template, security data and version entities. Each override takes the descriptor the
 * superclass built and passes it through amendReadOnlyDescriptor before returning it. Several
 * builders first set local and remote identity map sizes of 500 or 1000. The key security data
 * builder also makes its importedKey mapping read-only.
 */
package com.evvalio.sds.databaseproject;

import org.eclipse.persistence.descriptors.ClassDescriptor;

/**
 * Override the toplink database project definition, so that all read-only objects (those object that have only
 * one reference to them) have read-only caching set. This will mean that the clients must always freeObjects
 * and that upstreams code must check for changes from the database, since these caches are no longer updated 
 * from the database.
 */
public class toplinkReadOnlyProject extends  toplinkproject
{
   
	/**
	 * Runs once when the class is loaded, so the console output shows that this read-only project
	 * is in use.
	 */
	static
	{
        System.out.println("** toplinkproject with read-only descriptors (SDS)");
	}
	
    public ClassDescriptor buildAreaDescriptor()
    {
        return amendReadOnlyDescriptor(super.buildAreaDescriptor());
    }
    
    public ClassDescriptor buildBlobSecurityDataDescriptor()
    {
    	ClassDescriptor descriptor = super.buildBlobSecurityDataDescriptor();
    	// The sizes are set before the amendment step, which changes only the identity map type
    	// and leaves these sizes alone. Blob data and elements use 1000. Definitions, data sets,
    	// version links, trails and marks use 500. The rest keep the superclass sizes.
    	descriptor.setIdentityMapSize(1000);
    	descriptor.setRemoteIdentityMapSize(1000);
        return amendReadOnlyDescriptor(descriptor);
    }
    
    public ClassDescriptor buildConfigurationDescriptor()
    {
        return amendReadOnlyDescriptor(super.buildConfigurationDescriptor());
    }
    
    public ClassDescriptor buildKeySecurityDataDescriptor()
    {
        ClassDescriptor descriptor = super.buildKeySecurityDataDescriptor();
        // Only the importedKey mapping is made read-only, on top of the descriptor-wide setting
        // applied below. That attribute must have a mapping in the superclass descriptor, or this
        // chained call fails.
        descriptor.getMappingForAttributeName("importedKey").setIsReadOnly(true);
    	return amendReadOnlyDescriptor(descriptor);
    }
    
    public ClassDescriptor buildScopeDescriptor()
    {
    	return amendReadOnlyDescriptor(super.buildScopeDescriptor());
    }

    public ClassDescriptor buildSecurityDataDefinitionDescriptor()
    {
    	ClassDescriptor descriptor = super.buildSecurityDataDefinitionDescriptor();
    	descriptor.setIdentityMapSize(500);    	
    	descriptor.setRemoteIdentityMapSize(500);
        return amendReadOnlyDescriptor(descriptor);
    }
    
    public ClassDescriptor buildSecurityDataElementDescriptor()
    {
    	ClassDescriptor descriptor = super.buildSecurityDataElementDescriptor();
    	descriptor.setIdentityMapSize(1000);    	
        descriptor.setRemoteIdentityMapSize(1000);
        return amendReadOnlyDescriptor(descriptor);
    }
    
    public ClassDescriptor buildSecurityDataSetDescriptor()
    {
    	ClassDescriptor descriptor = super.buildSecurityDataSetDescriptor();
    	descriptor.setIdentityMapSize(500);    	
    	descriptor.setRemoteIdentityMapSize(500);
    	return amendReadOnlyDescriptor(descriptor);
    }
    
    public ClassDescriptor buildSecurityDataSetTemplateDescriptor()
    {
        return amendReadOnlyDescriptor(super.buildSecurityDataSetTemplateDescriptor());
    }
 
    public ClassDescriptor buildVersionLinkDescriptor()
    {
    	ClassDescriptor descriptor = super.buildVersionLinkDescriptor();
    	descriptor.setIdentityMapSize(500);    	
    	descriptor.setRemoteIdentityMapSize(500);
    	return amendReadOnlyDescriptor(descriptor);
    }
 
    public ClassDescriptor buildVersionTrailDescriptor()
    {
    	ClassDescriptor descriptor = super.buildVersionTrailDescriptor();
    	descriptor.setIdentityMapSize(500);    	
    	descriptor.setRemoteIdentityMapSize(500);
    	return amendReadOnlyDescriptor(descriptor);
    }
    public ClassDescriptor buildVersionMarkDescriptor()
    {
    	ClassDescriptor descriptor = super.buildVersionMarkDescriptor();
    	descriptor.setIdentityMapSize(500);    	
    	descriptor.setRemoteIdentityMapSize(500);
    	return amendReadOnlyDescriptor(descriptor);
    }  
    
    /**
     * Every builder in this class calls this last. It makes existence checks look in the cache
     * rather than the database, marks the whole descriptor read-only, and switches both the local
     * and remote caches to hard-cache weak identity maps. It then returns the same descriptor
     * instance it was given.
     */
    private ClassDescriptor amendReadOnlyDescriptor(ClassDescriptor descriptor)
    {
    	descriptor.getQueryManager().checkCacheForDoesExist();
        descriptor.setReadOnly();
    	// A hard-cache weak map keeps its most recently used objects strongly, up to the identity
    	// map size, and the rest only weakly. The sizes set by the callers therefore bound how
    	// many objects stay pinned.
    	descriptor.useHardCacheWeakIdentityMap();
    	descriptor.useRemoteHardCacheWeakIdentityMap();
    	return descriptor;
    }  
}
