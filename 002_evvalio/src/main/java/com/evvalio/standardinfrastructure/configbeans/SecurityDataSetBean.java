package com.evvalio.standardinfrastructure.configbeans;

/**
 * The config bean of a SecurityDataSet: its header names it.
 */
public class SecurityDataSetBean implements ConfigBean {

	public static final String classification = "SecurityDataSet";

	private VersionHeaderBean header;

	public SecurityDataSetBean() {
		setHeader(new VersionHeaderBean());
	}

	public VersionHeaderBean getHeader() {
		return header;
	}

	public void setHeader(VersionHeaderBean aHeader) {
		header = aHeader;
	}

	public String getId() {
		return header.getId();
	}

	public String getVersion() {
		return header.getVersion();
	}

	public String getScopeName() {
		return header.getScopeName();
	}

	public String getClassification() {
		return classification;
	}

	public int getCommand() {
		return header.getCommand();
	}

	public String getOrder() {
		return header.getOrder();
	}

	public ConfigBean merge(ConfigBean cmd) throws IllegalConstructionException {
		try {
			return MergeHelper.merge(cmd, (ConfigBean) clone());
		}
		catch (CloneNotSupportedException ex) {
			throw new IllegalConstructionException("SecurityDataSetBean: CloneNotSupportedException message:" + ex.getMessage());
		}
	}

	public Object clone() throws CloneNotSupportedException {
		return CloneHelper.cloneConfigBean((ConfigBean) super.clone(), this);
	}
}
