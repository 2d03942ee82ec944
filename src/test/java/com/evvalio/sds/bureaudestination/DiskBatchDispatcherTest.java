/*
 * Checks that DiskBatchDispatcher.dispatch throws DispatchException when a file with the requested
 * name already exists in its directory, and that the refused call leaves the existing bytes as
 * they were.
 */
package com.evvalio.sds.bureaudestination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.evvalio.sds.bureaudestination.exception.DispatchException;

/** The disk dispatcher never overwrites a batch file that is already in the directory. */
public class DiskBatchDispatcherTest {

	@Test
	public void refusesAFileThatExists() throws Exception {
		File directory = Files.createTempDirectory("bureau").toFile();
		File existing = new File(directory, "7-batch");
		Files.write(existing.toPath(), "first".getBytes("US-ASCII"));

		DiskBatchDispatcher dispatcher = new DiskBatchDispatcher(directory);
		try {
			dispatcher.dispatch(new ByteArrayInputStream("second".getBytes("US-ASCII")), "7-batch");
			fail("an existing batch file was overwritten");
		} catch (DispatchException expected) {
		}
		// Reading the file back after the caught exception shows that the old content "first" is
		// still there and that "second" was not written over it, in part or in full.
		assertEquals("first", new String(Files.readAllBytes(existing.toPath()), "US-ASCII"));
	}
}
