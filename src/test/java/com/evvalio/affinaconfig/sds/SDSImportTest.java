/*
 * Checks the import of configuration trees into new H2 databases. The sample tree imports with
 * code 0 and a second import of it returns 4. Its export imports into a second fresh database
 * without violations, and exporting that database gives the same files. A tree whose bureau refers
 * to a security data set it lacks also returns 4 and commits nothing.
 */
package com.evvalio.affinaconfig.sds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evvalio.affinaconfig.standardinfrastructure.SystemParameterImportCommitter;
import com.evvalio.sds.bureaudestination.BatchBureau;
import com.evvalio.sds.bureaudestination.DirectBureau;
import com.evvalio.sds.carddestination.OnLineCardDestination;
import com.evvalio.sds.destination.DestinationManager;
import com.evvalio.standardinfrastructure.configmechanisms.ConfigTypeRegistry;
import com.evvalio.standardinfrastructure.configmechanisms.FileBeanStore;
import com.evvalio.standardinfrastructure.database.AffinaTOPLinkSessionManager;
import com.evvalio.standardinfrastructure.database.TOPLinkDeploymentOrDevelopmentProjectCreator;
import com.evvalio.standardinfrastructure.multiissuer.Scope;
import com.evvalio.standardinfrastructure.multiissuer.ScopeNotFoundException;
import com.evvalio.standardinfrastructure.ruleengine.RuleEngine;
import com.evvalio.standardinfrastructure.ruleengine.RuleEngineHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.stream.Stream;

import org.eclipse.persistence.sessions.DatabaseSession;
import org.eclipse.persistence.sessions.UnitOfWork;
import org.junit.BeforeClass;
import org.junit.Test;

public class SDSImportTest {

	private static final String SAMPLE = "config/sample";

	@BeforeClass
	public static void useEmptyDatabase() throws IOException {
		// The URL is set before the first getSession call so that the shared session opens on an
		// empty database.
		System.setProperty("sds.db.url", newDatabaseUrl());
		AffinaTOPLinkSessionManager.getSession();
	}

	private static String newDatabaseUrl() throws IOException {
		// Each call makes a new temporary directory, so each URL names its own empty database
		// file, such as jdbc:h2:file:/tmp/sds-db123/sds.
		return "jdbc:h2:file:" + Files.createTempDirectory("sds-db").toAbsolutePath() + "/sds";
	}

	@Test
	public void importsTheSampleOnceAndItsExportImportsIntoAFreshDatabase() throws Exception {
		assertEquals(0, SDSImport.importConfig(SAMPLE));
		UnitOfWork uow = AffinaTOPLinkSessionManager.getSession().acquireUnitOfWork();
		assertNotNull(((BatchBureau) DestinationManager.locateDestination(uow, "SDS1", "BATCH1")).getNamedKey("KEK1"));
		assertNotNull(((DirectBureau) DestinationManager.locateDestination(uow, "SDS1", "DIRECT1")).getNamedKey("KEK2"));
		assertTrue(DestinationManager.locateDestination(uow, "SDS1", "ONLINE1") instanceof OnLineCardDestination);
		assertEquals(4, SDSImport.importConfig(SAMPLE));

		File exported = Files.createTempDirectory("export").toFile();
		SDSExport.main(new String[] { exported.getPath() });
		// The URL is switched and a separate session is created, so the export goes into a second
		// empty database while the shared session keeps the first.
		System.setProperty("sds.db.url", newDatabaseUrl());
		DatabaseSession fresh = TOPLinkDeploymentOrDevelopmentProjectCreator.createSession();
		uow = fresh.acquireUnitOfWork();
		// An empty Vector of results means that the exported tree imported without a violation.
		assertEquals(new Vector(), importTree(uow, exported.getPath()));
		uow.commit();

		// Clearing the identity maps makes the second export read its objects from the database
		// rather than from cached ones.
		fresh.getIdentityMapAccessor().initializeAllIdentityMaps();
		File again = Files.createTempDirectory("export").toFile();
		SDSConfigTypeRegistryHelper.setUpRegistry(fresh.acquireUnitOfWork(), ConfigTypeRegistry.getInstance());
		new SDSExport().export(new FileBeanStore(again.getPath()));
		// Exported files are keyed by relative path, so equal maps mean the round trip lost no
		// file and changed no content.
		assertEquals(7, files(exported).size());
		// the bureau's file is its source file, with the version that the import gave it: no field is lost
		String bureau = "BatchBureau/SDS1/BATCH1.xml";
		assertEquals(Files.readString(new File(SAMPLE, bureau).toPath()),
				files(exported).get(bureau).replace("        <Version>0</Version>\n", ""));
		assertEquals(files(exported), files(again));
	}

	@Test
	public void bureauWhoseSecurityDataSetIsMissingIsAViolationAndNothingIsCommitted() throws Exception {
		File tree = Files.createTempDirectory("tree").toFile();
		// Only the scope, area and bureau files are copied, with SDS1 renamed SDS9, so the
		// bureau's security data set is absent.
		for (String path : new String[] { "Scope/SDS1/SDS1.xml", "Area/SDS1/AREA1.xml", "BatchBureau/SDS1/BATCH1.xml" }) {
			File file = new File(tree, path.replace("SDS1", "SDS9"));
			file.getParentFile().mkdirs();
			Files.writeString(file.toPath(), Files.readString(new File(SAMPLE, path).toPath()).replace("SDS1", "SDS9"));
		}

		assertEquals(4, SDSImport.importConfig(tree.getPath()));
		try {
			// The lookup must throw ScopeNotFoundException; finding the scope fails the test.
			Scope.locate(AffinaTOPLinkSessionManager.getSession(), "SDS9");
			throw new AssertionError("scope SDS9 committed");
		}
		catch (ScopeNotFoundException expected) {
		}
	}

	/** Imports the tree in the unit of work as SDSImport does. */
	private static Vector importTree(UnitOfWork uow, String tree) {
		// The steps follow SDSImport: the registry is bound to the unit of work and the rules are
		// added before importing, and the caller commits.
		SDSConfigTypeRegistryHelper.setUpRegistry(uow, ConfigTypeRegistry.getInstance());
		RuleEngine ruleEngine = new RuleEngine();
		RuleEngineHelper.addRules(ruleEngine);
		return new SDSImport(uow, ruleEngine).importWithConfigRules(new FileBeanStore(tree), new SystemParameterImportCommitter());
	}

	/** @return the contents of the files under the directory, by relative path */
	private static Map<String, String> files(File dir) throws IOException {
		Map<String, String> files = new TreeMap<String, String>();
		try (Stream<Path> paths = Files.walk(dir.toPath())) {
			// The cast lets a for-each loop walk the stream, and try-with-resources closes it; the
			// TreeMap keeps the paths sorted.
			for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator)
				files.put(dir.toPath().relativize(path).toString(), Files.readString(path));
		}
		return files;
	}
}
