package com.evvalio.standardinfrastructure.security;

import com.evvalio.securecrypto.Capability;
import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.EncDec;
import com.evvalio.securecrypto.Function;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.SecureCryptoModuleException;
import com.evvalio.securecrypto.generickeyvalue.SCIFragOffset;
import com.evvalio.securecrypto.generickeyvalue.SCIFragOffsetData;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSet;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSetArray;
import com.evvalio.securecrypto.generickeyvalue.SCIHashAlgorithm;
import com.evvalio.securecrypto.generickeyvalue.SCIHashParams;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.securecrypto.generickeyvalue.SCIKeyException;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The crypto engine, in software: DES and triple DES (javax.crypto "DESede")
 * in ECB or CBC mode without padding (the callers pad), key derivation,
 * images with key fragments, retail and full MACs and random bytes.
 * Keys are {@link EncryptedKey}s of 8, 16 or 24 bytes; a key the engine
 * cannot use gives a SecureCryptoException.
 */
public class AffinaSCI {

	/**
	 * The source of random bytes.
	 */
	private static Random random = new SecureRandom();

	public AffinaSCI() {}

	/**
	 * Replaces the source of random bytes, so that a known session (host
	 * challenge) can be replayed by tests and the example.
	 */
	public static void setRandom(Random source) {
		random = source;
	}

	/**
	 * @return a new 8 * data.length bit key: <code>data</code> enciphered
	 * 		under <code>parent</code>.
	 */
	public SCIKey generateDerivedKey(byte[] data, SCIKey parent, CipherMode mode, byte[] iv)
		throws SecureCryptoModuleException, SecureCryptoException {
		return new EncryptedKey(cipherImage(data, EncDec.encrypt, parent, mode, iv));
	}

	/**
	 * @return the data enciphered (or deciphered) under the key; the same
	 * 		length as the data, which must be a multiple of 8 bytes. The iv is
	 * 		used in CBC mode only.
	 */
	public byte[] cipherImage(byte[] data, EncDec dir, SCIKey key, CipherMode mode, byte[] iv)
		throws SecureCryptoModuleException, SecureCryptoException {
		try {
			Cipher cipher = Cipher.getInstance("DESede/" + mode + "/NoPadding");
			SecretKeySpec keySpec = new SecretKeySpec(tripleKey(key), "DESede");
			int opmode = dir == EncDec.encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
			if (mode == CipherMode.CBC) {
				cipher.init(opmode, keySpec, new IvParameterSpec(iv));
			} else {
				cipher.init(opmode, keySpec);
			}
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new SecureCryptoException("Cipher failed: " + e);
		}
	}

	/**
	 * Writes the clear value of every fragment into a copy of the image at
	 * the fragment's offset, then enciphers the image as
	 * {@link #cipherImage} does.
	 */
	public byte[] buildEncipher(byte[] image, SCIKey key, CipherMode mode, byte[] iv, SCIFragmentSetArray frags)
		throws SecureCryptoModuleException, SecureCryptoException, SCIKeyException {
		byte[] built = image.clone();
		for (SCIFragmentSet set : frags.getFragmentSets()) {
			for (SCIFragOffset frag : set.getFragmentOffsets()) {
				byte[] value = fragmentValue(set.getKey(), frag);
				System.arraycopy(value, 0, built, frag.getOffset(), value.length);
			}
		}
		return cipherImage(built, EncDec.encrypt, key, mode, iv);
	}

	/**
	 * @return the 8-byte MAC (retail or full, IV 0) over the data, which the
	 * 		caller has padded to a multiple of 8 bytes.
	 */
	public byte[] buildHash(byte[] data, SCIHashParams params)
		throws SCIKeyException, SecureCryptoException, SecureCryptoModuleException {
		byte[] zeroIv = new byte[8];
		if (params.getAlgorithm().getMacType() == SCIHashAlgorithm.FULL_MAC) {
			if (data.length == 0) {
				return zeroIv;
			}
			byte[] enciphered = cipherImage(data, EncDec.encrypt, params.getKey(), CipherMode.CBC, zeroIv);
			return Arrays.copyOfRange(enciphered, data.length - 8, data.length);
		}
		// Retail MAC: single DES CBC with K1 over all blocks but the last,
		// triple DES over the last.
		byte[] chain = zeroIv;
		if (data.length > 8) {
			EncryptedKey k1 = new EncryptedKey(Arrays.copyOf(tripleKey(params.getKey()), 8));
			byte[] enciphered = cipherImage(Arrays.copyOf(data, data.length - 8), EncDec.encrypt, k1, CipherMode.CBC, zeroIv);
			chain = Arrays.copyOfRange(enciphered, enciphered.length - 8, enciphered.length);
		}
		return cipherImage(Arrays.copyOfRange(data, data.length - 8, data.length), EncDec.encrypt, params.getKey(), CipherMode.CBC, chain);
	}

	public byte[] generateRandom(int length) throws SecureCryptoException {
		byte[] bytes = new byte[length];
		random.nextBytes(bytes);
		return bytes;
	}

	public Capability getCapability(Function function) {
		return new Capability(function);
	}

	/**
	 * @return the clear value a fragment puts into an image: the data of a
	 * 		data or PIN fragment, or the part of the key its type names.
	 */
	private static byte[] fragmentValue(SCIKey key, SCIFragOffset frag) throws SecureCryptoException {
		if (frag instanceof SCIFragOffsetData) {
			return ((SCIFragOffsetData) frag).getFragmentValue();
		}
		int part = frag.getFragType().getValue();
		if (part == 0) {
			return keyValue(key);
		}
		if (part > 3) {
			throw new SecureCryptoException("Key not usable: no " + frag.getFragType() + " part in a DES key");
		}
		return Arrays.copyOfRange(tripleKey(key), 8 * (part - 1), 8 * part);
	}

	/**
	 * @return the value of a key the engine can use.
	 */
	private static byte[] keyValue(SCIKey key) throws SecureCryptoException {
		byte[] value = key instanceof EncryptedKey ? ((EncryptedKey) key).getKeyValue() : null;
		if (value == null || (value.length != 8 && value.length != 16 && value.length != 24)) {
			throw new SecureCryptoException("Key not usable: no DES key value");
		}
		return value;
	}

	/**
	 * @return the key as a 24-byte triple DES key: K1K1K1, K1K2K1 or K1K2K3.
	 */
	private static byte[] tripleKey(SCIKey key) throws SecureCryptoException {
		byte[] value = keyValue(key);
		byte[] triple = new byte[24];
		for (int i = 0; i < 24; i += 8) {
			System.arraycopy(value, i < value.length ? i : 0, triple, i, 8);
		}
		return triple;
	}
}
