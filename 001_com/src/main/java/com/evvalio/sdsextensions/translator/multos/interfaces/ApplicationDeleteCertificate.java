/*
 * Declares read access to a delete certificate. It covers the raw certificate, its signature and
 * length, and the key fields: type, identifier, method identifiers, key and exponent lengths,
 * algorithm and exponent. It also covers the permissions and application identifier. Only getters
 * are declared, so callers cannot change a certificate through this type.
 */
package com.evvalio.sdsextensions.translator.multos.interfaces;

import com.evvalio.sdsextensions.translator.multos.data.AppId;
import com.evvalio.sdsextensions.translator.multos.data.CertKeyLength;
import com.evvalio.sdsextensions.translator.multos.data.ExponentLength;
import com.evvalio.sdsextensions.translator.multos.data.Length;
import com.evvalio.sdsextensions.translator.multos.data.MSMAppPermissions;
import com.evvalio.sdsextensions.translator.multos.data.PublicKeyLength;

public interface ApplicationDeleteCertificate {
	public byte[] getDeleteCert();
	public byte[] getSignature();
	public Length getDeleteCertLength();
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
}
