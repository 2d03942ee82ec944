/*
 * Delivers packages staged at an online card destination to a SimulatedCardConnection, then checks
 * the results and the commands sent. The class setup creates an H2 database with scope SDS1, area
 * AREA1 and destination ONLINE1, and it sets the card's static key property. Each test stages a
 * package with submit. It then calls deliver, which requests delivery and drives deliverPackages
 * until a result comes back, and which records every command APDU of each card script as a hex
 * string in commands. The assertions check result codes, the leading bytes of chosen commands, and
 * the failures for a wrong key, an error status and a wrong card.
 */
package com.evvalio.sds.carddestination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.persistence.sessions.UnitOfWork;
import org.junit.BeforeClass;
import org.junit.Test;

import com.evvalio.sds.cardoperation.CardOperation;
import com.evvalio.sds.cardoperation.CardOperationImplDataStoreElement;
import com.evvalio.sds.cardoperation.SimpleAddOperation;
import com.evvalio.sds.cardoperation.SimpleDeleteOperation;
import com.evvalio.sds.cardsession.ClientInformation;
import com.evvalio.sds.configbeans.OnLineCardDestinationBean;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.DeliveryPackageHelper;
import com.evvalio.sds.deliverypackage.DeliveryVisitor;
import com.evvalio.sds.deliverypackage.exception.CardTerminalException;
import com.evvalio.sds.destination.DestinationResult;
import com.evvalio.sds.destination.exception.DeliveryInProgressException;
import com.evvalio.sds.ejb.online.DeliveryMessage;
import com.evvalio.sds.stubs.card.SimulatedCardConnection;
import com.evvalio.sds.translator.apdu.CommandAPDU;
import com.evvalio.sds.translator.utils.ByteArrayUtilities;
import com.evvalio.sdsextensions.cardsession.hyperion.SCMLUtilities;
import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.EncDec;
import com.evvalio.standardinfrastructure.configbeans.VersionHeaderBean;
import com.evvalio.standardinfrastructure.database.AffinaTOPLinkSessionManager;
import com.evvalio.standardinfrastructure.multiissuer.Area;
import com.evvalio.standardinfrastructure.multiissuer.Scope;
import com.evvalio.standardinfrastructure.security.AffinaSCI;
import com.evvalio.standardinfrastructure.security.EncryptedKey;

/**
 * Packages staged at an online card destination are delivered to the card in the terminal stand-in, as the
 * example's "online" command delivers them.
 */
public class OnLineDeliveryTest {
	/**
	 * Used in two ways: to derive the card's static key in setup, and unchanged as the auth and
	 * MAC keys in the operation data. One test also sets it as the card key to force a mismatch.
	 */
	private static final String MASTER_KEY = "407269C2C00616003BC165B759A6D2B7";
	private static final String AID = "A000000003000001";
	/**
	 * Built from three hex parts. The wrong-card check uses replace on it to get a different card
	 * id.
	 */
	private static final String MULTOS_CARD = "4D554C544F53" + "00000001" + "0000000000000001";

	/**
	 * Read once in setup and shared by all tests. Each use registers it in a new unit of work so
	 * that changes commit through that unit.
	 */
	private static OnLineCardDestination online;
	/**
	 * Filled by the terminal's sendMessage override. JUnit creates a new instance for each test
	 * method, so each test sees only its own commands.
	 */
	private final List<String> commands = new ArrayList<String>();

	@BeforeClass
	public static void database() throws Exception {
		File dir = Files.createTempDirectory("sds-online").toFile();
		// Set before the first getSession call so that the session works on a new database file in
		// a temporary directory.
		System.setProperty("sds.db.url", "jdbc:h2:file:" + dir.getAbsolutePath() + "/sds;AUTO_SERVER=TRUE");
		UnitOfWork uow = AffinaTOPLinkSessionManager.getSession().acquireUnitOfWork();
		Scope scope = (Scope) uow.registerNewObject(new Scope("SDS1"));
		uow.registerNewObject(new Area(scope, "AREA1"));
		// Scope and area are committed in their own unit of work before the destination is created
		// with a header that names SDS1 and AREA1.
		uow.commit();
		uow = AffinaTOPLinkSessionManager.getSession().acquireUnitOfWork();
		OnLineCardDestinationBean bean = new OnLineCardDestinationBean();
		VersionHeaderBean header = new VersionHeaderBean();
		header.setId("ONLINE1");
		header.setScopeName("SDS1");
		header.setAreaName("AREA1");
		bean.setHeader(header);
		OnLineCardDestination.create(uow, bean);
		uow.commit();
		// readObject with no selection returns the single destination committed just above.
		online = (OnLineCardDestination) AffinaTOPLinkSessionManager.getSession().readObject(OnLineCardDestination.class);
		// the card's static key: the master key diversified with the card's data 00..09
		System.setProperty("sds.card.statickey", ByteArrayUtilities.stringify(new AffinaSCI().cipherImage(
				ByteArrayUtilities.byteify("00010203040506070809000000000000"), EncDec.encrypt, key(), CipherMode.CBC, new byte[8])));
	}

