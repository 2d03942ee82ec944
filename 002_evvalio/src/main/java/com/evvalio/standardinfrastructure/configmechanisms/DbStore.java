package com.evvalio.standardinfrastructure.configmechanisms;

import com.evvalio.standardinfrastructure.configbeans.ConfigBean;
import com.evvalio.standardinfrastructure.configbeans.DuplicateVersionException;
import com.evvalio.standardinfrastructure.configbeans.IllegalConstructionException;
import com.evvalio.standardinfrastructure.configbeans.VersionBean;
import com.evvalio.standardinfrastructure.multiissuer.AreaNotFoundException;
import com.evvalio.standardinfrastructure.multiissuer.ScopeNotFoundException;

/**
 * The database side of a config type: applies imported beans to the database
 * objects and makes beans of the objects stored.
 */
public interface DbStore {

	/**
	 * Applies each bean's command (create, emergency edit, ...) to the database.
	 */
	public void apply(ConfigBean[] beans) throws IllegalConstructionException, DuplicateVersionException;

	/**
	 * @return the bean of the item the version bean names, or null
	 */
	public ConfigBean locateOne(VersionBean versionBean)
			throws ScopeNotFoundException, AreaNotFoundException, IllegalConstructionException;

	/**
	 * @return the beans of the current version of every item of the classification
	 */
	public ConfigBean[] locateHeads(String classification)
			throws ScopeNotFoundException, AreaNotFoundException, IllegalConstructionException;
}
