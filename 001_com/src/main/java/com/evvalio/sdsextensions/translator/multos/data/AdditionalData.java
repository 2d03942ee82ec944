/*
 * Holds the settings used to describe a MULTOS application: permissions, application id, file mode
 * and session data size. Only the second constructor also stores a random seed, an access list and
 * an optional code hash. The constructor used fixes the version: 0 for the short form and 1 for
 * the full form, which equal MULTOS_3_4 and MULTOS_4. Getters return the stored references without
 * copying.
 */
package com.evvalio.sdsextensions.translator.multos.data;

import java.io.Serializable;

public class AdditionalData implements Serializable {
	public static final int RANDOM_SEED_LENGTH = 0x08;
	public static final int ACCESS_LIST_LENGTH = 0x02;
	public static final int MULTOS_3_4=0;
	public static final int MULTOS_4=1;
	private int version;
	private MSMAppPermissions msmAppPermissions;
	private AppId appId;
	private FileModeType fileModeType;
	private SessionDataSize sessionDataSize;
	private byte[] randomSeed;
	private byte[] accessList;
	private byte[] applicationCodeHash;	
	
	public AdditionalData(MSMAppPermissions msmAppPermissions, AppId appId, FileModeType fileModeType,
			   SessionDataSize sessionDataSize)
	{
		this.msmAppPermissions = msmAppPermissions;
		this.appId = appId;
		this.fileModeType = fileModeType;
		this.sessionDataSize = sessionDataSize;		
		// The short form leaves randomSeed, accessList and applicationCodeHash null, so callers
		// should check getVersion before reading them.
		this.version = 0;
	}
	
	public AdditionalData(MSMAppPermissions msmAppPermissions, AppId appId, FileModeType fileModeType,
			   SessionDataSize sessionDataSize,  byte[] randomSeed, byte[] accessList,  byte[] applicationCodeHash )
	{
		this.msmAppPermissions = msmAppPermissions;
		this.appId = appId;
		this.fileModeType = fileModeType;
		this.sessionDataSize = sessionDataSize;
		// Exactly 8 seed bytes and 2 access-list bytes are copied. Longer inputs are truncated,
		// shorter ones make arraycopy throw an IndexOutOfBoundsException, and null ones throw a
		// NullPointerException.
		this.randomSeed = new byte[RANDOM_SEED_LENGTH];
		this.accessList = new byte[ACCESS_LIST_LENGTH];
		System.arraycopy(randomSeed, 0, this.randomSeed, 0, RANDOM_SEED_LENGTH);
		System.arraycopy(accessList, 0, this.accessList, 0, ACCESS_LIST_LENGTH);
		// A null hash is accepted and leaves the field null. Otherwise the hash is copied at
		// whatever length it has.
		if(applicationCodeHash != null){
			this.applicationCodeHash = new byte[applicationCodeHash.length];
			System.arraycopy(applicationCodeHash, 0, this.applicationCodeHash, 0, applicationCodeHash.length);
		}		
		this.version = 1;				
	}

	/**
	 * @return Returns the msmAppPermissions.
	 */
	public MSMAppPermissions getMSMAppPermissions() {
		return msmAppPermissions;
	}
	/**
	 * @return Returns the appId.
	 */
	public AppId getAppId() {
		return appId;
	}
	/**
	 * @return Returns the fileModeType.
	 */
	public FileModeType getFileModeType() {
		return fileModeType;
	}
	
	/**
	 * @return Returns the sessionDataSize.
	 */
	public SessionDataSize getSessionDataSize() {
		return sessionDataSize;
	}
	
	/**
	 * @return Returns the randomSeed.
	 */
	public byte[] getRandomSeed() {
		// Returns the internal array, so changes made by the caller alter this object. The value
		// is null when version is 0.
		return randomSeed;
	}
	
	/**
	 * @return Returns the accessList.
	 */
	public byte[] getAccessList() {
		return accessList;
	}
	/**
	 * @return Returns the applicationCodeHash.
	 */
	public byte[] getAppCodeHash() {
		return applicationCodeHash;
	}
	/**
	 * @return Returns the version.
	 */
	public int getVersion() {
		return version;
	}
}
