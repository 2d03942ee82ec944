package com.evvalio.sdsextensions.translator.multos.data;

import com.evvalio.sds.translator.apdu.Exception.MalformedAPDUException;
import com.evvalio.sdsextensions.translator.multos.interfaces.ApplicationDeleteCertificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;

public class AppDeleteCert implements Serializable, ApplicationDeleteCertificate
{
	private int version;
	private byte[] deleteCertificate;
	private Length deleteCertLength;
	private PublicKeyLength publicKeyLength;
	private CertKeyLength certKeyLength;
	private ExponentLength exponentLength;	
	private AppId appId;	
	private MSMAppPermissions msmAppPermissions;
	private MCDAttributes mcdAttributes;
	private AppAttributes appAttributes;	
	private byte keyType;
	private byte algorithmId;
	private byte[] certMethodId;
	private byte[] hashMethodId;
	private byte[] keyId;
	private byte[] publicExponent;
	private byte[] signature;
	private byte[] id;
	private byte[] length;
	private byte[] attributes;
	private byte[] randomSeed;
	private String m_appId = null;
	private byte m_setMsmControlsDataDate;	

	// 2 Byte length word
	// 1 Byte key type
	// 8 Byte key identifier
	// 2 Byte signature algorithm identifier
	// 2 Byte hash algorithm identifier
	// 2 Byte public key length
	// 2 Byte certifying key length
	// 1 Byte algorithm identifier
	// 2 Byte exponent length
	// 4 Byte public exponent
	// 76 Byte MCD attributes
	// 18 Byte application attributes
	// 17 Byte AID
	public final static int APP_DELETE_CERT_3_4_HEADER_LENGTH = 137; // Multos 3,4
	public final static int APP_DELETE_CERT_4_HEADER_LENGTH = 153; // Multos 4
	public final static int RANDOM_SEED_LENGTH = 8;
	public final static int KEY_ID_LENGTH = 8;
	public final static int PUBLIC_EXP_LENGTH = 4;
	public final static int ID_LENGTH = 2;
	
	public AppDeleteCert(){
		
	}

	/**
	 * Constructor
	 * 
	 * @param deleteCertificate byte[]  The actual delete certificate
	 */
	public AppDeleteCert( byte[] deleteCertificate) throws MalformedAPDUException
	{
		parseCertificate( deleteCertificate );
	}

	/**
	 * Parses the parameter bytes to set the value of this DeleteCert object.
	 * 
	 * @param cert
	 * @throws MalformedAPDUException 
	 */
	private synchronized void parseCertificate(byte[] cert) throws MalformedAPDUException
	{
		try
		{		
			certMethodId = new byte[2];
			hashMethodId = new byte[2];
			keyId = new byte[8];
			publicExponent= new byte[4];
	        id = new byte[2];
	        length = new byte[2];
			ByteArrayInputStream bufferReader = new ByteArrayInputStream(cert) ;	
			//read length word
			bufferReader.read( length );
	        deleteCertLength = new Length( length );
	        int iLength = ((length[0] & 0xFF) << 8) + (length[1] & 0xFF);
	        if ( iLength != cert.length)
	        {	        
	        	throw new MalformedAPDUException( "length word in delete certificate does not match actual length" );
	        }	              
			keyType = (byte)bufferReader.read();            
            bufferReader.read(keyId);
            bufferReader.read( certMethodId );
            bufferReader.read( hashMethodId );
            bufferReader.read(length);
            publicKeyLength = new PublicKeyLength(length);
            bufferReader.read(length);
            certKeyLength = new CertKeyLength(length);
            algorithmId = (byte)bufferReader.read();
            bufferReader.read(length);
            exponentLength = new ExponentLength( length );            
            bufferReader.read(publicExponent);
        	attributes = new byte[76];
            bufferReader.read(attributes);
            mcdAttributes = new MCDAttributes( attributes );
        	attributes = new byte[AppAttributes.APP_ATTRIBUTES_LENGTH];
            bufferReader.read(attributes);
            appAttributes = new AppAttributes(attributes); 
            msmAppPermissions = new MSMAppPermissions(mcdAttributes, appAttributes);
            id = new byte[AppId.AID_LENGTH];
            bufferReader.read( id );
            appId = new AppId( id );
            int fixLen;
            if (certKeyLength.getDataLength() == 128) /*1K RSA key*/
            	fixLen = 56;
            else
            	fixLen = 24;
			int pk_top_len = publicKeyLength.getDataLength() - certKeyLength.getDataLength() +fixLen;
			int padding_len = certKeyLength.getDataLength() - publicKeyLength.getDataLength() - fixLen;
			// only one of the two can be positive
			if (pk_top_len >0){
				 padding_len=0;
			}
			else{
				 pk_top_len =0;
			}
			if (cert.length == APP_DELETE_CERT_3_4_HEADER_LENGTH+certKeyLength.getDataLength()+pk_top_len+padding_len){
				deleteCertificate = new byte[cert.length];
				System.arraycopy(cert, 0, deleteCertificate, 0, cert.length);
				signature = new byte[certKeyLength.getDataLength()]; //signature		
				bufferReader.read( signature );
				version = 0;				
			}
			else{
                randomSeed = new byte[RANDOM_SEED_LENGTH];
                bufferReader.read(randomSeed);
                deleteCertificate = new byte[cert.length];
				System.arraycopy(cert, 0, deleteCertificate, 0, cert.length);
				signature = new byte[ bufferReader.available() ]; //signature		
				bufferReader.read( signature );
				version = 1;				
			}
		}
	    catch (IOException ioe)
	    {
	    	throw new MalformedAPDUException("Exception: AppDeleteCert constructor-" + ioe.toString());
	    }
	}	

