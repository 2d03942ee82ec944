package com.evvalio.sds.destination;

import com.evvalio.sds.databaseproject.QueryHelper;
import com.evvalio.sds.deliverypackage.DeliveryPackageResult;
import com.evvalio.standardinfrastructure.database.CursoredStreamIterator;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.math.BigDecimal;

import org.eclipse.persistence.expressions.Expression;
import org.eclipse.persistence.expressions.ExpressionBuilder;
import org.eclipse.persistence.queries.CursoredStream;
import org.eclipse.persistence.queries.ReadAllQuery;
import org.eclipse.persistence.sessions.Session;
import org.eclipse.persistence.sessions.UnitOfWork;

public class DestinationResult {

	// Possible Result Codes, Note: These result code values must remain stable must be persisted
	public static final int SUCCESS = 0;
	public static final int DP_FAILED = 1;
	public static final int DP_INCOMPLETE = 2;
	public static final int DP_INVALID = 3;
	public static final int DP_EXPIRED = 4;
	public static final int SERVER_FAILURE = 5;
	public static final int DP_DELIVERY_ALREADY_IN_PROGESS = 6;
	public static final int UNKNOWN_FAILURE = 7;

	private BigDecimal OID; //pk of the table row

	private int m_clientId = 0;
	private String m_cardId = null;
	private String m_destinationId = null;
	private String m_destinationScope = null;
	private int m_groupId = 0;

	public static final int UNKNOWN_NOTIFICATION = 0;
	public static final int POSTED_NOTIFICATION = 1;
	public static final int COMPLETE_NOTIFICATION = 2;

	// notification indicator, starts at unknown
	private int m_notificationType = UNKNOWN_NOTIFICATION;

	private int m_resultCode = UNKNOWN_FAILURE;

	private String m_resultMessage = null;

	private DeliveryPackageResult m_firstFailedDPResult = null;

	private DeliveryPackageResult deliveryPackageResult = null;

	
	public DestinationResult() {
	}


	public DestinationResult(short client, String destination, String destinationScope,
							String cardId, int resultCode,
							DeliveryPackageResult lastDPResult,
							String resultMessage) {

		this.m_clientId = client;
		this.m_destinationId = destination;
		this.m_destinationScope = destinationScope;
		this.m_cardId = cardId;
		this.m_resultCode = resultCode;
		this.m_resultMessage = resultMessage;
		this.m_groupId = 0;

		if (lastDPResult != null && ! lastDPResult.isSuccessful()) {
			m_firstFailedDPResult = lastDPResult;
		}

	}


	/**
	 * Ctor that build the destination result based on a delivery package result.
	 * Set the resultCode of the destinaion result to represent HOW the delivery
	 * package failed, if it did. If the delivery package delivered successfully,
	 * then the result code for this destinaion result is set to successful.
	 *
	 * @param lastDPResult the result of the last delivery package
	 */
	public DestinationResult(short client, String destination, String destinationScope,
			String cardId, DeliveryPackageResult lastDPResult) {

		this.m_clientId = client;
		this.m_destinationId = destination;
		this.m_destinationScope = destinationScope;
		this.m_cardId = cardId;
		this.m_groupId = 0;

		if (lastDPResult != null && ! lastDPResult.isSuccessful()) {
			m_firstFailedDPResult = lastDPResult;
		}

		if (lastDPResult != null && ! lastDPResult.isSuccessful()) {
			// delivery package result code 4 marks an expired package
			if (lastDPResult.getResultCode() == 4) {
				m_resultCode = DP_INVALID;
				m_resultMessage = "Delivery Package Is INVALID";
			}
			else {
				m_resultCode = DP_FAILED;
				m_resultMessage = "Delivery Package Failed Delivery";
			}
		}
		else {
			m_resultCode = SUCCESS;
			m_resultMessage = "Package Delivered Successfully";
		}
	}


	public static DestinationResult create(short client,
										   String destination, String destinationScope,
										   String cardId, int resultCode,
										   DeliveryPackageResult failedDPResult,
										   String resultMessage,
										   UnitOfWork uow) {

		DestinationResult dr =
		new DestinationResult(client,
							  destination, destinationScope,
							  cardId, resultCode,
							  failedDPResult,
							  resultMessage);

		Message.trace("DestinationResult.create(): DestinationResult created and persisted");

		return (DestinationResult)uow.registerNewObject(dr);
	}

