/*
 * Starts the scheduler's runtime in a child JVM through main, then runs SendPacket and expects
 * that child to exit with 0. The child exits with 2 if nothing stops it within 60 seconds.
 */
package com.adventnet.cm.cvsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ShutdownTest
{
	/** The scheduler's start after its licence check: schedulers and the shutdown listener. */
	public static void main(String[] args) throws Exception
	{
		CvsScheduler.listenerForShutDown();
		Scheduler.createScheduler("MyScheduler").start();
		Scheduler.createScheduler("CompleteScheduler").start();
		System.out.println("ready");
		Thread.sleep(60000);
		System.exit(2);
	}

	@Test
	public void sendPacketStopsTheScheduler() throws Exception
	{
		Process p = Child.start("com.adventnet.cm.cvsmanager.ShutdownTest");
		byte b[] = new byte[5];
		// Waits for the child's "ready" output, so that SendPacket runs only after the listener is
		// set up.
		p.getInputStream().read(b);
		Thread.sleep(500);
		assertEquals(0, Child.run("com.adventnet.cm.cvsmanager.SendPacket")[0]);
		assertTrue(p.waitFor(10, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
	}
}
