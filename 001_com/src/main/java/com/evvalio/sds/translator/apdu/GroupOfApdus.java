/*
 * Stores Apdus in insertion order; getFirst resets the read cursor, then each getNext returns the
 * following one.
 */
package com.evvalio.sds.translator.apdu;

import java.util.Vector;

public class GroupOfApdus
{
	private Vector groupOfApdus = new Vector();
	private int index = 0;
	
	public void addApdu(Apdu apdu)
	{
		groupOfApdus.addElement(apdu);
	}
	
	public Apdu getFirst()
	{
		Apdu apdu = (Apdu)groupOfApdus.firstElement();
		index = 1;
		return apdu;
	}
	
	public Apdu getNext()
	{
		// Reading past the last element makes elementAt throw.
		return (Apdu)groupOfApdus.elementAt(index++);
	}
}
