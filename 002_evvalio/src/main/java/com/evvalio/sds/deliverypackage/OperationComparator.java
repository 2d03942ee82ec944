/*
 * Orders card operations for a sort: operations that are neither adds nor deletes come first, then
 * deletes by ascending id, then adds by descending id.
 */
package com.evvalio.sds.deliverypackage;

import com.evvalio.sds.cardoperation.AddOperation;
import com.evvalio.sds.cardoperation.CardOperation;
import com.evvalio.sds.cardoperation.DeleteOperation;

import java.util.Comparator;

/**
 * Comparator class to be used when sorting card terminal
 * operations in specific orders within a particular DeliveryPackage
 *
 */
class OperationComparator implements Comparator<CardOperation> {
	public int compare(CardOperation t, CardOperation t1) {
		int typeOrder = Integer.compare(rank(t), rank(t1));
		if (typeOrder != 0) {
			return(typeOrder);
		}
		// Ranks are equal here, so both operations share a type; adds compare ids reversed, so ids
		// "A" and "B" sort as "B", "A".
		if (t instanceof AddOperation) {
			return(((t1.getId()).compareTo(t.getId())));
		}
		else if (t instanceof DeleteOperation) {
			return((t.getId()).compareTo(t1.getId()));
		}
		else {
			return(0);
		}
	}	

	private static int rank(CardOperation op) {
		if (op instanceof AddOperation) {
			return(2);
		}
		if (op instanceof DeleteOperation) {
			return(1);
		}
		return(0);
	}
}
