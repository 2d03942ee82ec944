package com.evvalio.sds.example;

import com.evvalio.sds.bureaudestination.GenericBureauReturnRequest;
import com.evvalio.sds.carddestination.CardDestination;
import com.evvalio.sds.carddestination.DeliveryVisitorFactory;
import com.evvalio.sds.carddestination.OnLineCardDestination;
import com.evvalio.sds.cardoperation.CardOperation;
import com.evvalio.sds.cardoperation.CardOperationImplDataStoreElement;
import com.evvalio.sds.cardoperation.SimpleAddOperation;
import com.evvalio.sds.cardoperation.SimpleDeleteOperation;
import com.evvalio.sds.cardsession.ClientInformation;
import com.evvalio.sds.deliverypackage.DeliveryPackage;
import com.evvalio.sds.deliverypackage.DeliveryPackageHelper;
import com.evvalio.sds.deliverypackage.DeliveryPackageState;
import com.evvalio.sds.deliverypackage.DeliveryVisitor;
import com.evvalio.sds.deliverypackage.FulfilmentDataStore;
import com.evvalio.sds.deliverypackage.FulfilmentDataStoreElement;
import com.evvalio.sds.deliverypackage.exception.CardTerminalException;
import com.evvalio.sds.destination.Destination;
import com.evvalio.sds.destination.DestinationManager;
import com.evvalio.sds.destination.DestinationResult;
import com.evvalio.sds.ejb.ext.ClientLocatorSetup;
import com.evvalio.sds.ejb.ext.ConfigSetup;
import com.evvalio.sds.stubs.card.SimulatedCardConnection;
import com.evvalio.sds.translator.apdu.CommandAPDU;
import com.evvalio.standardinfrastructure.database.AffinaTOPLinkSessionManager;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowEngineBean;
import com.evvalio.standardinfrastructure.distributedworkflow.WorkflowServices;
import com.evvalio.standardinfrastructure.multiissuer.Area;
import com.evvalio.standardinfrastructure.multiissuer.Scope;
import com.evvalio.standardinfrastructure.security.AffinaSCI;
import com.evvalio.standardinfrastructure.security.EncryptedKey;
import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.eclipse.persistence.sessions.UnitOfWork;

import net.cytelin.affina.globalplatform.card.TlsNsamNoDerivation;
import net.cytelin.affina.globalplatform.securechannel.GPSCP02I55SecureChannel;

/**
 * The example program: it plays the callers of the public entry points that
 * no class of the project calls. One command per caller:
 * <pre>
 * scp02 KEY COUNTER AID HOSTCHALLENGE   prints the SCP02 i=55 script
 * submit SCOPE AREA DEST PKG CARD PLATFORM [(add AID [image HEX]|delete AID) [psd NAME=VALUE]...]...   submits a package
 * online SCOPE DEST CARD               delivers the card's packages to the terminal stand-in
 * cancel SCOPE DEST PKG                 cancels a package at its destination
 * deliver SCOPE DEST                    requests the delivery of the packages staged at a bureau
 * return TYPE FILE                      processes the return file FILE of a bureau of TYPE
 * return-message FILE                   processes the bureau return message in FILE
 * </pre>
 * With -Dproperties.file=config/sds.properties it takes the server's settings, and it notifies the client
 * of its packages, as the server does.
 */
