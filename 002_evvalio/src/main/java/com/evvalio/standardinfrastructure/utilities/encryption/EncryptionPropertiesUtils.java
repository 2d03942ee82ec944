package com.evvalio.standardinfrastructure.utilities.encryption;

/**
 * Settings of the file encryption.
 */
public class EncryptionPropertiesUtils
{
	/** System property naming the encoding of the key values: "hex" (default) or "base64" */
	public static final String ENCODING_PROPERTY = "encryption.key.encoding";

	/**
	 * @return the encoding of the key values
	 */
	public static String getEncoding()
	{
		return System.getProperty(ENCODING_PROPERTY, "hex");
	}
}
