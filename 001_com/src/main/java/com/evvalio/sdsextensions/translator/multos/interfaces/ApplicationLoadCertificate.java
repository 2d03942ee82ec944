/*
 * Declares read access to a load certificate. It opens with the same certificate, signature,
 * length and key getters as the delete certificate. It then adds the permissions, the application
 * identifier, and the sizing and flag fields for the application being loaded. Lengths and sizes
 * come back as typed wrappers rather than raw numbers. Key type and algorithm come back as single
 * bytes.
 */
package com.evvalio.sdsextensions.translator.multos.interfaces;

import com.evvalio.sdsextensions.translator.multos.data.AppId;
import com.evvalio.sdsextensions.translator.multos.data.CertKeyLength;
import com.evvalio.sdsextensions.translator.multos.data.CodeSize;
import com.evvalio.sdsextensions.translator.multos.data.DataSize;
import com.evvalio.sdsextensions.translator.multos.data.DirFileRecordSize;
import com.evvalio.sdsextensions.translator.multos.data.ExponentLength;
import com.evvalio.sdsextensions.translator.multos.data.FciRecSize;
import com.evvalio.sdsextensions.translator.multos.data.FileModeType;
import com.evvalio.sdsextensions.translator.multos.data.Length;
import com.evvalio.sdsextensions.translator.multos.data.MSMAppPermissions;
import com.evvalio.sdsextensions.translator.multos.data.PublicKeyLength;
import com.evvalio.sdsextensions.translator.multos.data.SessionDataSize;

public interface ApplicationLoadCertificate {
	public byte[] getLoadCert();
	public byte[] getSignature();
	public Length getLoadCertLength();
	public byte getKeyType();
	public byte[] getKeyId();		
	public byte[] getCertMethodId();		
	public byte[] getHashMethodId();		
	public PublicKeyLength getPubKeyLength();		
	public CertKeyLength getCertKeyLength();		
	public byte getAlgorithmId();		
	public ExponentLength getExponentLength();		
	public byte[] getPublicExponent();
	
	public MSMAppPermissions getMSMAppPermissions();
	public AppId getAppId();	
	/**
	 * File mode and the code, data, session, directory and FCI sizes each have their own typed
	 * return value, so callers cannot swap one size for another.
	 */
	public FileModeType getFileModeType();	
	public CodeSize getCodeSize();	
	public DataSize getDataSize();	
	public SessionDataSize getSessionDataSize();	
	public DirFileRecordSize getDirSize();	
	public FciRecSize getFciSize();	
	/**
	 * Each of the last three getters returns a single byte rather than a typed wrapper.
	 */
	public byte getAppATRType();	
	public byte getVerifyCert();	
	public byte getVerifyKTU();
}