public class SDSExample {

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.out.println("usage: SDSExample scp02 KEY COUNTER AID HOSTCHALLENGE\n"
					+ "       SDSExample submit SCOPE AREA DEST PKG CARD PLATFORM [(add AID [image HEX]|delete AID) [psd NAME=VALUE]...]...\n"
					+ "       SDSExample online SCOPE DEST CARD\n"
					+ "       SDSExample cancel SCOPE DEST PKG\n"
					+ "       SDSExample deliver SCOPE DEST\n"
					+ "       SDSExample return TYPE FILE\n"
					+ "       SDSExample return-message FILE");
			return;
		}
		// Both setups run before the dispatch, so every command, scp02 included, runs with them
		// done.
		new ConfigSetup().containerStarted();
		new ClientLocatorSetup().containerStarted();
		if (args[0].equals("scp02")) {
			scp02(args);
		} else if (args[0].equals("submit")) {
			submit(args);
		} else if (args[0].equals("online")) {
			online(args);
		} else if (args[0].equals("cancel")) {
			cancel(args);
		} else if (args[0].equals("deliver")) {
			deliver(args);
		} else if (args[0].startsWith("return")) {
			bureauReturn(args);
		} else {
			System.out.println("unknown command " + args[0]);
		}
	}

	/**
	 * Opens an SCP02 i=55 channel (C-MAC and encryption) with KEY as the
	 * static ENC, MAC and DEK key and prints INITIALIZE UPDATE, EXTERNAL
	 * AUTHENTICATE and a wrapped GET STATUS.
	 */
	private static void scp02(String[] args) throws Exception {
		final byte[] hostChallenge = ByteArrayUtilities.byteify(args[4]);
		// The replacement Random overrides only nextBytes, so every request for random bytes gets
		// the host challenge. The challenge must be at least as long as the request, or arraycopy
		// throws.
		AffinaSCI.setRandom(new Random() {
			public void nextBytes(byte[] bytes) {
				System.arraycopy(hostChallenge, 0, bytes, 0, bytes.length);
			}
		});
		EncryptedKey key = new EncryptedKey(ByteArrayUtilities.byteify(args[1]));
		TlsNsamNoDerivation card = new TlsNsamNoDerivation(new byte[0], key, key, key);
		GPSCP02I55SecureChannel channel = new GPSCP02I55SecureChannel(card, (byte) 0,
				Integer.parseInt(args[2], 16), ByteArrayUtilities.byteify(args[3]), (byte) 3);
		channel.open();
		channel.sendCommand(new CommandAPDU(ByteArrayUtilities.byteify("80F24000"), ByteArrayUtilities.byteify("024F0000")));
		for (CommandAPDU command : channel.getCommands()) {
			System.out.println(ByteArrayUtilities.stringify_nospaces(command.getIsoCommand()));
		}
	}

	/**
	 * Builds a package for CARD (client 1, valid 30 days) with one add (its "ALU"
	 * image HEX, or a fixed small one) or delete per AID, stores it, submits it to DEST and commits.
	 */
	private static void submit(String[] args) throws Exception {
		UnitOfWork uow = AffinaTOPLinkSessionManager.getSession().acquireUnitOfWork();
		Scope scope = Scope.locate(uow, args[1]);
		Destination dest = DestinationManager.locateDestination(uow, args[1], args[3]);
		DeliveryPackage dp = new DeliveryPackage(args[4], args[5], (short) 1, Integer.parseInt(args[6]), 30, 0L, false);
		dp.setMessageStatus(DeliveryPackage.REQUEST_CATEGORY_TEST); // a bureau batches packages by status and type
		dp.setRequestType(DeliveryPackage.REQUEST_TYPE_CREATE);
		CardOperation op = null;
		int operations = 0;
		// Arguments are read in word/value pairs from index 7, and a trailing word without a value
		// is ignored. Any word other than psd, image or add is taken as delete. A psd or image
		// before the first add or delete throws NullPointerException, and an image after a delete
		// throws ClassCastException.
		for (int i = 7; i + 1 < args.length; i += 2) {
			if (args[i].equals("psd")) { // platform data of the operation before: NAME=int:N, NAME=key:HEX, NAME=hex:HEX or NAME=text
				String[] data = args[i + 1].split("=", 2);
				// The limit of 2 keeps any further '=' in the value, and a pair without '=' throws
				// ArrayIndexOutOfBoundsException. Integer.decode also takes hex, e.g. "int:0x10"
				// gives 16. A value with none of the three prefixes is stored as a String.
				op.setPlatformSpecificData(new CardOperationImplDataStoreElement(data[0],
						data[1].startsWith("int:") ? Integer.decode(data[1].substring(4))
								: data[1].startsWith("key:") ? new EncryptedKey(ByteArrayUtilities.byteify(data[1].substring(4)))
										: data[1].startsWith("hex:") ? ByteArrayUtilities.byteify(data[1].substring(4))
												: data[1]));
				continue;
			}
			if (args[i].equals("image")) { // the application image of the add before
				((SimpleAddOperation) op).setAppletImage(ByteArrayUtilities.byteify(args[i + 1]), "ALU");
				continue;
			}
			if (args[i].equals("add")) {
				SimpleAddOperation add = new SimpleAddOperation();
				add.setAID(args[i + 1]);
				// A later image pair replaces this fixed image.
				add.setAppletImage(ByteArrayUtilities.byteify("C4000401020304"), "ALU");
				op = add;
			} else {
				SimpleDeleteOperation delete = new SimpleDeleteOperation();
				delete.setAID(args[i + 1]);
				op = delete;
			}
			// Ids run OP1, OP2, ... in argument order and count only add and delete pairs.
			op.setId("OP" + ++operations);
			dp.addOperation(op);
		}
		FulfilmentDataStore fulfilment = new FulfilmentDataStore();
		fulfilment.addElement(new FulfilmentDataStoreElement("TextualPlasticNumber", args[5]));
		dp.setFulfilmentData(fulfilment);
		// The rest of the method uses the package that create returns, not the one built above.
		dp = DeliveryPackageHelper.create(dp, scope, Area.locate(uow, scope, args[2]), uow);
		dest.submitPackage(dp, null, uow, 0);
		uow.commit();
		System.out.println("package " + dp.getPackageId() + " " + DeliveryPackageState.getDescription(dp.getState()));
	}

	/**
	 * Cancels package PKG at destination DEST as its holder does (an online
	 * destination cancels only the newest package of the card) and commits.
	 */
	private static void cancel(String[] args) throws Exception {
		UnitOfWork uow = AffinaTOPLinkSessionManager.getSession().acquireUnitOfWork();
		Scope scope = Scope.locate(uow, args[1]);
		DestinationManager.locateDestination(uow, args[1], args[2]).cancelPackage(args[3], scope, false, uow);
		uow.commit();
		System.out.println("package " + args[3] + " cancelled");
	}

	/**
	 * "return" creates the return request of the return file FILE (in
	 * sds.bureau.return.dir) of a bureau of TYPE, "return-message" the request of the
	 * XML BureauReturnMessage in FILE; with its workflow stub, committed, as the
	 * missing return listener would. The engine of the server processes it.
	 */
	private static void bureauReturn(String[] args) throws Exception {
		UnitOfWork uow = AffinaTOPLinkSessionManager.getSession().acquireUnitOfWork();
		// The unit of work is set for the workflow calls and cleared only after the commit.
		WorkflowServices.setUnitOfWork(uow);
		GenericBureauReturnRequest request = args[0].equals("return")
				? GenericBureauReturnRequest.create(args[1], args[2], uow)
				: GenericBureauReturnRequest.create(null, new File(args[1]).getName(), Files.readAllBytes(new File(args[1]).toPath()), uow);
		WorkflowEngineBean.createWorkflowStub(request, (int) request.getPriority(), null);
		uow.commit();
		WorkflowServices.setUnitOfWork(null);
		System.out.println("return request " + request.getOID() + " created");
	}

	/**
	 * Requests the delivery of the packages staged at bureau DEST with the
	 * default destination listener of client 1, as the delivery requester would, and
	 * commits; the server's workflow engine then delivers them.
	 */
	private static void deliver(String[] args) throws Exception {
		UnitOfWork uow = AffinaTOPLinkSessionManager.getSession().acquireUnitOfWork();
		WorkflowServices.setUnitOfWork(uow);
		Object request = DestinationManager.locateDestination(uow, args[1], args[2]).deliverPackages(
				DestinationManager.getInstance().getDefaultDestinationListener((short) 1, uow), (short) 1, uow, 5);
		uow.commit();
		WorkflowServices.setUnitOfWork(null);
		System.out.println(request == null ? "nothing to deliver" : "delivery requested");
	}

	/**
	 * Plays the online delivery bean for CARD at the online card destination
	 * DEST: requests delivery, delivers to the card in the terminal stand-in until
	 * the delivery ends, commits and prints the destination result.
	 */
	private static void online(String[] args) throws Exception {
		UnitOfWork uow = AffinaTOPLinkSessionManager.getSession().acquireUnitOfWork();
		CardDestination card = ((OnLineCardDestination) DestinationManager.locateDestination(uow, args[1], args[2])).requestDelivery(args[3], uow);
		// This commits the delivery request but keeps the unit of work open for the delivery loop
		// and the final commit.
		uow.commitAndResume();
		DeliveryVisitor visitor = DeliveryVisitorFactory.getInstance().createVisitor(args[3], card.getPlatform(uow),
				new ClientInformation(), new SimulatedCardConnection(args[3]));
		DestinationResult result = null;
		try {
			// A null result means the delivery is still going on, so deliverPackages is called
			// again.
			while (result == null) {
				result = card.deliverPackages(visitor, uow);
			}
			System.out.println(result);
		} catch (CardTerminalException e) {
			// After a terminal failure the delivery is ended here, and the commit below still
			// runs.
			card.terminateDeliverPackages(uow);
			System.out.println("terminal failure " + e.getFailCode() + ": " + e.getMessage());
		}
		uow.commit();
	}
}
