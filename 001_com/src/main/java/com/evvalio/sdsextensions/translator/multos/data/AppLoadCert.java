package com.evvalio.sdsextensions.translator.multos.data;

import com.evvalio.sds.translator.apdu.Exception.MalformedAPDUException;
import com.evvalio.sdsextensions.translator.multos.interfaces.ApplicationLoadCertificate;

import java.io.ByteArrayInputStream;
import java.io.Serializable;

public class AppLoadCert implements Serializable, ApplicationLoadCertificate
{	
	public int version;
	private byte[] loadCertificate;
	private Length loadCertLength;
	private PublicKeyLength publicKeyLength;
	private CertKeyLength certKeyLength;
	private ExponentLength exponentLength;
	private CodeSize codeSize;
	private DataSize dataSize;
	private SessionDataSize sessionDataSize;
	private DirFileRecordSize dirSize;
	private FciRecSize fciSize;
	private FileModeType fileModeType;		
	private AppId appId;	
	private MSMAppPermissions msmAppPermissions;
	private MCDAttributes mcdAttributes;
	private AppAttributes appAttributes;
	
	private byte keyType;
	private byte algorithmId;
	private byte appATRType;
	private byte verifyCert;
	private byte verifyKTU;	
	private byte appCodeHashLength;	
	private byte[] certMethodId;
	private byte[] hashMethodId; 
	private byte[] keyId;
	private byte[] publicExponent;
	private byte[] appPrimitiveType;
	private byte[] signature;
	private byte[] id;
	private byte[] length;
	private byte[] attributes;
	private byte[] appCodeHash;
	private byte[] accessList;
	private byte[] randomSeed;
	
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
	// followed by random seed, file mode, sizes, flags, access list and code hash

	public final static int APP_LOAD_CERT_3_4_HEADER_LENGTH = 153; // Multos 3,4
	public final static int APP_LOAD_CERT_4_HEADER_LENGTH = 170; // Multos 4
	public final static int KEY_ID_LENGTH = 8;
	public final static int PUBLIC_EXP_LENGTH = 4;
	public final static int RANDOM_SEED_LENGTH = 8;
	public final static int ID_LENGTH = 2;
    
