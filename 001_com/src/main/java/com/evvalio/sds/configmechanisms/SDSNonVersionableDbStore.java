package com.evvalio.sds.configmechanisms;

import com.evvalio.sds.bureaudestination.BatchBureau;
import com.evvalio.sds.bureaudestination.DirectBureau;
import com.evvalio.sds.carddestination.OnLineCardDestination;
import com.evvalio.sds.configbeans.BatchBureauBean;
import com.evvalio.sds.configbeans.DirectBureauBean;
import com.evvalio.sds.configbeans.OnLineCardDestinationBean;
import com.evvalio.sds.destination.DestinationManager;
import com.evvalio.sds.destination.exception.InvalidDestinationIdException;
import com.evvalio.sds.destination.exception.MultipleDestinationIdException;
import com.evvalio.standardinfrastructure.configbeans.ConfigBean;
import com.evvalio.standardinfrastructure.configbeans.ConfigurationBean;
import com.evvalio.standardinfrastructure.configbeans.DuplicateVersionException;
import com.evvalio.standardinfrastructure.configbeans.IllegalConstructionException;
import com.evvalio.standardinfrastructure.configbeans.SecurityDataSetBean;
import com.evvalio.standardinfrastructure.configbeans.VersionBean;
import com.evvalio.standardinfrastructure.configbeans.VersionBeanHelper;
import com.evvalio.standardinfrastructure.configbeans.VersionHeaderBean;
import com.evvalio.standardinfrastructure.configmechanisms.ConfigBeanHelper;
import com.evvalio.standardinfrastructure.configmechanisms.ConfigTypeRegistryDbStore;
import com.evvalio.standardinfrastructure.configmechanisms.DbStore;
import com.evvalio.standardinfrastructure.multiissuer.AreaNotFoundException;
import com.evvalio.standardinfrastructure.multiissuer.ScopeNotFoundException;
import com.evvalio.standardinfrastructure.security.SecurityDataSet;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * DbStore for bureau and on-line card destinations. Beans are built from the destinations that
 * DestinationManager finds through the current unit of work, and changes are applied directly to
 * those destinations.
 */
public class SDSNonVersionableDbStore implements DbStore {

	
	/**
	 * Null until setUnitOfWork is called. Every lookup and change in this class goes through it,
	 * and commitWork skips a null one.
	 */
	protected UnitOfWork uow ;
    
    
    private static Logger log = Logger.getLogger(SDSNonVersionableDbStore.class);

