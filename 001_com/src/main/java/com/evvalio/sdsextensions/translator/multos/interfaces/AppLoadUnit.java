/*
 * Declares a holder whose single AppUnit can be set and read back.
 */
package com.evvalio.sdsextensions.translator.multos.interfaces;

public interface AppLoadUnit {
	public void setApplicationUnit(AppUnit appUnit);
	public AppUnit getApplicationUnit();
	
}
