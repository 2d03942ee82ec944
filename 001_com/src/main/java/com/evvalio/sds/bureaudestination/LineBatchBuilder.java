package com.evvalio.sds.bureaudestination;

import org.apache.commons.net.ftp.FTPConnectionClosedException;
import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.SecureCryptoModuleException;
import com.evvalio.securecrypto.generickeyvalue.SCIFragOffset;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSet;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSetArray;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentType;
import com.evvalio.securecrypto.generickeyvalue.SCIKeyException;
import com.evvalio.sds.bureaudestination.exception.BadKeyException;
import com.evvalio.sds.bureaudestination.exception.DispatchException;
import com.evvalio.sds.bureaudestination.exception.FatalBatchBuildException;
import com.evvalio.sds.bureaudestination.exception.TransportException;
import com.evvalio.sds.cardoperation.AddOperation;
import com.evvalio.sds.cardoperation.CardOperation;
import com.evvalio.sds.cardoperation.CommandOperation;
import com.evvalio.sds.cardoperation.DeleteOperation;
import com.evvalio.sds.cardoperation.FragmentSet;
import com.evvalio.sds.cardoperation.OperationResult;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.FulfilmentDataStore;
import com.evvalio.sds.deliverypackage.exception.CardTerminalException;
import com.evvalio.sds.deliverypackage.exception.ExternalProblemException;
import com.evvalio.sds.deliverypackage.exception.InvalidArgumentException;
import com.evvalio.sds.deliverypackage.exception.InvalidDeliveryPackageException;
import com.evvalio.sds.deliverypackage.exception.VisitFailedException;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.security.AffinaSCI;
import com.evvalio.standardinfrastructure.security.EncryptedKey;
import com.evvalio.standardinfrastructure.security.MIEncryptedKey;
import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Iterator;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * The plain <code>BatchBuilder</code> (property
 * <code>sds.bureau.batch.builder.default</code>): a batch file is plain text,
 * one line per Delivery Package:
 * <pre>
 * scope|packageId|cardId|platform|operations|fulfilment|keys
 * </pre>
 * operations: <code>ADD:&lt;operationId&gt;:&lt;AID&gt;</code> or
 * <code>DEL:&lt;operationId&gt;:&lt;AID&gt;</code> joined by ';';
 * fulfilment: <code>name=value</code> joined by ';';
 * keys (only when the bureau requires keys in the DP): for each key of an
 * added application image, <code>&lt;operationId&gt;.&lt;n&gt;=&lt;hex&gt;</code>,
 * the key enciphered (3DES ECB) under the bureau's key named by the property
 * <code>sds.bureau.batch.keyname</code>, joined by ';'.
 * <p>
 * In the card id and the fulfilment values a '\', '|' or ';' is escaped by a
 * '\', and a line break is written <code>\n</code> (<code>\r</code>).
 * <p>
 * The records of a batch are held in memory until the batch is dispatched.
 */
public class LineBatchBuilder extends BatchBuilder
{
	/**
	 * Property naming the key of the bureau's security data set that enciphers the keys.
	 */
	public static final String KEY_NAME_PROPERTY = "sds.bureau.batch.keyname";

	// the bureau's key, null when the bureau needs no keys in the DP
	private MIEncryptedKey m_bureauKey = null;

	// the fields of the record being built
	private StringBuffer m_operations;
	private StringBuffer m_fulfilment;
	private StringBuffer m_keys;

	// the records of the batch
	private StringBuffer m_batch = new StringBuffer();

	/**
	 * Constructor for a batch bureau.
	 */
	public LineBatchBuilder( DeliveryPackage pkg, BatchBureau dest, File deliveryDir,
	                         boolean useXmlRef, BigDecimal dpVersionOID )
		throws ExternalProblemException, BadKeyException, InvalidDeliveryPackageException
	{
		super( pkg, dest, deliveryDir, useXmlRef, dpVersionOID );
		if ( dest.getKeysRequiredInDP() )
			m_bureauKey = bureauKey( dest.getNamedKey( System.getProperty( KEY_NAME_PROPERTY ) ) );
	}

	/**
	 * Constructor for a direct bureau.
	 */
	public LineBatchBuilder( DeliveryPackage pkg, DirectBureau dest, File deliveryDir,
	                         boolean useXmlRef, BigDecimal dpVersionOID )
		throws ExternalProblemException, BadKeyException, InvalidDeliveryPackageException
	{
		super( pkg, dest, deliveryDir, useXmlRef, dpVersionOID );
		if ( dest.getKeysRequiredInDP() )
			m_bureauKey = bureauKey( dest.getNamedKey( System.getProperty( KEY_NAME_PROPERTY ) ) );
	}

	private static MIEncryptedKey bureauKey( MIEncryptedKey key ) throws BadKeyException
	{
		if ( key == null )
			throw new BadKeyException( "The bureau has no key named by property " + KEY_NAME_PROPERTY
			                           + " (" + System.getProperty( KEY_NAME_PROPERTY ) + ")" );
		return key;
	}

