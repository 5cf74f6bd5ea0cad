/*
 * Checks that directory cleanup deletes a file made 31 minutes old and keeps a new one, first as a
 * command and then as a task on the scheduler, where a file aged after the first pass must also
 * go.
 */
package com.adventnet.cm.cvsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class DirectoryCleanupTest
{
	private File[] makeDir() throws Exception
	{
		File dir = Files.createTempDirectory("cleanup").toFile();
		File old = new File(dir, "old.tmp");
		File recent = new File(dir, "new.tmp");
		old.createNewFile();
		recent.createNewFile();
		// 31 minutes back, so only this file counts as old.
		old.setLastModified(System.currentTimeMillis() - 31 * 60 * 1000);
		return new File[] {dir, old, recent};
	}

	@Test
	public void commandRemovesOldFilesOnly() throws Exception
	{
		File f[] = makeDir();
		assertEquals(0, Child.run("com.adventnet.cm.cvsmanager.DirectoryCleanup", f[0].getPath())[0]);
		assertFalse(f[1].exists());
		assertTrue(f[2].exists());
	}

	@Test
	public void scheduledCleanupRemovesOldFilesAndReschedules() throws Exception
	{
		File f[] = makeDir();
		Scheduler.createScheduler("MyScheduler").start();
		// The task runs now; a file aged after the first pass is gone a second later only if the
		// task ran again, so it must reschedule itself.
		Scheduler.getScheduler("MyScheduler").scheduleTask(new DirectoryCleanup(f[0].getPath(), 300), System.currentTimeMillis());
		Thread.sleep(1000);
		assertFalse(f[1].exists());
		assertTrue(f[2].exists());
		File later = new File(f[0], "later.tmp");
		later.createNewFile();
		later.setLastModified(System.currentTimeMillis() - 31 * 60 * 1000);
		Thread.sleep(1000);
		assertFalse(later.exists());
	}
}