    /**
     * Apply methods
     * This method applies each of the given destination beans in turn
     * Based on the command (create, emergency edit, modify info fields, discontinue) the action is taken
     * by the corresponding methods in DirectBureau, BatchBureau and OnLineCardDestination objects
    * @param versionsUpdateBeans
     */
    public void apply(ConfigBean[] versionsUpdateBeans)
	throws IllegalConstructionException, DuplicateVersionException
	{
	// Beans are applied in array order, and the loop stops at the first exception. Changes made
	// for earlier beans are not undone here. An empty array does nothing.
	for (int i=0 ; i<versionsUpdateBeans.length ; i++)
	    {
	    log.info ("  applying - " +  VersionBeanHelper.createVersionBean(versionsUpdateBeans[i]).toString());
	    apply(versionsUpdateBeans[i]);
	    log.info (" - applied" +  VersionBeanHelper.createVersionBean(versionsUpdateBeans[i]).toString());
	    }
	}
    /**
     * Apply method which checks for mismatches
     * Before calling the appropriate objects this method checks whether the mismatches are absent
     */
    public void apply(ConfigBean versionsUpdateBean)
	    throws IllegalConstructionException
	{

	// Only bureau beans are checked against their security data set; on-line card destination
	// beans go straight to the command switch. The check runs before every command, discontinue
	// included, so a bureau whose security data set can no longer be located cannot be changed at
	// all.
	if ( versionsUpdateBean instanceof DirectBureauBean)
	{
		boolean isMismatchesPresent = isMismatchesPresent(((DirectBureauBean)versionsUpdateBean).getSecurityDataSet());
		if(isMismatchesPresent)throw new IllegalConstructionException( "Cannot find object (version = "+((DirectBureauBean)versionsUpdateBean).getSecurityDataSet().getVersion()+ ") in trail (classification = "+SecurityDataSet.getVersionClassification() +", id = "+((DirectBureauBean)versionsUpdateBean).getSecurityDataSet().getId());
	}
	if( versionsUpdateBean instanceof BatchBureauBean)
	{
		boolean isMismatchesPresent = isMismatchesPresent(((BatchBureauBean)versionsUpdateBean).getSecurityDataSet());
		if(isMismatchesPresent)throw new IllegalConstructionException( "Cannot find object (version = "+((BatchBureauBean)versionsUpdateBean).getSecurityDataSet().getVersion()+ ") in trail (classification = "+SecurityDataSet.getVersionClassification() +", id = "+((BatchBureauBean)versionsUpdateBean).getSecurityDataSet().getId());
	}	
	try 
	    {
        // Command codes are 1 create, 2 emergency edit, 3 modify info fields and 4 discontinue.
        // Any other value matches no case, and the bean is skipped without an error or a log
        // entry.
        switch ( versionsUpdateBean.getCommand())
	        {            
            
            // create
            case 1 :
	            {
                create(versionsUpdateBean);
                break;
            	}
            
             // emergency edit
             case 2 :
            	{  
            	emergencyEdit(versionsUpdateBean);
                 break;
            	}
               
             // modify info fields
             case 3 :
     	    	{
     	    	modifyInfoFields(versionsUpdateBean);
              	break;
     	    	}
             // discontinue
             case 4 :
            	 {
            	  discontinueExisting(versionsUpdateBean);
           	  	  break;
            	 }
       
      }// end of switch
	    } //end of try
	catch ( ScopeNotFoundException ex)
        {
        // Scope and area failures from any command are logged and rethrown as
        // IllegalConstructionException, so callers see a single checked exception type. An
        // IllegalConstructionException thrown by the commands themselves passes through unchanged.
        Message.error("Problem editing/creating " + VersionBeanHelper.createVersionBean( versionsUpdateBean), ex);
        throw new IllegalConstructionException("Unable to find scope:"+ex.getScopeName()+" whilst trying to edit/create " + VersionBeanHelper.createVersionBean( versionsUpdateBean));
		}
    catch ( AreaNotFoundException ex)
        {
        Message.error("Problem editing/creating " + VersionBeanHelper.createVersionBean( versionsUpdateBean), ex);
        throw new IllegalConstructionException("Unable to find area:"+ex.getAreaName()+" whilst trying to edit/create " + VersionBeanHelper.createVersionBean( versionsUpdateBean));
		}

    } //End of apply

    /**
     * Looks up the configuration named in the bean's header. Scope and area failures are logged
     * and rethrown as IllegalConstructionException.
     */
    public boolean mismatchesNotPresentInConfiguration(ConfigBean versionToBeChecked)
    throws IllegalConstructionException

    	{
    	
    		boolean isMismatchesPresent ;
    		VersionHeaderBean versionHeaderBean ;
    		ConfigTypeRegistryDbStore getRespConfigurationBeanFrmVersionBean ;
    	
	    	versionHeaderBean = versionToBeChecked.getHeader();
	    	// Get the appropriate Configuration bean from VersionBean
	    	getRespConfigurationBeanFrmVersionBean = new ConfigTypeRegistryDbStore();
	        
	        ConfigurationBean configurationBean ;
			try 
			    {
	            configurationBean = ((ConfigurationBean)(getRespConfigurationBeanFrmVersionBean.locateOne (versionHeaderBean.getConfiguration())));
	            
	            if (configurationBean == null) throw new IllegalConstructionException("Configuration (id = "+versionHeaderBean.getConfiguration().getId()+", vn = "+versionHeaderBean.getConfiguration().getVersion()+") not found ");
	            
	            
	            // Reaching this line means the configuration was located, so the method returns
	            // true whenever it returns. A missing configuration throws instead of returning
	            // false.
	            isMismatchesPresent=true;
			    }
			catch ( ScopeNotFoundException ex)
                {
            	Message.error("Problem editing/creating " + VersionBeanHelper.createVersionBean( versionToBeChecked), ex);
                throw new IllegalConstructionException("Unable to find scope:"+ex.getScopeName()+" whilst trying to edit/create " + VersionBeanHelper.createVersionBean( versionToBeChecked));
        		}
            catch ( AreaNotFoundException ex)
                {
            	Message.error("Problem editing/creating " + VersionBeanHelper.createVersionBean( versionToBeChecked), ex);
                throw new IllegalConstructionException("Unable to find area:"+ex.getAreaName()+" whilst trying to edit/create " + VersionBeanHelper.createVersionBean( versionToBeChecked));
        		}
			
			return isMismatchesPresent;
		}