	public static DestinationResult create(DestinationResult result, UnitOfWork uow) {
		DestinationResult dpr = (DestinationResult)uow.registerNewObject(result);
		Message.trace("DestinationResult.create(): Persisted existing DestinationResult Object");
		return dpr;
	}

	public static CursoredStreamIterator locateAll(UnitOfWork uow, short clientId) {
		Message.trace("DestinationResult:locateAll, clientId=" + clientId);

		ExpressionBuilder builder = new ExpressionBuilder();
		Expression exp = builder.get("m_clientId").equal(clientId);

		ReadAllQuery query = new ReadAllQuery(DestinationResult.class, exp);
		query.useCursoredStream();
		QueryHelper.setCacheOptionsOnQuery(query);

		Session session = uow.getParent();

		return new CursoredStreamIterator((CursoredStream)session.executeQuery(query));

	}


	/**
	 * @return Returns the destinationId.
	 */
	public  String getDestination() {
		return m_destinationId;
	}

	/**
	 * @return Returns the destinationScope.
	 */
	public  String getDestinationScope() {
		return m_destinationScope;
	}


	/**
	 * @return Returns the success.
	 */
	public  boolean getSuccess() {
		return (m_resultCode == SUCCESS);
	}

	/**
	 * @return Returns the cardId.
	 */
	public  String getCardId() {
		return m_cardId;
	}

	/**
	 * @return Returns the resultCode.
	 */
	public  int getResultCode() {
		return m_resultCode;
	}

	/**
	 * @return Returns the groupId.
	 */
	public  short getGroupId() {
		return (short)m_groupId;
	}

	/**
	 * @param dpResult The dpResultToSet.
	 */
	public  void setFirstFailedDPResult(DeliveryPackageResult dpResult) {
		m_firstFailedDPResult = dpResult;
	}

	/**
	 * @return Returns the first failed dp result delivered.
	 */
	public  DeliveryPackageResult getFirstFailedDPResult() {
		return m_firstFailedDPResult;
	}

	/**
	 * @param resultcode The resultcode to set.
	 */
	public  void setResultCode(int resultcode) {
		m_resultCode = resultcode;
	}

	/**
	 * Set the Notification Type that this result has. Values are:
	 *            UNKNOWN_NOTIFICATION 0
	 *            POSTED_NOTIFICATION  1
	 *            COMPLETE_NOTIFICATION 2
	 *
	 * @param type
	 */
	public synchronized void setNotificationType(int type) {
		m_notificationType = type;
	}

	public synchronized String getMessage() {
		return m_resultMessage;
	}


	public synchronized boolean isPostedNotification() {

		if (m_notificationType == POSTED_NOTIFICATION) {
			return true;
		}

		return false;
	}


	/**
	 * Translate the numeric result code into a string representation.
	 *
	 * @param resultCode
	 */
	public static String resultCodeToString(int resultCode) {

		switch (resultCode) {
		case SUCCESS:
			return "SUCCESS";

		case DP_FAILED:
			return "DP_FAILED";

		case DP_INCOMPLETE:
			return "DP_INCOMPLETE";

		case DP_INVALID:
			return "DP_INVALID";

		case DP_EXPIRED:
			return "DP_EXPIRED";

		case SERVER_FAILURE:
			return "SERVER_FAILURE";

		case DP_DELIVERY_ALREADY_IN_PROGESS:
			return "DP_DELIVERY_ALREADY_IN_PROGESS";

		case UNKNOWN_FAILURE:
			return "UNKNOWN_FAILURE";

		default:
			return "Error: unknown result code!";
		}
	}

	@Override
	public synchronized String toString() {
		final String success = (m_resultCode == SUCCESS) ? "SUCCESS" : "FAIL";
		final String description = "DestinationResult: "
					+ "Destination=(id=" + m_destinationId + ",scope=" + m_destinationScope + "), "
					+ ", cardId=" + m_cardId
					+ ", clientId=" + m_clientId
					+ ", result=" + success
					+ ", resultCode=" + m_resultCode + " (" + resultCodeToString(m_resultCode) + ")"
					+ ", message=" + m_resultMessage;
		return description;
	}

	public void setDeliveryPackageResult(DeliveryPackageResult deliveryPackageResult) {
		this.deliveryPackageResult = deliveryPackageResult;
	}

	public DeliveryPackageResult getDeliveryPackageResult() {
		return deliveryPackageResult;
	}
}
