package com.evvalio.standardinfrastructure.ruleengine;

import com.evvalio.standardinfrastructure.configbeans.ConfigBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Checks config beans against the rules added to it.
 */
public class RuleEngine {

	/**
	 * A rule on one config bean.
	 */
	public interface Rule {
		/**
		 * @return the violation, or null when the bean keeps the rule
		 */
		public String check(ConfigBean bean);
	}

	private List<Rule> m_rules = new ArrayList<Rule>();

	public RuleEngine() {
	}

	public void addRule(Rule rule) {
		m_rules.add(rule);
	}

	/**
	 * @return the violations of the bean (Strings), empty when it keeps every rule
	 */
	public Vector check(ConfigBean bean) {
		Vector violations = new Vector();
		for (Rule rule : m_rules) {
			String violation = rule.check(bean);
			if (violation != null)
				violations.add(violation);
		}
		return violations;
	}
}
