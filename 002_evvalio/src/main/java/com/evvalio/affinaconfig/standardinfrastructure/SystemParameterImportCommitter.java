package com.evvalio.affinaconfig.standardinfrastructure;

import java.util.Vector;

/**
 * Decides an import from the system settings: the config tree is the one the
 * setting <code>workspace</code> names; an import is committed when it has no
 * rule violations.
 */
public class SystemParameterImportCommitter {

	public SystemParameterImportCommitter() {
	}

	/**
	 * @return the path of the config tree, or null
	 */
	public String getPath() {
		return System.getProperty("workspace");
	}

	public boolean shallCommit(Vector ruleViolations) {
		return ruleViolations.isEmpty();
	}

	/**
	 * @return the violations one a line, "" when there are none
	 */
	public String giveRuleViolations(Vector ruleViolations) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < ruleViolations.size(); i++)
			buf.append(ruleViolations.get(i)).append("\n");
		return buf.toString();
	}
}
