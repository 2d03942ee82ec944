/*
 * Checked exception carrying only a message, thrown by container extension callbacks.
 */
package com.evvalio.cxf;

public class ContainerExtensionException extends Exception {
	public ContainerExtensionException(String message) {
		super(message);
	}
}
