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
}
