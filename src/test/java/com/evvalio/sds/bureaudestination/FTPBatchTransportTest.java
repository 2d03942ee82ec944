/*
 * Runs an embedded Apache FtpServer on a free loopback port, sends a batch through
 * FTPBatchDispatcher into the user's outbound directory, then reads it back and deletes it with
 * FTPBatchReturnRetriever. The server's home is a temporary directory, so every remote effect is
 * checked directly on the local file system. The @Before method picks the port and starts the
 * server, and the @After method stops it after each test.
 */
package com.evvalio.sds.bureaudestination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A batch file goes to the bureau's FTP area on the configured port; the return retriever reads it back and deletes it. */
public class FTPBatchTransportTest {

	private FtpServer server;
	private File home;
	private int port;

	@Before
	public void startServer() throws Exception {
		home = Files.createTempDirectory("ftphome").toFile();
		// Created in advance because both clients are pointed at "outbound" as their remote
		// directory and the server is given only the home.
		new File(home, "outbound").mkdir();
		// Binding port 0 lets the OS pick a free port. The socket closes at once so the FTP server
		// can bind the same number, which then reaches both clients through setRemotePort.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = startServer(home, port);
	}

	/** Starts an FTP server on 127.0.0.1:port with the user "bureau" (password "secret") at home. */
	static FtpServer startServer(File home, int port) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("bureau");
		user.setPassword("secret");
		user.setHomeDirectory(home.getAbsolutePath());
		// WritePermission is what lets this user store and delete files, which the dispatch and
		// delete steps need.
		user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** A connection to the wrong port would wait for the FTP server for ever */
	@Test(timeout = 20000)
	public void dispatchesToTheSetPortThenRetrievesAndDeletes() throws Exception {
		byte[] batch = "DP-1;record\nDP-2;record\n".getBytes("US-ASCII");

		FTPBatchDispatcher dispatcher = new FTPBatchDispatcher("127.0.0.1", "bureau", "secret");
		dispatcher.setRemotePort(port);
		dispatcher.setRemoteDirectory("outbound");
		dispatcher.dispatch(new ByteArrayInputStream(batch), "42-batch");
		// The server resolves paths against the user's home, so the uploaded batch lands at
		// home/outbound/42-batch.
		File stored = new File(home, "outbound/42-batch");
		assertTrue(Arrays.equals(batch, Files.readAllBytes(stored.toPath())));

		FTPBatchReturnRetriever retriever = new FTPBatchReturnRetriever("127.0.0.1", "bureau", "secret", "42-batch");
		retriever.setRemotePort(port);
		retriever.setRemoteDirectory("outbound");
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		try (InputStream in = retriever.getBatchReturn()) {
			in.transferTo(read);
		}
		assertEquals(new String(batch, "US-ASCII"), read.toString("US-ASCII"));

		retriever.deleteBatchReturn();
		// The local file disappearing shows that deleteBatchReturn removed the remote file.
		assertFalse(stored.exists());
	}
}
