package com.evvalio.standardinfrastructure.security;

/**
 * An element of a {@link SecurityDataSet} that holds a key.
 */
public class KeySecurityData extends SecurityData {

	/**
	 * The key (the descriptor's read-only mapping "importedKey").
	 */
	protected MIEncryptedKey importedKey;

	/**
	 * A no-args constructor for EclipseLink.
	 */
	public KeySecurityData() {}

	/**
	 * @param parent	the set the element belongs to.
	 * @param name	the name of the element in its set.
	 * @param key	the key.
	 */
	public KeySecurityData(SecurityDataSet parent, String name, MIEncryptedKey key) {
		m_parent = parent;
		m_name = name;
		importedKey = key;
	}

	public MIEncryptedKey getKey() {
		return importedKey;
	}
}
