package com.evvalio.standardinfrastructure.security;

/**
 * A multi-issuer key: an {@link EncryptedKey} held in a security data set.
 */
public class MIEncryptedKey extends EncryptedKey {

	/**
	 * A no-args constructor for EclipseLink.
	 */
	public MIEncryptedKey() {}

	/**
	 * @param keyValue	the DES key value.
	 */
	public MIEncryptedKey(byte[] keyValue) {
		super(keyValue);
	}
}