	public String buildRecord( DeliveryPackage pkg, UnitOfWork uow )
		throws VisitFailedException, ExternalProblemException, FatalBatchBuildException
	{
		m_operations = new StringBuffer();
		m_fulfilment = new StringBuffer();
		m_keys = new StringBuffer();
		try
		{
			pkg.visit( this );
		}
		catch ( InvalidArgumentException | CardTerminalException e )
		{
			throw new VisitFailedException( "Unable to build the record of package " + pkg.getPackageId(), e );
		}
		return pkg.getScope().getName() + "|" + pkg.getPackageId() + "|" + escape( pkg.getCardId() ) + "|"
		       + pkg.getCardPlatform() + "|" + m_operations + "|" + m_fulfilment + "|" + m_keys;
	}

	public String buildRecordSingleDeliveryPackage( DeliveryPackage pkg, UnitOfWork uow )
		throws VisitFailedException, ExternalProblemException, FatalBatchBuildException
	{
		return buildRecord( pkg, uow );
	}

	public void build( DeliveryPackage pkg, UnitOfWork uow )
		throws VisitFailedException, ExternalProblemException, FatalBatchBuildException
	{
		build( buildRecord( pkg, uow ) );
	}

	/**
	 * Adds a record to the batch.
	 */
	public void build( String record )
	{
		m_batch.append( record ).append( '\n' );
	}

	public InputStream getStream()
	{
		try
		{
			return new ByteArrayInputStream( m_batch.toString().getBytes( "UTF-8" ) );
		}
		catch ( UnsupportedEncodingException e )
		{
			throw new IllegalStateException( e.toString() );
		}
	}

	public void release()
	{
		m_batch = new StringBuffer();
	}

	public void dispatch( BatchDispatcher dispatcher )
		throws FTPConnectionClosedException, TransportException, DispatchException
	{
		dispatcher.dispatch( getStream() );
		release();
	}

	/**
	 * In message delivery mode the batch goes to the bureau as the notifier's message:
	 * @return the records of the batch.
	 */
	public String dispatchMessage( BatchDispatcher dispatcher )
	{
		String records = m_batch.toString();
		release();
		return records;
	}

	//------------------------------- DeliveryVisitor --------------------------------------

	public boolean visitDeliveryPackage( DeliveryPackage delivPack )
	{
		return true;
	}

	public boolean visitFulfilmentData( FulfilmentDataStore fulfilmentData )
	{
		for ( Iterator iter = fulfilmentData.getElements(); iter.hasNext(); )
		{
			DataStoreElement element = ( DataStoreElement )iter.next();
			append( m_fulfilment, element.getName() + "=" + escape( element.getValue() ) );
		}
		return true;
	}

	public boolean visitAddOperation( AddOperation add ) throws ExternalProblemException
	{
		append( m_operations, "ADD:" + add.getId() + ":" + add.getAID() );
		if ( m_bureauKey != null && add.getAppletImage() != null && add.getAppletImage().getImageFragmentSets() != null )
		{
			int n = 0;
			for ( Iterator iter = add.getAppletImage().getImageFragmentSets(); iter.hasNext(); )
			{
				EncryptedKey key = ( ( FragmentSet )iter.next() ).getKey();
				append( m_keys, add.getId() + "." + ++n + "=" + encipher( key ) );
			}
		}
		return true;
	}

	public boolean visitDeleteOperation( DeleteOperation delete )
	{
		append( m_operations, "DEL:" + delete.getId() + ":" + delete.getAID() );
		return true;
	}

	public boolean visitCommandOperation( CommandOperation command )
	{
		return true;
	}

	public OperationResult getResult( CardOperation addOp )
	{
		return null;
	}

	public void apply()
	{
	}

	/**
	 * @return the hex of the key enciphered under the bureau's key
	 */
	private String encipher( EncryptedKey key ) throws ExternalProblemException
	{
		try
		{
			SCIFragmentSetArray frags = new SCIFragmentSetArray(
			        new SCIFragmentSet( key, new SCIFragOffset( 0, SCIFragmentType.WHOLE ) ) );
			return ByteArrayUtilities.stringify_nospaces(
			        new AffinaSCI().buildEncipher( new byte[key.getKeySize() / 8], m_bureauKey, CipherMode.ECB, null, frags ) );
		}
		catch ( SecureCryptoException | SecureCryptoModuleException | SCIKeyException e )
		{
			throw new ExternalProblemException( e.toString() );
		}
	}

	/**
	 * @return the value with its separators and line breaks escaped
	 */
	private static String escape( Object value )
	{
		return String.valueOf( value ).replace( "\\", "\\\\" ).replace( "|", "\\|" ).replace( ";", "\\;" )
		       .replace( "\n", "\\n" ).replace( "\r", "\\r" );
	}

	private static void append( StringBuffer field, String item )
	{
		if ( field.length() > 0 )
			field.append( ';' );
		field.append( item );
	}
}
