/*
 * Deletes the entries of a directory that were last modified more than 30 minutes ago. When queued
 * on "MyScheduler", it requeues itself after each pass so the cleanup repeats every timeInterval.
 * The one-argument constructor leaves the scheduler and logger null, so only the two-argument form
 * works with run; main uses the one-argument form and calls cleanUp just once.
 */
package com.adventnet.cm.cvsmanager;

import java.io.File;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DirectoryCleanup implements java.lang.Runnable
{
    private String dirtoclean = null;
    
    private long timeInterval;
    private com.adventnet.cm.cvsmanager.Scheduler sch = null;
    private Logger outlogger = null;
    
    public static final long MAX_LIFE_FOR_FILE = 60 * 1000 * 30; //30 Minutes
    
    public static final long SCH_TIME_INTERVAL = 60 * 1000 * 30; //30 Minutes
    
    public DirectoryCleanup(String dirtoclean)
    {
        this.dirtoclean = dirtoclean;
        this.timeInterval = SCH_TIME_INTERVAL;
    }
    
    public DirectoryCleanup(String dirtoclean,long timeInterval)
    {
        this.dirtoclean = dirtoclean;
        this.timeInterval = timeInterval;
        this.sch = Scheduler.getScheduler("MyScheduler");
        this.outlogger = CvsLogManager.getCvsLogger("sysout");
    }
    
    /**
     * The next run is queued only after cleanUp returns, so the interval is measured from the end
     * of one pass. An exception in cleanUp skips the rescheduling.
     */
    public void run()
    {
        this.cleanUp();
        long nextRun = System.currentTimeMillis()+timeInterval;
        this.sch.scheduleTask( this , nextRun);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(nextRun);
        this.outlogger.log(Level.INFO,"Directory cleanup is rescheduled to "+c.getTime().toString());
    }
    
    /**
     * A missing directory is ignored, and failed deletes are not reported. File.delete removes a
     * subdirectory only when it is empty. For example, a file modified 31 minutes ago is 1,860,000
     * ms old, which is more than 1,800,000, so it is deleted.
     */
    public void cleanUp()
    {
        File f = new File(dirtoclean);
        Calendar c = Calendar.getInstance();
        long t = 0L;
        if(f.exists())
        {
            File sub[] = f.listFiles();
            for(int j=0;j<sub.length;j++)
            {
                File file = sub[j];
                // c is read once at the start of the pass, so every entry is measured against the
                // same moment.
                t = c.getTimeInMillis();
                if(t-file.lastModified() > MAX_LIFE_FOR_FILE)
                {
                    file.delete();
                }
            }
        }
    }
    
    public static void main(String args[])
    {
        if(args.length!=1)
        {
            System.out.println("Usage: java com.adventnet.cm.cvsmanager.DirectoryCleanup <DIRTOCLEAN>");
            System.exit(1);
        }
        String dirtoclean = args[0];
        
        DirectoryCleanup d = new DirectoryCleanup(dirtoclean);
        d.cleanUp();
    }
}
