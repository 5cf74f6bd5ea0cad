package com.adventnet.cm.cvsmanager;

/* 
** The WorkerThread class loops until stopped, retrieving tasks from the 
** scheduler's ready tasks list and executing them. A WorkerThread exits 
** when the scheduler raises its stop flags.
*/

class WorkerThread extends Thread  {

	Scheduler scheduler = null;

    public WorkerThread(Scheduler scheduler , String name) {
        super(name);
		this.scheduler = scheduler;
    }

    // wake up -- used to tell an idle worker thread that 
    // there is new work to do, and to stop waiting.
    
    synchronized void wakeUp() {
        notifyAll();
    }
  
    // waitUntilAsked -- wait until there is new work to be done.
    
    // There is new work to be done if there are ready tasks
    // and the suspend-all flag has not been raised. Waiting also
    // ends when the stop-all or stop-this flag has been raised.

    synchronized void waitUntilAsked() {
       
	   // The condition is rechecked after each wake, because a notify or timeout can come with no
	   // work. The one-hour timeout bounds a missed wake-up.
	   while (  ( (this.scheduler.ready_tasks.size()==0) || (Scheduler.SUSPEND_ALL) )
			  && (!Scheduler.STOP_ALL) &&(!this.scheduler.STOP_THIS) ) {
			// wait releases only this worker's own monitor, so wakeUp must be called on this same
			// object.
			try { wait(3600000); }
			catch (InterruptedException e) {}
			
		}
    }

    public void run()  {

		while ( (!Scheduler.STOP_ALL) && (!this.scheduler.STOP_THIS) ) {

			try {
	
				waitUntilAsked();
				Runnable task = this.scheduler.getNextTask();
				// A null task is skipped and the loop returns to waiting.
				if (task != null) {
					synchronized (this.scheduler) {
					this.scheduler.activeThreads++;
					this.scheduler.idleThreads--;
					}
					try {
							task.run();
					}
					finally {
							// The counters are restored even if the task throws.
							synchronized (this.scheduler) {
							this.scheduler.activeThreads--;
							this.scheduler.idleThreads++;
							}
					}
				}
	
			}
			catch(Throwable x) {
				// Catching Throwable keeps the worker looping after any task failure, including
				// Errors.
				System.err.println("Exception running task: " +
					x);
				x.printStackTrace();
			}
		
		}

		//WorkerThread terminating: 
		synchronized (Scheduler.class) {
		this.scheduler.NUM_THREADS_STOPPED++;
		Scheduler.TOTAL_THREADS--;
		}

    }
	 
}
