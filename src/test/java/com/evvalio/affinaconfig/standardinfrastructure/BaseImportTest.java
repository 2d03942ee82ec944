package com.evvalio.affinaconfig.standardinfrastructure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvalio.affinaconfig.sds.beanconverter.BatchBureauConverter;
import com.evvalio.affinaconfig.sds.beanconverter.DirectBureauConverter;
import com.evvalio.affinaconfig.sds.beanconverter.OnlineDestinationConverter;
import com.evvalio.sds.configmechanisms.configtype.BatchBureauEncryptedKeyDependency;
import com.evvalio.standardinfrastructure.configbeans.ConfigBean;
import com.evvalio.standardinfrastructure.configbeans.SecurityDataSetBean;
import com.evvalio.standardinfrastructure.configbeans.VersionBean;
import com.evvalio.standardinfrastructure.configmechanisms.ConfigType;
import com.evvalio.standardinfrastructure.configmechanisms.ConfigTypeDependency;
import com.evvalio.standardinfrastructure.configmechanisms.ConfigTypeRegistry;
import com.evvalio.standardinfrastructure.configmechanisms.DbStore;
import com.evvalio.standardinfrastructure.configmechanisms.FileBeanStore;
import com.evvalio.standardinfrastructure.ruleengine.RuleEngine;
import com.evvalio.standardinfrastructure.ruleengine.RuleEngineHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class BaseImportTest {

	/** Stand-in for a type's database store: records what is applied, holds what is stored. */
	static class RecordingDbStore implements DbStore {
		List<String> applied = new ArrayList<String>();
		List<ConfigBean> appliedBeans = new ArrayList<ConfigBean>();
		ConfigBean stored;

		public void apply(ConfigBean[] beans) {
			for (ConfigBean bean : beans) {
				applied.add(bean.getClassification() + ":" + bean.getId());
				appliedBeans.add(bean);
			}
		}

		public ConfigBean locateOne(VersionBean versionBean) {
			return stored != null && stored.getId().equals(versionBean.getId()) ? stored : null;
		}

		public ConfigBean[] locateHeads(String classification) {
			List<ConfigBean> heads = new ArrayList<ConfigBean>();
			for (ConfigBean bean : appliedBeans)
				if (bean.getClassification().equals(classification))
					heads.add(bean);
			return heads.toArray(new ConfigBean[0]);
		}
	}

	private RecordingDbStore m_store;
	private RecordingDbStore m_securityDataSets = new RecordingDbStore();

	@Before
	public void registerTypes() {
		m_store = new RecordingDbStore();
		ConfigTypeRegistry registry = ConfigTypeRegistry.getInstance();
		registry.register(new ConfigType("SecurityDataSet", new ConfigTypeDependency[0], null, m_securityDataSets));
		registry.register(new ConfigType("OnLineCardDestination", new ConfigTypeDependency[0],
				new OnlineDestinationConverter(), m_store));
		registry.register(new ConfigType("BatchBureau", new ConfigTypeDependency[] { new BatchBureauEncryptedKeyDependency() },
				new BatchBureauConverter(), m_store));
		registry.register(new ConfigType("DirectBureau", new ConfigTypeDependency[0], new DirectBureauConverter(), m_store));
	}

	private Vector importTree() throws Exception {
		return importTree(new File(getClass().getResource("configtree").toURI()).getPath());
	}

	private Vector importTree(String root) throws Exception {
		RuleEngine ruleEngine = new RuleEngine();
		RuleEngineHelper.addRules(ruleEngine);
		return new BaseImport(null, ruleEngine).importWithConfigRules(new FileBeanStore(root),
				new SystemParameterImportCommitter());
	}

	@Test
	public void findsTheFilesOfEachTypeAndAppliesThem() throws Exception {
		SecurityDataSetBean keys = new SecurityDataSetBean();
		keys.getHeader().setId("bureauKeys");
		m_securityDataSets.stored = keys;

		assertEquals(new Vector(), importTree());
		assertEquals("[OnLineCardDestination:online1, BatchBureau:bureau1, DirectBureau:direct1]",
				m_store.applied.toString());
	}

	@Test
	public void exportWritesATreeThatImportsAgain() throws Exception {
		findsTheFilesOfEachTypeAndAppliesThem();
		File dir = Files.createTempDirectory("export").toFile();
		BaseExport export = new BaseExport(new String[] { dir.getPath() });
		export.export(new FileBeanStore(export.dir));
		assertTrue(new File(dir, "OnLineCardDestination/issuer1/online1.xml").isFile());

		registerTypes();
		assertEquals(new Vector(), importTree(dir.getPath()));
		assertEquals("[OnLineCardDestination:online1, BatchBureau:bureau1, DirectBureau:direct1]",
				m_store.applied.toString());
	}

	@Test
	public void bureauWhoseSecurityDataSetIsMissingIsAViolationAndNothingIsApplied() throws Exception {
		Vector violations = importTree();

		assertEquals(1, violations.size());
		assertTrue(violations.get(0).toString().contains("bureauKeys"));
		assertTrue(m_store.applied.isEmpty());
	}
}
