/*
 * Thrown by Scope.locate when no scope has the requested name; getScopeName returns that name.
 */
package com.evvalio.standardinfrastructure.multiissuer;

public class ScopeNotFoundException extends Exception {
	private String m_scopeName;

	public ScopeNotFoundException(String scopeName) {
		super("Scope not found: " + scopeName);
		m_scopeName = scopeName;
	}

	public String getScopeName() {
		return m_scopeName;
	}
}
