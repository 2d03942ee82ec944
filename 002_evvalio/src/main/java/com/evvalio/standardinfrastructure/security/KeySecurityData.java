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

	public MIEncryptedKey getKey() {
		return importedKey;
	}
}