	/**
	 * Constructor
	 * 
	 * @param loadCertificate byte[]  The actual load certificate
	 */
	public AppLoadCert(byte[] loadCertificate
					  )throws MalformedAPDUException
	{
		try
		{		
			certMethodId = new byte[2];
			hashMethodId = new byte[2];
			keyId = new byte[8];
			publicExponent= new byte[4];
	        id = new byte[2];
	        length = new byte[2];
			
			ByteArrayInputStream bufferReader = new ByteArrayInputStream(loadCertificate) ;	
			//read length word
			bufferReader.read( length );
	        loadCertLength = new Length( length );        
            //read key type.
			keyType = (byte)bufferReader.read();
            //read key Id
            bufferReader.read(keyId);
            bufferReader.read( certMethodId );
            bufferReader.read( hashMethodId );
            // read public key length.
            bufferReader.read(length);
            publicKeyLength = new PublicKeyLength(length);
            bufferReader.read(length);
            // read cert key length.
            certKeyLength = new CertKeyLength(length);
            algorithmId = (byte)bufferReader.read();
            // read exponent length
            bufferReader.read(length);
            exponentLength = new ExponentLength( length );            
            // read public exponent
            bufferReader.read(publicExponent);
            //read attributes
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
			if (pk_top_len >0){
				 padding_len=0;
			}
			else{
				 pk_top_len =0;
			}
			// the MULTOS 3,4 layout has no random seed and no code hash (version 0)
			if (loadCertificate.length != APP_LOAD_CERT_3_4_HEADER_LENGTH+certKeyLength.getDataLength()+pk_top_len+padding_len){
				randomSeed = new byte[RANDOM_SEED_LENGTH];
	            bufferReader.read(randomSeed);
	            version = 1;
			}
            fileModeType = new FileModeType((byte)bufferReader.read());
   	
            bufferReader.read(length);
            codeSize = new CodeSize(length);
            
            bufferReader.read(length);
            dataSize = new DataSize(length);
            
            bufferReader.read(length);
            sessionDataSize = new SessionDataSize(length);
            
            bufferReader.read(length);
            dirSize = new DirFileRecordSize(length);
            
            
            bufferReader.read(length);
            fciSize = new FciRecSize(length);

            appATRType=(byte)bufferReader.read();
            
            verifyCert=(byte)bufferReader.read();
            
            verifyKTU=(byte)bufferReader.read();
            
            accessList = new byte[AdditionalData.ACCESS_LIST_LENGTH];
            bufferReader.read( accessList );
           
            if (version == 1)
            	appCodeHashLength=(byte)bufferReader.read();
            
            if(appCodeHashLength!=0){
            	  appCodeHash = new byte[appCodeHashLength];
            	  bufferReader.read( appCodeHash );
            }
                
                this.loadCertificate = new byte[loadCertificate.length];
				System.arraycopy(loadCertificate, 0, this.loadCertificate, 0, loadCertificate.length);
				signature = new byte[ bufferReader.available() ]; //signature		
				bufferReader.read( signature );
		}
		catch (ArrayIndexOutOfBoundsException aioobe) {
			 throw new MalformedAPDUException("Invalid Application Load Certificate length");
		} catch (NegativeArraySizeException nase) {
			 throw new MalformedAPDUException("Invalid Application Load Certificate length");
		} catch (IndexOutOfBoundsException ioobe) {
			 throw new MalformedAPDUException("Invalid Application Load Certificate length");
		}
		
		catch (Throwable t)
		{									
			throw new MalformedAPDUException("Invalid Load Certificate: " + t.toString());
		}
	}	

	/**
	 * @return Returns the load certificate.
	 */
	public byte[] getLoadCert()
	{
		return loadCertificate;
	}

	/**
	 * @return Returns the signature.
	 */	
	public byte[] getSignature()
	{
		return signature;
	}

	/**
	 * @return Returns the load certificate length.
	 */
	public Length getLoadCertLength()	
	{
		return loadCertLength;	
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
	 * @return Returns the fileModeType.
	 */
	public FileModeType getFileModeType() {
		return fileModeType;
	}
	/**
	 * @return Returns the appATRType.
	 */
	public byte getAppATRType() {
		return appATRType;
	}
	/**
	 * @return Returns the verifyKTU.
	 */
	public byte getVerifyKTU() {
		return verifyKTU;
	}
	/**
	 * @return Returns the appPrimitiveType.
	 */
	public byte[] getAppPrimitiveType() {
		return appPrimitiveType;
	}
	/**
	 * @return Returns the verifyCert.
	 */
	public byte getVerifyCert() {
		return verifyCert;
	}
	/**
	 * @return Returns the accessList.
	 */
	public byte[] getAccessList() {
		return accessList;
	}
	/**
	 * @return Returns the codeSize.
	 */
	public CodeSize getCodeSize() {
		return codeSize;
	}
	/**
	 * @return Returns the dataSize.
	 */
	public DataSize getDataSize() {
		return dataSize;
	}
	/**
	 * @return Returns the sessionDataSize.
	 */
	public SessionDataSize getSessionDataSize() {
		return sessionDataSize;
	}
	/**
	 * @return Returns the dirSize.
	 */
	public DirFileRecordSize getDirSize() {
		return dirSize;
	}
	/**
	 * @return Returns the fciSize.
	 */
	public FciRecSize getFciSize() {
		return fciSize;
	}
	/**
	 * @return Returns the appCodeHash.
	 */
	public byte[] getAppCodeHash() {
		return appCodeHash;
	}
	
	/**
	 * @return Returns length of  the appCodeHash.
	 */
	public byte getAppCodeHashLen() {
		return appCodeHashLength;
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
}
