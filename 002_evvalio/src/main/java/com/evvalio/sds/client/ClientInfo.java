package com.evvalio.sds.client;

import com.evvalio.sds.exception.DuplicateDBObjectException;
import com.evvalio.sds.exception.InvalidArgumentException;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.math.BigDecimal;
import java.util.Vector;

import org.eclipse.persistence.expressions.ExpressionBuilder;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * The persistent record of an SDS client: the references (IORs) of its default
 * package listener and default destination listener.
 */
public class ClientInfo
{
	/** OID of the record. */
	private BigDecimal m_primaryKey;

	/** Identifier of the client. */
	private short m_clientId;

	/** Reference of the client's default package listener, null if none. */
	private String m_packageListener;

	/** Reference of the client's default destination listener, null if none. */
	private String m_destinationListener;

	public ClientInfo()
	{
	}

	private ClientInfo(short clientId)
	{
		m_clientId = clientId;
	}

	/**
	 * Locates the record of a client.
	 *
	 * @param uow UnitOfWork to read with.
	 * @param clientId identifier of the client.
	 * @return the record, or null if the client has none.
	 * @throws DuplicateDBObjectException if the client has more than one record.
	 */
	public static ClientInfo locate(UnitOfWork uow, short clientId) throws DuplicateDBObjectException
	{
		ExpressionBuilder builder = new ExpressionBuilder();
		Vector clients = uow.readAllObjects(ClientInfo.class, builder.get("m_clientId").equal(clientId));
		if (clients.size() > 1) {
			Message.alarm("Found multiple Client Info records for clientId=" + clientId);
			throw new DuplicateDBObjectException("Found multiple Client Info records for clientId=" + clientId);
		}
		return clients.isEmpty() ? null : (ClientInfo) clients.elementAt(0);
	}

	/**
	 * Records the listeners of a client, creating its record if it has none.
	 * A null listener leaves the recorded one unchanged.
	 *
	 * @param clientId identifier of the client.
	 * @param packageListener reference of the package listener, or null.
	 * @param destinationListener reference of the destination listener, or null.
	 * @param other not recorded (callers pass "&lt;null&gt;").
	 * @param uow UnitOfWork to register the record in.
	 * @throws InvalidArgumentException declared for the callers; not thrown here.
	 * @throws DuplicateDBObjectException if the client has more than one record.
	 */
	public static void createOrUpdate(short clientId, String packageListener, String destinationListener,
			String other, UnitOfWork uow) throws InvalidArgumentException, DuplicateDBObjectException
	{
		ClientInfo client = locate(uow, clientId);
		if (client == null) {
			client = (ClientInfo) uow.registerNewObject(new ClientInfo(clientId));
		}
		if (packageListener != null) {
			client.setPackageListener(packageListener);
		}
		if (destinationListener != null) {
			client.setDestinationListener(destinationListener);
		}
	}

	public String getPackageListener()
	{
		return m_packageListener;
	}

	public void setPackageListener(String packageListener)
	{
		m_packageListener = packageListener;
	}

	public String getDestinationListener()
	{
		return m_destinationListener;
	}

	public void setDestinationListener(String destinationListener)
	{
		m_destinationListener = destinationListener;
	}
}
