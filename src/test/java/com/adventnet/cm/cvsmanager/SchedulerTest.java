/*
 * Checks a scheduler's timing: a task due one second ahead has not run at 700 ms, has run exactly
 * once by 2000 ms, and not before its due time. A task that schedules itself again 50 ms ahead
 * must run at least five times within 5 seconds.
 */
package com.adventnet.cm.cvsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class SchedulerTest
{
	@Test
	public void taskRunsOnceWhenDueAndNotBefore() throws Exception
	{
		Scheduler sch = Scheduler.createScheduler("TimingScheduler");
		sch.start();
		final AtomicInteger runs = new AtomicInteger();
		final long due = System.currentTimeMillis() + 1000;
		// A one-element array, since the anonymous class cannot assign a captured local.
		final long ranAt[] = new long[1];
		sch.scheduleTask(new Runnable() {
			public void run() {
				ranAt[0] = System.currentTimeMillis();
				runs.incrementAndGet();
			}
		}, due);
		Thread.sleep(700);
		assertEquals(0, runs.get());
		Thread.sleep(1300);
		assertEquals(1, runs.get());
		assertTrue(ranAt[0] >= due);
	}

	@Test
	public void selfReschedulingTaskKeepsRunning() throws Exception
	{
		final Scheduler sch = Scheduler.createScheduler("RepeatScheduler");
		sch.start();
		final CountDownLatch latch = new CountDownLatch(5);
		sch.scheduleTask(new Runnable() {
			public void run() {
				latch.countDown();
				// The same Runnable is queued again from inside its own run.
				sch.scheduleTask(this, System.currentTimeMillis() + 50);
			}
		}, System.currentTimeMillis());
		assertTrue(latch.await(5, TimeUnit.SECONDS));
	}
}