	/**
	 * Wraps the master key bytes anew on each call, so the setup and each operation get their own
	 * EncryptedKey object.
	 */
	private static EncryptedKey key() {
		return new EncryptedKey(ByteArrayUtilities.byteify(MASTER_KEY));
	}

	private static void data(CardOperation op, String name, Object value) {
		op.setPlatformSpecificData(new CardOperationImplDataStoreElement(name, value));
	}

	/** Stages a package with one operation; a JavaCard operation gets the secure channel's platform data. */
	private void submit(String packageId, String cardId, int platform, CardOperation op) throws Exception {
		op.setId("OP1");
		// Only platform 1, which the multos tests use, skips these six entries; platforms 2 and 3
		// get them all.
		if (platform != 1) {
			data(op, "SecurityDomainAID", "A000000003000000");
			data(op, "VOPKeySetVersion", Integer.valueOf(1));
			data(op, "VOPKeySetIndex", Integer.valueOf(1));
			data(op, "SecurityLevel", Integer.valueOf(1));
			data(op, "VOPMKauthKey", key());
			data(op, "VOPMKMacKey", key());
		}
		DeliveryPackage dp = new DeliveryPackage(packageId, cardId, (short) 1, platform, 30, 0L, false);
		dp.addOperation(op);
		UnitOfWork uow = AffinaTOPLinkSessionManager.getSession().acquireUnitOfWork();
		Scope scope = Scope.locate(uow, "SDS1");
		// The package returned by DeliveryPackageHelper.create is the one submitted to the
		// destination registered in the same unit of work, so the package and its staging commit
		// together.
		dp = DeliveryPackageHelper.create(dp, scope, Area.locate(uow, scope, "AREA1"), uow);
		((OnLineCardDestination) uow.registerObject(online)).submitPackage(dp, null, uow, 0);
		uow.commit();
	}

	/**
	 * The instance AID is the load-file AID followed by "01", and the install parameters are added
	 * as platform data. Both JavaCard platforms use this operation.
	 */
	private SimpleAddOperation javaCardAdd() throws Exception {
		SimpleAddOperation add = new SimpleAddOperation();
		add.setAID(AID + "01");
		add.setAppletImage(ByteArrayUtilities.byteify("C4000401020304"), "ALU");
		data(add, "InstallRefControlParam", Integer.valueOf(0x0E));
		data(add, "AidLoadFile", AID);
		data(add, "AidWithinLoadFile", AID + "01");
		data(add, "InstallEndDataField", "01000000");
		return add;
	}

	/** Requests delivery for the card and delivers until the destination has a result, as the example does. */
	private DestinationResult deliver(String cardId, String cardInTerminal) throws Exception {
		UnitOfWork uow = AffinaTOPLinkSessionManager.getSession().acquireUnitOfWork();
		// requestDelivery returns the card's destination. commitAndResume saves the request and
		// keeps the unit of work open for the delivery loop.
		CardDestination card = ((OnLineCardDestination) uow.registerObject(online)).requestDelivery(cardId, uow);
		uow.commitAndResume();
		// The terminal is built with the id of the card it holds, which may differ from cardId.
		// The override parses each message's script as SCML and records its APDUs before the
		// normal send.
		SimulatedCardConnection terminal = new SimulatedCardConnection(cardInTerminal) {
			public void sendMessage(DeliveryMessage msg) {
				try {
					SCMLUtilities scml = new SCMLUtilities(cardId);
					for (Object apdu : scml.SCMLToApduList(scml.parseSCML(new ByteArrayInputStream(msg.getCardScript().getScript()))))
						commands.add(ByteArrayUtilities.stringify(((CommandAPDU) apdu).getIsoCommand()));
				} catch (Exception e) {
					// Wrapped unchecked because the overridden sendMessage declares no checked
					// exception, so a parse failure ends the delivery.
					throw new IllegalStateException(e);
				}
				super.sendMessage(msg);
			}
		};
		DeliveryVisitor visitor = DeliveryVisitorFactory.getInstance().createVisitor(cardId, card.getPlatform(uow),
				new ClientInformation(), terminal);
		DestinationResult result = null;
		// A null return means there is no result yet, so deliverPackages is called again with the
		// same visitor and unit of work.
		while (result == null) {
			result = card.deliverPackages(visitor, uow);
		}
		uow.commit();
		return result;
	}

	@Test
	public void javaCard21AddOpensTheSecureChannelAndMacsEveryLaterApdu() throws Exception {
		submit("JC1", "JCARD1", 3, javaCardAdd());
		DestinationResult result = deliver("JCARD1", "JCARD1");

		assertEquals(0, result.getResultCode());
		assertEquals(0, result.getDeliveryPackageResult().getResultCode());
		// The first two commands have their own prefixes. From the third command on, every command
		// must start with 84, which the loop below checks one by one.
		assertTrue(commands.get(0).startsWith("00A40400"));
		assertTrue(commands.get(1).startsWith("80500101"));
		assertTrue(commands.get(2).startsWith("84820100"));
		assertTrue(commands.get(3).startsWith("84E602"));
		assertTrue(commands.get(commands.size() - 1).startsWith("84E60C"));
		for (String command : commands.subList(2, commands.size()))
			assertTrue(command, command.startsWith("84"));
	}

