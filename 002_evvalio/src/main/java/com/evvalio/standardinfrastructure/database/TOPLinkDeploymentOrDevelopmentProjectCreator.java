package com.evvalio.standardinfrastructure.database;

import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.persistence.platform.database.H2Platform;
import org.eclipse.persistence.sessions.DatabaseLogin;
import org.eclipse.persistence.sessions.DatabaseSession;
import org.eclipse.persistence.sessions.Project;
import org.eclipse.persistence.tools.schemaframework.DefaultTableGenerator;
import org.eclipse.persistence.tools.schemaframework.SchemaManager;

/**
 * Builds the TopLink project (the Java project class named by the setting
 * TOPLinkDeploymentKey), logs it in with the database settings and creates the
 * tables of its descriptors that are missing.
 *
 * Settings (system properties):
 * sds.db.url       JDBC URL, default jdbc:h2:file:./data/sds;AUTO_SERVER=TRUE
 * sds.db.user      user, default sa
 * sds.db.password  password, plain or as encryptPassword makes it; default empty
 */
public class TOPLinkDeploymentOrDevelopmentProjectCreator
{
	/**
	 * Marks a password made by encryptPassword.
	 */
	private static final String ENCRYPTED_PREFIX = "ENC(";
	private static final String ENCRYPTED_SUFFIX = ")";

	/**
	 * The AES key of the password encryption.
	 */
	private static final byte[] PASSWORD_KEY = "SDS-TopLink-Pw-K".getBytes(StandardCharsets.US_ASCII);

	private static final String CIPHER = "AES/CBC/PKCS5Padding";

	/**
	 * Builds the project, logs in and creates the missing tables.
	 * @return the logged-in session
	 */
	public static DatabaseSession createSession()
	{
		String projectClass = System.getProperty("TOPLinkDeploymentKey", "com.evvalio.sds.databaseproject.toplinkproject");
		Project project;
		try
		{
			project = (Project) Class.forName(projectClass).getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Cannot build the TopLink project " + projectClass, e);
		}

		DatabaseLogin login = new DatabaseLogin();
		login.usePlatform(new H2Platform());
		login.setDriverClassName("org.h2.Driver");
		login.setConnectionString(System.getProperty("sds.db.url", "jdbc:h2:file:./data/sds;AUTO_SERVER=TRUE"));
		login.setUserName(System.getProperty("sds.db.user", "sa"));
		String password = System.getProperty("sds.db.password", "");
		if (password.startsWith(ENCRYPTED_PREFIX))
		{
			password = decryptPassword(password);
		}
		login.setPassword(password);
		project.setLogin(login);

		DatabaseSession session = project.createDatabaseSession();
		session.setLogLevel(org.eclipse.persistence.logging.SessionLog.WARNING);
		session.login();
		Message.trace("Logged in to " + login.getConnectionString() + " with project " + projectClass);

		SchemaManager schemaManager = new SchemaManager(session);
		new DefaultTableGenerator(project, false).generateDefaultTableCreator().extendTables(session, schemaManager);
		schemaManager.createSequences();
		return session;
	}

	/**
	 * @param clear the password
	 * @return the password encrypted (AES), in the form the password setting accepts
	 */
	public static String encryptPassword(String clear)
	{
		try
		{
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(PASSWORD_KEY, "AES"), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(clear.getBytes(StandardCharsets.UTF_8));
			byte[] all = Arrays.copyOf(iv, iv.length + encrypted.length);
			System.arraycopy(encrypted, 0, all, iv.length, encrypted.length);
			return ENCRYPTED_PREFIX + Base64.getEncoder().encodeToString(all) + ENCRYPTED_SUFFIX;
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException("Cannot encrypt the password", e);
		}
	}

	/**
	 * @param encrypted a password as encryptPassword makes it
	 * @return the clear password
	 */
	public static String decryptPassword(String encrypted)
	{
		try
		{
			byte[] all = Base64.getDecoder().decode(encrypted.substring(ENCRYPTED_PREFIX.length(), encrypted.length() - ENCRYPTED_SUFFIX.length()));
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(PASSWORD_KEY, "AES"), new IvParameterSpec(all, 0, 16));
			return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalArgumentException("Cannot decrypt the password", e);
		}
	}
}
