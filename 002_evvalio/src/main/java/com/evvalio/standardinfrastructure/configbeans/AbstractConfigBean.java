package com.evvalio.standardinfrastructure.configbeans;

/**
 * A config bean whose item is named by its header alone; the subclass gives
 * the classification.
 */
public abstract class AbstractConfigBean implements ConfigBean {

	private VersionHeaderBean header;

	public AbstractConfigBean() {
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

	public int getCommand() {
		return header.getCommand();
	}

	public Object clone() throws CloneNotSupportedException {
		return CloneHelper.cloneConfigBean((ConfigBean) super.clone(), this);
	}
}
