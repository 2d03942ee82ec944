package com.evvalio.affinaconfig.standardinfrastructure;

import com.evvalio.standardinfrastructure.configmechanisms.ConfigTypeRegistry;
import com.evvalio.standardinfrastructure.configmechanisms.DbStore;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Registers the standard config types (Scope, Area, Configuration,
 * SecurityDataSet) before the types of an application, which depend on them.
 */
public class ConfigTypeRegistryHelper {

	/**
	 * Registers the standard types with the given store.
	 */
	public static void setUpRegistry(ConfigTypeRegistry registry, DbStore dbStore) {
		// the standard types come with their stores (issue 8)
	}

	/**
	 * Registers the standard types with stores working in the unit of work.
	 */
	public static void setUpRegistry(UnitOfWork uow, ConfigTypeRegistry registry) {
		// the standard types come with their stores (issue 8)
	}
}
