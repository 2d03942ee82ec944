/*
 * Checked exception carrying a numeric card terminal fail code with its message.
 */
package com.evvalio.sds.deliverypackage.exception;

public class CardTerminalException extends java.lang.Exception{

	/**
	 * Remains 0 when built with the no-argument constructor.
	 */
	private int m_terminalFailCode = 0;
	
	public CardTerminalException() {
	}
	
	public CardTerminalException(String message, int failCode) {
		super(message);
		m_terminalFailCode = failCode;
	}
	
	public int getFailCode() {
		return m_terminalFailCode;
	}
}