    /**
     * Returns true when the referenced security data set cannot be located (or the lookup fails)
     */
    public boolean isMismatchesPresent(VersionBean secuDatasetInBureau)

	{
		
			SecurityDataSetBean secuDataSetBean ;
			ConfigTypeRegistryDbStore usedToGetRespSecuDatasetBeanFrmVersionBean;
			boolean returnValue;
		
			
		 	// Get the appropriate SecurityDataSetBean bean from VersionBean
		 	usedToGetRespSecuDatasetBeanFrmVersionBean = new ConfigTypeRegistryDbStore();
	        
		    // Any failure of the lookup counts as a mismatch, so callers reject the bean instead
		    // of seeing the exception. This covers a missing scope or area, and also a located
		    // bean of another type failing the cast.
		    try
		    {
	        	secuDataSetBean = ((SecurityDataSetBean)(usedToGetRespSecuDatasetBeanFrmVersionBean.locateOne (secuDatasetInBureau)));
	         
                if (secuDataSetBean == null)
                {
					returnValue = true;
                }
		        else
		        {
	        		returnValue = false;
		        }

			    }
		   
		    catch(Exception e)
            {
				e.printStackTrace();
				returnValue =true;
            }

	
		return returnValue;
	}

    /**
     * Locate method to get the destination beans for a scope
     * For classifications BatchBureau and DirectBureau this method gets the BatchBureauDestinations and
     * DirectBureauDestinations of the scope and prepares BatchBureaubeans and DirectBureaubeans
     * 
     * For classification OnLineCardDestination returns the OnLineCardDestinations
*/
    public ConfigBean[] locate(String scopeName, String classification)
        throws ScopeNotFoundException, AreaNotFoundException ,
                IllegalConstructionException
        {
        ArrayList beans = new ArrayList();
        
        // BatchBureau and DirectBureau both return batch and direct bureau beans together, with
        // batch beans first. An unrecognised classification yields an empty array, and a null one
        // throws NullPointerException.
        if (classification.equals("BatchBureau"))
            {
            // batch and direct bureaus
            Vector bureau = DestinationManager.getAllBatchBureauDestinations(uow,scopeName);
           	Vector bureauDirect = DestinationManager.getAllDirectBureauDestinations(uow,scopeName);
           	for (Iterator it=bureau.iterator() ; it.hasNext() ; )
        		{
        		beans.add(((BatchBureau)(it.next())).constructConfigBean(uow));
        		}         			
           	for (Iterator it=bureauDirect.iterator() ; it.hasNext() ; )
    		{
    		beans.add(((DirectBureau)(it.next())).constructConfigBean(uow));
    		} 
           
            }
        else if (classification.equals("OnLineCardDestination"))
            {
            // on line destinations
            Vector online = DestinationManager.getAllOnlineDestinations(uow,scopeName);
            for (Iterator it=online.iterator() ; it.hasNext() ; )
        		{
        		beans.add(((OnLineCardDestination)(it.next())).constructConfigBean());
        		}             
            }
        else if (classification.equals("DirectBureau"))
        {
        // batch and direct bureaus
        Vector bureau = DestinationManager.getAllBatchBureauDestinations(uow,scopeName);
       	Vector bureauDirect = DestinationManager.getAllDirectBureauDestinations(uow,scopeName);
       	for (Iterator it=bureau.iterator() ; it.hasNext() ; )
    		{
    		beans.add(((BatchBureau)(it.next())).constructConfigBean(uow));
    		}         			
       	for (Iterator it=bureauDirect.iterator() ; it.hasNext() ; )
		{
		beans.add(((DirectBureau)(it.next())).constructConfigBean(uow));
		} 
        }
    
        return (ConfigBeanHelper.createConfigBeanArray(beans));
        }



