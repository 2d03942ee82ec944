package com.evvalio.standardinfrastructure.ruleengine;

import com.evvalio.standardinfrastructure.configbeans.VersionBeanHelper;

public class RuleEngineHelper {

	/**
	 * Adds the rules every imported item keeps: its header names it (id and
	 * scope) and holds a known command (1 create, 2 emergency edit, 3 modify
	 * info fields, 4 discontinue).
	 */
	public static void addRules(RuleEngine ruleEngine) {
		ruleEngine.addRule(bean -> isEmpty(bean.getId()) || isEmpty(bean.getScopeName())
				? VersionBeanHelper.createVersionBean(bean) + ": the header must give id and scope" : null);
		ruleEngine.addRule(bean -> bean.getCommand() < 1 || bean.getCommand() > 4
				? VersionBeanHelper.createVersionBean(bean) + ": unknown command " + bean.getCommand() : null);
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
