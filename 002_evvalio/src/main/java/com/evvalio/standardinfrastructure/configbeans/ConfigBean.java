package com.evvalio.standardinfrastructure.configbeans;

/**
 * A configuration item as the import and the export handle it: a header that
 * names the item (classification, scope, id, version) and says what to do with
 * it (command), plus the item's own fields.
 */
public interface ConfigBean extends Cloneable {

	public String getId();

	public String getVersion();

	public String getScopeName();

	public String getClassification();

	/**
	 * @return the command of the header: 1 create, 2 emergency edit,
	 * 3 modify info fields, 4 discontinue
	 */
	public int getCommand();

	public VersionHeaderBean getHeader();

	public void setHeader(VersionHeaderBean header);

	public Object clone() throws CloneNotSupportedException;
}