    /**
     * Locate All method to get the destination beans of all scopes
     * For classifications BatchBureau and DirectBureau this method gets the BatchBureauDestinations and
     * DirectBureauDestinations and prepares BatchBureaubeans and DirectBureaubeans
     * For classification OnLineCardDestination returns the OnLineCardDestinations
     * 
     * @param classification
     * @throws ScopeNotFoundException
     * @throws AreaNotFoundException
     * @throws IllegalConstructionException
*/
    public ConfigBean[] locateAll(String classification)
        throws ScopeNotFoundException, AreaNotFoundException, IllegalConstructionException
        {
        ArrayList beans = new ArrayList();
        
        if (classification.equals("BatchBureau"))
            {
        	// batch and direct bureaus
           Vector bureau = DestinationManager.getAllBatchBureauDestinations(uow);
           Vector bureauDirect = DestinationManager.getAllDirectBureauDestinations(uow);
           // A null vector from DestinationManager is treated as no destinations.
           if(bureau != null)
           {
	           for (Iterator it=bureau.iterator() ; it.hasNext() ; )
	        		{
	        		beans.add(((BatchBureau)(it.next())).constructConfigBean(uow));
	        		}
           }
           if(bureauDirect != null)
           {
	           for (Iterator it=bureauDirect.iterator() ; it.hasNext() ; )
	    		{
	    		beans.add(((DirectBureau)(it.next())).constructConfigBean(uow));
	    		} 
           }
            }
        
        else if (classification.equals("OnLineCardDestination"))
            {
            // on line destinations
            Vector online = DestinationManager.getAllOnlineDestinations(uow);
            if(online != null)
            {
	            for (Iterator it=online.iterator() ; it.hasNext() ; )
	        		{
	        		beans.add(((OnLineCardDestination)(it.next())).constructConfigBean());
	        		} 
            }
            }
        else if(classification.equals("DirectBureau"))
        {
        	// batch and direct bureaus
            Vector bureau = DestinationManager.getAllBatchBureauDestinations(uow);
           	Vector bureauDirect = DestinationManager.getAllDirectBureauDestinations(uow);
            if(bureau != null)
            {
 	           for (Iterator it=bureau.iterator() ; it.hasNext() ; )
 	        		{
 	        		beans.add(((BatchBureau)(it.next())).constructConfigBean(uow));
 	        		}
            }
            if(bureauDirect != null)
            {
 	           for (Iterator it=bureauDirect.iterator() ; it.hasNext() ; )
 	    		{
 	    		beans.add(((DirectBureau)(it.next())).constructConfigBean(uow));
 	    		} 
            }
        } 
        return (ConfigBeanHelper.createConfigBeanArray(beans));
        }

    /**
     *locateOne method
     * This method locates the destination named by the version bean in its scope and prepares
     * the matching BatchBureaubean, DirectBureaubean or OnLineCardDestination bean
     * Returns null when no such destination exists
     * 
     * @param versionBean
     * @throws ScopeNotFoundException
     * @throws AreaNotFoundException
     * @throws IllegalConstructionException    
*/

    public ConfigBean locateOne(VersionBean versionBean)
        throws ScopeNotFoundException, AreaNotFoundException, IllegalConstructionException
        {
        ConfigBean bean = null;
        
        try
            {
            // The literal comes first, so a null classification matches nothing and the method
            // returns null rather than throwing. The same happens for an unrecognised
            // classification.
            if ("BatchBureau".equals(versionBean.getClassification()))
                {
                	
				// The cast relies on the destination stored under this id being of the requested
				// classification.
				BatchBureau bureau = (BatchBureau) DestinationManager.locateDestination(uow,versionBean.getScopeName(),versionBean.getId());
                bean = (bureau.constructConfigBean(uow));
                }
           
            else if ("OnLineCardDestination".equals(versionBean.getClassification()))
            {
	            	//online destinations
		        OnLineCardDestination destination  = (OnLineCardDestination) DestinationManager.locateDestination(uow,versionBean.getScopeName(),versionBean.getId());
		        bean = (destination.constructConfigBean());
            }
            else if ("DirectBureau".equals(versionBean.getClassification()))
            {
		        // direct bureaus
            	DirectBureau bureau = (DirectBureau) DestinationManager.locateDestination(uow,versionBean.getScopeName(),versionBean.getId());
		        bean = bureau.constructConfigBean(uow);
            }
          
            	} //end of try
        catch ( InvalidDestinationIdException ex)
        	{
            // not found: bean stays null
        	}

        catch (MultipleDestinationIdException ex)
            {
            // Destination ids must be unique within a scope. A duplicate raises an alarm and fails
            // the lookup instead of picking one of the matches.
            String message = "SDSNonVersionableDbStore: found > 1 Destination with the name:"+versionBean.getId() + " in scope:"+versionBean.getScopeName();
            Message.alarm(message,ex);
            throw new IllegalConstructionException(message);
            }

        return (bean);
        }

