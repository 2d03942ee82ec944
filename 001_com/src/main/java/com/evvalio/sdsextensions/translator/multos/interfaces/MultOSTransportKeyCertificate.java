/*
 * Declares read access to a transport key certificate. It covers the raw bytes and length, the key
 * type, identifier, public exponent and algorithm, and the MCD issuer class, issuer number and MCD
 * number. It also covers the method identifiers, the typed key and exponent lengths, and the
 * signature.
 */
package com.evvalio.sdsextensions.translator.multos.interfaces;

import com.evvalio.sdsextensions.translator.multos.data.CertKeyLength;
import com.evvalio.sdsextensions.translator.multos.data.ExponentLength;
import com.evvalio.sdsextensions.translator.multos.data.Length;
import com.evvalio.sdsextensions.translator.multos.data.PublicKeyLength;

public interface MultOSTransportKeyCertificate {
	public byte[] getTkCertificate();
	public Length getTkCertLength();		
	public byte getKeyType();	
	public byte[] getKeyId();		
	public byte[] getPubExp();		
	public byte getAlgorithmId();	
	public byte getMcdIssuerClass();	
	public byte getSetMsmControlDataDate();
	public byte[] getMcdIssuerNumber();
	public byte[] getMcdNumber();
	public byte[] getCertMethodId();	
	public byte[] getHashMethodId();
	public PublicKeyLength getPkLength();
	public CertKeyLength getCertKeyLength();		
	public ExponentLength getExpLength();		
	public byte[] getSignature();
		
}
