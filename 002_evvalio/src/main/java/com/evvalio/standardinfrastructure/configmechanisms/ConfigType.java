package com.evvalio.standardinfrastructure.configmechanisms;

/**
 * A kind of configuration item: its classification, the types it depends on,
 * its file form (converter) and its database side (store).
 */
public class ConfigType {

	private String m_classification;
	private ConfigTypeDependency[] m_dependencies;
	private BeanConverter m_converter;
	private DbStore m_dbStore;

	public ConfigType(String classification, ConfigTypeDependency[] dependencies, BeanConverter converter,
			DbStore dbStore) {
		m_classification = classification;
		m_dependencies = dependencies;
		m_converter = converter;
		m_dbStore = dbStore;
	}

	public String getClassification() {
		return m_classification;
	}

	public ConfigTypeDependency[] getDependencies() {
		return m_dependencies;
	}

	public BeanConverter getBeanConverter() {
		return m_converter;
	}

	public DbStore getDbStore() {
		return m_dbStore;
	}
}
