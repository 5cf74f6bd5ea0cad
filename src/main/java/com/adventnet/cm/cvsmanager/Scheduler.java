package com.adventnet.cm.cvsmanager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/* 
** A named scheduler of timed tasks. Its timer thread moves each task to the
** ready tasks list when its time falls due and wakes the scheduler's
** WorkerThreads, which run the ready tasks. A task runs once; a task that
** should run again schedules itself again.
*/

public class Scheduler implements Runnable  {

	public static final int NUM_THREADS = 3;

	static volatile boolean SUSPEND_ALL = false;
	static volatile boolean STOP_ALL = false;
	static volatile int TOTAL_THREADS = 0;

	// All schedulers by name, so that tasks can find theirs with getScheduler.
	private static Hashtable schedulers = new Hashtable();

	volatile boolean STOP_THIS = false;
	volatile int activeThreads = 0;
	volatile int idleThreads = 0;
	volatile int NUM_THREADS_STOPPED = 0;

	Vector ready_tasks = new Vector();

	// Tasks waiting for their time, and their times as Long, index for index.
	private Vector tasks = new Vector();
	private Vector times = new Vector();

	private String name = null;
	private WorkerThread workers[] = null;

	private Scheduler(String name) {
		this.name = name;
	}

	public static Scheduler createScheduler(String name) {
		Scheduler sch = new Scheduler(name);
		schedulers.put(name, sch);
		return sch;
	}

	public static Scheduler getScheduler(String name) {
		return (Scheduler)schedulers.get(name);
	}

	// start -- starts the workers and the timer thread.

	public void start() {
		workers = new WorkerThread[NUM_THREADS];
		for (int i = 0; i < NUM_THREADS; i++) {
			workers[i] = new WorkerThread(this, name + "-Worker-" + i);
			idleThreads++;
			synchronized (Scheduler.class) {
				TOTAL_THREADS++;
			}
			workers[i].start();
		}
		new Thread(this, name).start();
	}

	// scheduleTask -- runs task on a worker no earlier than atMillis.

	public synchronized void scheduleTask(Runnable task, long atMillis) {
		tasks.addElement(task);
		times.addElement(new Long(atMillis));
		notifyAll();
	}

	synchronized Runnable getNextTask() {
		if (ready_tasks.size() == 0) {
			return null;
		}
		Runnable task = (Runnable)ready_tasks.elementAt(0);
		ready_tasks.removeElementAt(0);
		return task;
	}

	// run -- the timer: moves due tasks to ready_tasks and waits until the next one falls due.

	public synchronized void run() {
		while (!STOP_ALL && !STOP_THIS) {
			long now = System.currentTimeMillis();
			long next = Long.MAX_VALUE;
			for (int i = tasks.size() - 1; i >= 0; i--) {
				long at = ((Long)times.elementAt(i)).longValue();
				if (at <= now) {
					ready_tasks.addElement(tasks.elementAt(i));
					tasks.removeElementAt(i);
					times.removeElementAt(i);
				}
				else if (at < next) {
					next = at;
				}
			}
			if (ready_tasks.size() > 0) {
				wakeUpWorkers();
			}
			try {
				if (next == Long.MAX_VALUE) {
					wait();
				}
				else {
					wait(next - now);
				}
			}
			catch (InterruptedException e) {}
		}
		wakeUpWorkers();
	}

	private void wakeUpWorkers() {
		for (int i = 0; i < workers.length; i++) {
			workers[i].wakeUp();
		}
	}

	// stopAll -- ends every worker and the timer of every scheduler.

	public static void stopAll() {
		STOP_ALL = true;
		Enumeration e = schedulers.elements();
		while (e.hasMoreElements()) {
			Scheduler sch = (Scheduler)e.nextElement();
			synchronized (sch) {
				sch.notifyAll();
			}
			if (sch.workers != null) {
				sch.wakeUpWorkers();
			}
		}
	}
}
