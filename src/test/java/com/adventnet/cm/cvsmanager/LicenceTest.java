/*
 * Runs the scheduler and user-type commands in child JVMs and expects both to exit with 1, the
 * scheduler printing that it refused to start over the licence file.
 */
package com.adventnet.cm.cvsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LicenceTest
{
	@Test
	public void schedulerStartIsRefused() throws Exception
	{
		Object r[] = Child.run("com.adventnet.cm.cvsmanager.CvsScheduler", "localhost", "cvsmanager", "cvsmanager", "cvsmgr", ".");
		assertEquals(1, r[0]);
		assertTrue((String)r[1], ((String)r[1]).contains("Invalid License File Scheduler could not be started"));
	}

	@Test
	public void userIsNotRegistered() throws Exception
	{
		assertEquals(1, Child.run("com.adventnet.cm.cvsmanager.CheckUserType")[0]);
	}
}
