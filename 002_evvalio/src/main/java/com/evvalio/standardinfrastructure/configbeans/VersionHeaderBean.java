package com.evvalio.standardinfrastructure.configbeans;

/**
 * The header of a config bean: which item (id, scope, area, version), what to
 * do with it (command), in which order, and the configuration it belongs to.
 */
public class VersionHeaderBean implements Cloneable {

	private String m_id;
	private String m_scopeName;
	private String m_areaName;
	private String m_version;
	private int m_command;
	private String m_order;
	private VersionBean m_configuration;

	public VersionHeaderBean() {
	}

	public String getId() {
		return m_id;
	}

	public void setId(String id) {
		m_id = id;
	}

	public String getScopeName() {
		return m_scopeName;
	}

	public void setScopeName(String scopeName) {
		m_scopeName = scopeName;
	}

	public String getAreaName() {
		return m_areaName;
	}

	public void setAreaName(String areaName) {
		m_areaName = areaName;
	}

	public String getVersion() {
		return m_version;
	}

	public void setVersion(String version) {
		m_version = version;
	}

	/**
	 * @return 1 create, 2 emergency edit, 3 modify info fields, 4 discontinue
	 */
	public int getCommand() {
		return m_command;
	}

	public void setCommand(int command) {
		m_command = command;
	}

	public String getOrder() {
		return m_order;
	}

	public void setOrder(String order) {
		m_order = order;
	}

	/**
	 * @return the configuration the item belongs to, or null
	 */
	public VersionBean getConfiguration() {
		return m_configuration;
	}

	public void setConfiguration(VersionBean configuration) {
		m_configuration = configuration;
	}

	public Object clone() throws CloneNotSupportedException {
		VersionHeaderBean clone = (VersionHeaderBean) super.clone();
		clone.m_configuration = CloneHelper.cloneVersionBean(m_configuration);
		return clone;
	}
}
