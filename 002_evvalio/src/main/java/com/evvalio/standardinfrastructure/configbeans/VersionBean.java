/*
 * Set only by the constructor and given no setters, it is the key VersionBeanHelper builds from a
 * config bean and that StandardDbStore and ConfigTypeRegistryDbStore locate items by; its text
 * form goes into their error messages.
 */
package com.evvalio.standardinfrastructure.configbeans;

/**
 * Names one version of a configuration item: classification, scope, id and version.
 */
public class VersionBean {

	private String m_classification;
	private String m_scopeName;
	private String m_id;
	private String m_version;

	public VersionBean(String classification, String scopeName, String id, String version) {
		m_classification = classification;
		m_scopeName = scopeName;
		m_id = id;
		m_version = version;
	}

	public String getClassification() {
		return m_classification;
	}

	public String getScopeName() {
		return m_scopeName;
	}

	public String getId() {
		return m_id;
	}

	public String getVersion() {
		return m_version;
	}

	/**
	 * Null fields print as "null", so a bean whose header lacks a scope still gives readable text.
	 */
	public String toString() {
		return "(classification = " + m_classification + ", scope = " + m_scopeName + ", id = " + m_id
				+ ", version = " + m_version + ")";
	}
}
