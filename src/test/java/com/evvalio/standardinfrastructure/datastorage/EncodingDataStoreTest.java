package com.evvalio.standardinfrastructure.datastorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.evvalio.sds.deliverypackage.DestSpecificDataStore;
import com.evvalio.sds.deliverypackage.DestSpecificDataStoreElement;

/** An encoding store keeps its own element type, one element per name, and values as they were given. */
public class EncodingDataStoreTest {

	@Test
	public void storesCopiesOfItsOwnTypeOnePerName() {
		DestSpecificDataStore store = new DestSpecificDataStore();
		store.addElement(new SimpleTransDataStoreElement("KeyIndex", Integer.valueOf(1), "Integer"));
		store.addElement(new SimpleTransDataStoreElement("KeyIndex", Integer.valueOf(2), "Integer"));
		store.addElement(new SimpleTransDataStoreElement("Aid", new byte[] {(byte) 0xA0, 0x01}, "byte"));

		assertEquals(2, store.getSize());
		assertTrue(store.getElement("KeyIndex") instanceof DestSpecificDataStoreElement);
		assertEquals(Integer.valueOf(2), store.getElement("KeyIndex").getValue());
		assertArrayEquals(new byte[] {(byte) 0xA0, 0x01}, (byte[]) store.getElement("Aid").getValue());
	}
}