	/**
	 * @return Returns the delete certificate.
	 */
	public byte[]	getDeleteCert()
	{
		return deleteCertificate;
	}

	/**
	 * @return Returns the signature.
	 */	
	public byte[]	getSignature()
	{
		return signature;
	}

	/**
	 * @return Returns the delete certificate length.
	 */
	public Length getDeleteCertLength()	
	{
		return deleteCertLength;	
	}
	/**
	 * @return Returns the algorithmId.
	 */
	public byte getAlgorithmId() {
		return algorithmId;
	}
	/**
	 * @return Returns the appId.
	 */
	public AppId getAppId() {
		return appId;
	}
	/**
	 * @return Returns the certKeyLength.
	 */
	public CertKeyLength getCertKeyLength() {
		return certKeyLength;
	}
	/**
	 * @return Returns the certMethodId.
	 */
	public byte[] getCertMethodId() {
		return certMethodId;
	}
	/**
	 * @return Returns the exponentLength.
	 */
	public ExponentLength getExponentLength() {
		return exponentLength;
	}
	/**
	 * @return Returns the hashMethodId.
	 */
	public byte[] getHashMethodId() {
		return hashMethodId;
	}
	/**
	 * @return Returns the keyId.
	 */
	public byte[] getKeyId() {
		return keyId;
	}
	/**
	 * @return Returns the keyType.
	 */
	public byte getKeyType() {
		return keyType;
	}
	/**
	 * @return Returns the msmAppPermissions.
	 */
	public MSMAppPermissions getMSMAppPermissions() {
		return msmAppPermissions;
	}
	/**
	 * @return Returns the pubKeyLength.
	 */
	public PublicKeyLength getPubKeyLength() {
		return publicKeyLength;
	}
	/**
	 * @return Returns the publicExponent.
	 */
	public byte[] getPublicExponent() {
		return publicExponent;
	}
	/**
	 * @return Returns the randomSeed.
	 */
	public byte[] getRandomSeed() {
		return randomSeed;
	}
	/**
	 * @return Returns the version.
	 */
	public int getVersion() {
		return version;
	}

	
	/**
	 * @see com.evvalio.sdsextensions.translator.multos.interfaces.ApplicationDeleteCertificate#setSetMsmControlsDataDate(byte)
	 */
	public synchronized void setSetMsmControlsDataDate(byte validityDate) {
		m_setMsmControlsDataDate = validityDate;
	}
	
	/**
	 * @see com.evvalio.sdsextensions.translator.multos.interfaces.ApplicationDeleteCertificate#getSetMsmControlsDataDate()
	 */
	public byte getSetMsmControlsDataDate() {
		return m_setMsmControlsDataDate;
	}
}