	@Test
	public void javaCard205AddIsInstalledForLoadWithItsDap() throws Exception {
		SimpleAddOperation add = javaCardAdd();
		// With this platform data present, the fourth command has to contain these eight bytes
		// preceded by 08.
		data(add, "JavaCardDap", "1122334455667788");
		// Platform 2 takes the other JavaCard path, yet its second command still starts like the
		// platform 3 case.
		submit("JC5", "JCARD5", 2, add);
		DestinationResult result = deliver("JCARD5", "JCARD5");

		assertEquals(0, result.getDeliveryPackageResult().getResultCode());
		assertTrue(commands.get(1).startsWith("80500101"));
		assertTrue(commands.get(3), commands.get(3).startsWith("84E602") && commands.get(3).contains("081122334455667788"));
	}

	@Test
	public void aWrongCardCryptogramFailsThePackage() throws Exception {
		submit("JC2", "JCARD2", 3, javaCardAdd());
		String cardKey = System.getProperty("sds.card.statickey");
		// Replaces the derived key with the master key itself. The finally block puts the setup
		// value back because the property is process-wide and later tests depend on it.
		System.setProperty("sds.card.statickey", MASTER_KEY);
		try {
			DestinationResult result = deliver("JCARD2", "JCARD2");
			assertNotEquals(0, result.getResultCode());
			assertTrue(result.getDeliveryPackageResult().getMessage(), result.getDeliveryPackageResult().getMessage().contains("crytogram"));
			// Only two commands go out, so delivery stops before any command carrying the 84
			// prefix is sent.
			assertEquals(2, commands.size());
		} finally {
			System.setProperty("sds.card.statickey", cardKey);
		}
	}

	@Test
	public void anErrorStatusOnADeleteGivesTheTranslatorsFailureCode() throws Exception {
		SimpleDeleteOperation delete = new SimpleDeleteOperation();
		delete.setAID(AID);
		data(delete, "DeleteParam", Integer.valueOf(0));
		submit("JC3", "JCARD3", 3, delete);
		// Set only around this delivery and cleared in the finally block, because any delivery in
		// the process would see it.
		System.setProperty("sds.card.error", "E4:6985");
		try {
			DestinationResult result = deliver("JCARD3", "JCARD3");
			assertEquals(3, result.getDeliveryPackageResult().getFirstFailedOperationResult().getFailureCode());
		} finally {
			System.clearProperty("sds.card.error");
		}
	}

	private SimpleAddOperation multosAdd() throws Exception {
		SimpleAddOperation add = new SimpleAddOperation();
		add.setAID(AID);
		add.setAppletImage(ByteArrayUtilities.byteify("0000000000000000" + "000101" + "00000000000000000000"), "ALU");
		// The array holds 290 bytes. (byte) 290 keeps only the low eight bits, so index 1 holds 34
		// (290 − 256), and index 0 holds 1.
		byte[] alc = new byte[290];
		alc[1] = (byte) 290;
		alc[0] = 1;
		data(add, "ALC", alc);
		return add;
	}

	@Test
	public void multosAddChecksTheCardId() throws Exception {
		submit("M1", MULTOS_CARD, 1, multosAdd());
		DestinationResult result = deliver(MULTOS_CARD, MULTOS_CARD);
		assertEquals(0, result.getResultCode());
		// A multos delivery has no 84-prefixed commands. Its second, third and last commands carry
		// their own fixed prefixes.
		assertTrue(commands.get(1).startsWith("80000000"));
		assertTrue(commands.get(2).startsWith("BE12"));
		assertTrue(commands.get(commands.size() - 1).startsWith("BE16"));

		// Each "01" is replaced with "02", giving a package for another card id while the terminal
		// still holds MULTOS_CARD.
		String other = MULTOS_CARD.replace("01", "02");
		submit("M2", other, 1, multosAdd());
		try {
			// The mismatch comes out of deliver as a CardTerminalException with fail code 5, not
			// as a DestinationResult.
			deliver(other, MULTOS_CARD);
			fail("delivered to another card");
		} catch (CardTerminalException e) {
			assertEquals(5, e.getFailCode());
		}
	}

	@Test
	public void aSecondRequestWhileDeliveringIsRefused() throws Exception {
		submit("JC4", "JCARD4", 3, javaCardAdd());
		// The first request is committed so the destination records a delivery in progress for
		// JCARD4. The same request in a new unit of work must then throw
		// DeliveryInProgressException.
		UnitOfWork uow = AffinaTOPLinkSessionManager.getSession().acquireUnitOfWork();
		((OnLineCardDestination) uow.registerObject(online)).requestDelivery("JCARD4", uow);
		uow.commit();
		uow = AffinaTOPLinkSessionManager.getSession().acquireUnitOfWork();
		try {
			((OnLineCardDestination) uow.registerObject(online)).requestDelivery("JCARD4", uow);
			fail("a second delivery was started");
		} catch (DeliveryInProgressException expected) {
		}
	}
}
