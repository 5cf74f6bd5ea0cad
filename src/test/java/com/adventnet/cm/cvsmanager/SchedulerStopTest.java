/*
 * Checks that tasks scheduled together each run on a different worker thread of one scheduler, and
 * that Scheduler.stopAll then ends every worker. Each task records its thread name and blocks
 * until all have started, so the set of names reaches NUM_THREADS only if no thread ran two tasks.
 */
package com.adventnet.cm.cvsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** In a JVM of its own, since stopAll() ends every scheduler for good. */
public class SchedulerStopTest
{
	@Test
	public void tasksSpreadOverWorkersAndStopAllEndsThem() throws Exception
	{
		Scheduler sch = Scheduler.createScheduler("SpreadScheduler");
		sch.start();
		final Set<String> names = Collections.synchronizedSet(new HashSet<String>());
		final CountDownLatch started = new CountDownLatch(Scheduler.NUM_THREADS);
		final CountDownLatch release = new CountDownLatch(1);
		for (int i = 0; i < Scheduler.NUM_THREADS; i++) {
			sch.scheduleTask(new Runnable() {
				public void run() {
					names.add(Thread.currentThread().getName());
					started.countDown();
					// Holding the thread here keeps it from taking a second task during the count.
					try { release.await(); } catch (InterruptedException e) {}
				}
			}, System.currentTimeMillis());
		}
		assertTrue(started.await(5, TimeUnit.SECONDS));
		assertEquals(Scheduler.NUM_THREADS, names.size());
		release.countDown();

		Scheduler.stopAll();
		long end = System.currentTimeMillis() + 5000;
		// TOTAL_THREADS may not reach zero at once, so it is polled every 50 ms for up to 5 s.
		while (Scheduler.TOTAL_THREADS > 0 && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertEquals(0, Scheduler.TOTAL_THREADS);
	}
}