    /**
     * locateTrail method
     * This method internally calls the locateOne method and returns the located bean
     * as an array, which is empty when nothing was found
    * @param versionBean
     * @throws ScopeNotFoundException
     * @throws AreaNotFoundException
     * @throws IllegalConstructionException
     */
    public ConfigBean[] locateTrail(VersionBean versionBean)
        throws ScopeNotFoundException, AreaNotFoundException, IllegalConstructionException
        {
        ConfigBean bean = locateOne(versionBean);
        
        // Callers always get an array, holding either the single located bean or nothing, and
        // never null.
        if (bean != null)
            {
            return (new ConfigBean[] { bean });
            }
        
        else
            {
            return (new ConfigBean[] { });
            }
    }

    /**
     * locateHeads method
     * This method internally calls the locateAll method and returns its beans
    * @param classification
     * @throws ScopeNotFoundException
     * @throws AreaNotFoundException
     * @throws IllegalConstructionException
    */
    
    public ConfigBean[] locateHeads(String classification)
        throws ScopeNotFoundException, AreaNotFoundException, IllegalConstructionException
    {
        // Heads are simply every current bean of the classification, with no version filtering
        // applied.
        return (locateAll(classification));
    }


    public UnitOfWork getUnitOfWork()
	{
		return (uow);
	}

    public void setUnitOfWork(UnitOfWork u)
	{
		uow = u;
	}

    public void commitWork()
    {
		if (uow != null)
		{
			// commitAndResume commits the pending changes and keeps the same unit of work open, so
			// later apply calls continue on it. Without a unit of work this method does nothing.
			uow.commitAndResume();
			Message.trace("committed uow for DbStore");
		}
		    
    }

        /**
         * This method creates a new destination from the bean and registers it with the unit of work
        * @param bean
         * @return the registered object, or null if nothing was created
         * @throws IllegalConstructionException
         * @throws ScopeNotFoundException
         * @throws AreaNotFoundException
         */
        private Object create(ConfigBean bean) throws IllegalConstructionException, ScopeNotFoundException, AreaNotFoundException
        {
        	Object created = null;

        	// A bean of any other type creates nothing, and the method returns null without
        	// registering anything.
        	if ( bean instanceof BatchBureauBean)
            {
            created = BatchBureau.create(uow,(BatchBureauBean) bean);
            }

    
        else if ( bean instanceof OnLineCardDestinationBean)
            {
            created = OnLineCardDestination.create(uow,(OnLineCardDestinationBean) bean);
            }
            else if ( bean instanceof DirectBureauBean)
            {
            created = DirectBureau.create(uow,(DirectBureauBean) bean);
            }

        if (created == null)
            return (null);

         // Registering marks the object as new in the unit of work. It is written only when that
         // unit of work is committed.
         return uow.registerNewObject( created);
    }

    
        /**
         * This method discontinues the existing destination named by the bean
         * @param bean
         * @return the located destination
         * @throws IllegalConstructionException
         * @throws ScopeNotFoundException
         * @throws AreaNotFoundException
         */ 
    
