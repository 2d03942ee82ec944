package com.evvalio.standardinfrastructure.configmechanisms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The config types known to the import and the export, by classification, in
 * the order they were registered: a type is registered after the types it
 * depends on, and is imported in that order.
 */
public class ConfigTypeRegistry {

	private static final ConfigTypeRegistry s_instance = new ConfigTypeRegistry();

	private Map<String, ConfigType> m_types = new LinkedHashMap<String, ConfigType>();

	public static ConfigTypeRegistry getInstance() {
		return s_instance;
	}

	/**
	 * Registers the type; it replaces a type registered before with the same classification.
	 */
	public synchronized void register(ConfigType type) {
		m_types.put(type.getClassification(), type);
	}

	/**
	 * @return the type of the classification, or null
	 */
	public synchronized ConfigType getConfigType(String classification) {
		return m_types.get(classification);
	}

	/**
	 * @return the types in registration order
	 */
	public synchronized Collection<ConfigType> getConfigTypes() {
		return new ArrayList<ConfigType>(m_types.values());
	}
}
