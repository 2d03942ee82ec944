package com.evvalio.standardinfrastructure.utilities.encryption;

import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;
import com.evvalio.standardinfrastructure.utilities.encryption.exception.EncryptionException;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of files written to bureaux.
 */
public class EncryptionUtils
{
	/** Prefix of the system properties that hold the AES keys, by alias */
	public static final String KEY_PROPERTY_PREFIX = "encryption.key.";

	/**
	 * Wraps a stream so that what is written to it is AES-CBC encrypted (PKCS5
	 * padding). The random 16-byte IV is written first.
	 * @param out the stream to write the encrypted data to
	 * @param keyAlias the alias of the key: property encryption.key.&lt;keyAlias&gt;
	 * @param encoding the encoding of the key value, "hex" or "base64"
	 * @return the stream to write the clear data to; closing it closes out
	 * @throws EncryptionException if the key is missing or invalid or the IV cannot be written
	 */
	public static OutputStream getEncryptAesCbcOutputStream(OutputStream out, String keyAlias, String encoding)
		throws EncryptionException
	{
		String value = System.getProperty(KEY_PROPERTY_PREFIX + keyAlias);
		if (value == null)
			throw new EncryptionException("No key with alias " + keyAlias);
		try
		{
			byte[] key = "base64".equalsIgnoreCase(encoding) ? Base64.getDecoder().decode(value.trim())
					: ByteArrayUtilities.byteify(value);
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			out.write(iv);
			return new CipherOutputStream(out, cipher);
		}
		catch (GeneralSecurityException | IllegalArgumentException e)
		{
			throw new EncryptionException("Invalid key with alias " + keyAlias + ": " + e.getMessage());
		}
		catch (IOException e)
		{
			throw new EncryptionException("Unable to write the IV: " + e.getMessage());
		}
	}
}