    private Object discontinueExisting(ConfigBean bean) throws IllegalConstructionException, ScopeNotFoundException, AreaNotFoundException {
    	 Object nonVers = null;

        
        try {
         	
	         	 // Locating needs only the scope name and id. The bean type then decides the cast,
	         	 // and a bean of any other type returns the located destination unchanged. Scope
	         	 // and area failures propagate to apply, which wraps them.
	         	 nonVers = DestinationManager.locateDestination(uow,bean.getScopeName(),bean.getId());

 			     if ( bean instanceof BatchBureauBean)
                     ((BatchBureau)nonVers).discontinueExisting( (BatchBureauBean) bean);


                 else if ( bean instanceof OnLineCardDestinationBean)
                    ((OnLineCardDestination)nonVers).discontinueExisting( (OnLineCardDestinationBean) bean);

                 else if ( bean instanceof DirectBureauBean)
                	 ((DirectBureau)nonVers).discontinueExisting( (DirectBureauBean) bean);

         return nonVers;
        } 
        catch (InvalidDestinationIdException ex)
        {
			
            Message.error("Problem discontinuing " + VersionBeanHelper.createVersionBean(bean), ex);
            // Both lookup failures become IllegalConstructionException, carrying the original
            // exception's text in the message.
            throw new IllegalConstructionException("InvalidDestinationIdException" +ex);
		}
        catch (MultipleDestinationIdException ex)
        {
            Message.error("Problem discontinuing " + VersionBeanHelper.createVersionBean(bean), ex);
            throw new IllegalConstructionException("MultipleDestinationIdException" +ex);
        }
    }


    /**
     * This method applies an emergency edit to the existing destination named by the bean
     * 
     * @param bean
     * @return the located destination
     * @throws IllegalConstructionException
     * @throws ScopeNotFoundException
     * @throws AreaNotFoundException
     */
    
    private Object emergencyEdit(ConfigBean bean) throws IllegalConstructionException, ScopeNotFoundException, AreaNotFoundException {
   	 Object nonVers = null;
	        
        try {
         	
	         // Unlike discontinue and modify info fields, the emergency edit is handed the unit of
	         // work.
	         nonVers = DestinationManager.locateDestination(uow,bean.getScopeName(),bean.getId());

 			if ( bean instanceof BatchBureauBean)
					((BatchBureau)nonVers).emergencyEdit(uow,( BatchBureauBean) bean);

				
			else if ( bean instanceof OnLineCardDestinationBean)
					((OnLineCardDestination)nonVers).emergencyEdit(uow,( OnLineCardDestinationBean) bean);

			else if ( bean instanceof DirectBureauBean)
					((DirectBureau)nonVers).emergencyEdit(uow,( DirectBureauBean) bean);
              
           
             return nonVers;
        } 
        catch (InvalidDestinationIdException ex)
        {
			
            Message.error("Problem emergencyEditing " + VersionBeanHelper.createVersionBean(bean), ex);
            throw new IllegalConstructionException("InvalidDestinationIdException" +ex);
		}
        catch (MultipleDestinationIdException ex)
        {
            Message.error("Problem emergencyEditing " + VersionBeanHelper.createVersionBean(bean), ex);
            throw new IllegalConstructionException("MultipleDestinationIdException" +ex);
        }
    }


    /**
     * This method modifies the info fields of the existing destination named by the bean
     * @param bean
     * @return the located destination
     * @throws IllegalConstructionException
     * @throws ScopeNotFoundException
     * @throws AreaNotFoundException
     */
    private Object modifyInfoFields(ConfigBean bean) throws IllegalConstructionException,
    ScopeNotFoundException, AreaNotFoundException {
		 Object nonVers = null;
		 
		 try {
		 	
		         nonVers = DestinationManager.locateDestination(uow,bean.getScopeName(),bean.getId());
		         
				if ( bean instanceof BatchBureauBean)
					((BatchBureau)nonVers).modifyInfoFields(( BatchBureauBean) bean);

				
				else if ( bean instanceof OnLineCardDestinationBean)
					((OnLineCardDestination)nonVers).modifyInfoFields(( OnLineCardDestinationBean) bean);

				else if ( bean instanceof DirectBureauBean)
					((DirectBureau)nonVers).modifyInfoFields(( DirectBureauBean) bean);
					
		      return nonVers;
		} 
		    catch (InvalidDestinationIdException ex)
		    {
					
		        Message.error("Problem modifyingInfoFields " + VersionBeanHelper.createVersionBean(bean), ex);
		        throw new IllegalConstructionException("InvalidDestinationIdException" +ex);
					}
		    catch (MultipleDestinationIdException ex)
		    {
		        Message.error("Problem modifyingInfoFields " + VersionBeanHelper.createVersionBean(bean), ex);
		        throw new IllegalConstructionException("MultipleDestinationIdException" +ex);
		    }
		
	}
        
}//END OF SDSNONVERS DBSTORE CLASS
