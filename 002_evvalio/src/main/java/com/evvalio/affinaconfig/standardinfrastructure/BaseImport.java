/*
 * Validates a whole config tree before anything reaches the database, then applies it. The first
 * pass reads every registered type's beans into a map keyed by classification. The second pass
 * runs the rule engine and the dependency check on each bean, resolving references against that
 * map first and the stores second. Only when both passes produce no violation does the third pass
 * apply the beans, type by type in registry order.
 */
package com.evvalio.affinaconfig.standardinfrastructure;

import com.evvalio.standardinfrastructure.configbeans.ConfigBean;
import com.evvalio.standardinfrastructure.configbeans.DuplicateVersionException;
import com.evvalio.standardinfrastructure.configbeans.IllegalConstructionException;
import com.evvalio.standardinfrastructure.configbeans.VersionBean;
import com.evvalio.standardinfrastructure.configbeans.VersionBeanHelper;
import com.evvalio.standardinfrastructure.configmechanisms.ConfigType;
import com.evvalio.standardinfrastructure.configmechanisms.ConfigTypeDependency;
import com.evvalio.standardinfrastructure.configmechanisms.ConfigTypeRegistry;
import com.evvalio.standardinfrastructure.configmechanisms.FileBeanStore;
import com.evvalio.standardinfrastructure.ruleengine.RuleEngine;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Imports a config tree into the database: reads the files of each registered
 * type, checks the rules and the dependencies of every bean and, when nothing
 * is violated, applies the beans through their types' stores, type by type in
 * registration order. Committing is left to the caller.
 */
public class BaseImport {

	/**
	 * Shared with the type stores during apply; commit or rollback is the caller's decision.
	 */
	protected UnitOfWork uow;
	protected RuleEngine ruleEngine;

	public BaseImport(UnitOfWork uow, RuleEngine ruleEngine) {
		this.uow = uow;
		this.ruleEngine = ruleEngine;
	}

	/**
	 * @return the rule violations (Strings); empty when every bean was applied
	 */
	public Vector importWithConfigRules(FileBeanStore fbs, SystemParameterImportCommitter committer) {
		Vector violations = new Vector();
		Map<String, ConfigBean[]> beans = new LinkedHashMap<String, ConfigBean[]>();
		for (ConfigType type : ConfigTypeRegistry.getInstance().getConfigTypes()) {
			try {
				// A type whose files fail to construct gets no map entry, so later lookups for it
				// return null.
				beans.put(type.getClassification(), fbs.read(type));
			}
			catch (IllegalConstructionException e) {
				violations.add(e.getMessage());
			}
		}
		for (ConfigType type : ConfigTypeRegistry.getInstance().getConfigTypes()) {
			ConfigBean[] typeBeans = beans.get(type.getClassification());
			// The null check covers types missing because their read failed.
			for (int i = 0; typeBeans != null && i < typeBeans.length; i++) {
				violations.addAll(ruleEngine.check(typeBeans[i]));
				checkDependencies(type, typeBeans[i], beans, violations);
			}
		}
		// Any read, rule or dependency violation returns before the database is touched, so the
		// apply loop never meets a null array.
		if (!violations.isEmpty())
			return violations;

		for (ConfigType type : ConfigTypeRegistry.getInstance().getConfigTypes()) {
			ConfigBean[] typeBeans = beans.get(type.getClassification());
			if (typeBeans.length == 0)
				continue;
			Message.trace("applying " + typeBeans.length + " " + type.getClassification());
			try {
				type.getDbStore().apply(typeBeans);
			}
			catch (IllegalConstructionException e) {
				violations.add(type.getClassification() + ": " + e.getMessage());
				return violations;
			}
			catch (DuplicateVersionException e) {
				violations.add(type.getClassification() + ": " + e.getMessage());
				return violations;
			}
		}
		return violations;
	}

	/**
	 * Adds a violation for every item the bean refers to that is neither
	 * imported with it nor stored.
	 */
	private void checkDependencies(ConfigType type, ConfigBean bean, Map<String, ConfigBean[]> beans, Vector violations) {
		for (ConfigTypeDependency dependency : type.getDependencies()) {
			String classification = dependency.getDependantClassification();
			for (VersionBean dependant : dependency.getDependants(bean)) {
				// A null dependant is always reported; any other is reported only when it is
				// neither in the import nor in the database.
				if (dependant == null || (!isImported(beans.get(classification), dependant) && !isStored(classification, dependant)))
					violations.add(VersionBeanHelper.createVersionBean(bean) + " refers to the " + classification + " "
							+ dependant + ", which is neither imported nor stored");
			}
		}
	}

	private static boolean isImported(ConfigBean[] beans, VersionBean dependant) {
		for (int i = 0; beans != null && i < beans.length; i++) {
			// Id must match exactly, while a null scope or version on the reference matches any;
			// e.g. a reference to id "A" with no version matches an imported "A" of any version.
			if (dependant.getId() != null && dependant.getId().equals(beans[i].getId())
					&& (dependant.getScopeName() == null || dependant.getScopeName().equals(beans[i].getScopeName()))
					&& (dependant.getVersion() == null || dependant.getVersion().equals(beans[i].getVersion())))
				return true;
		}
		return false;
	}

	private static boolean isStored(String classification, VersionBean dependant) {
		// A classification with no registered type counts as not stored.
		ConfigType type = ConfigTypeRegistry.getInstance().getConfigType(classification);
		if (type == null)
			return false;
		try {
			return type.getDbStore().locateOne(dependant) != null;
		}
		catch (Exception e) {
			// A failed lookup counts as not stored, so it becomes a violation instead of aborting
			// the import.
			Message.trace("cannot locate " + dependant + ": " + e);
			return false;
		}
	}
}
