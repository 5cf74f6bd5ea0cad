/*
 * Starts the monitoring service. It first runs the license check, then boots the servlet container
 * on its own thread and opens the MySQL connection described by the command-line arguments. It
 * creates and starts five named Schedulers and fills them with Runnable tasks read from the
 * repository and server_account_details tables: per-server tasks and the temp-directory cleanup go
 * on "MyScheduler", and log-generation tasks go on the complete, incremental and taginfo
 * schedulers. The main thread then polls every 30 seconds for repositories and modules marked
 * 'New'. Shutdown comes either from a "ShutDown" UDP datagram on localhost port 25000 or from the
 * JVM shutdown hook, and both call Scheduler.stopAll().
 */
package com.adventnet.cm.cvsmanager;

import com.adventnet.tools.prevalent.Wield;

import java.io.File;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CvsScheduler
{

  /**
   * Rescheduling periods in milliseconds. For example, 60 * 1000 * 60 * 1 = 3,600,000 ms is one
   * hour, and the 24-hour value is 86,400,000, which still fits in an int before the result is
   * widened to long.
   */
  public static final long COMP_SCH_INTR =  60 * 1000 * 60 * 1L; // 1 Hrs
  public static final long INCR_SCH_INTR =  60 * 1000 * 60 * 1L; //1 Hrs
  public static final long MEM_UTI_SCH_INTR = 60 * 1000 * 2;  // 2 Minutes
  public static final long DIR_CLEAN_SCH_INTR = 60 * 1000 * 30; //30 Minutes
  public static final long TAG_SCH_INTR = 60 * 1000 * 60 * 24; //24 Hrs
 
  /**
   * JDBC driver class passed to ConnectionManager.createConnection together with the jdbc:mysql
   * URL that main builds.
   */
  public static final String DRIVER="org.gjt.mm.mysql.Driver";
  
  /**
   * Runs the license validation through Wield and terminates the JVM with status 1 when isBare()
   * returns false; main calls this first, so nothing else starts unless the check passes.
   */
  public static void checkLicense() 
  {
      
      Wield wi = Wield.getInstance();
       
      wi.validateInvoke("License Agreement Title",".",false,"lib/",true);
       
      if(!wi.isBare())
      {
              System.out.println("Invalid License File Scheduler could not be started");
              System.exit(1);
      }
     System.out.println("Scheduler started Successfully"); 
  }
     
 /**
  * Starts the servlet container by reflection: it loads Catalina's Bootstrap, creates an instance
  * and invokes its main with the single argument "start", as a command-line launch would. Any
  * failure, including the class not being on the classpath, prints the trace and exits the JVM
  * with status 1.
  */
 public void startJSPModule()
 {
     Object conf = null;
     try
     {
         Class cls = Class.forName("org.apache.catalina.startup.Bootstrap");
         conf = cls.newInstance();
         String[] args = new String[1];
         args[0] = "start";
         // getMethod needs String[].class as the parameter type, which args.getClass() supplies.
         // The String[] is wrapped in a one-element Object[] so that invoke passes it as one
         // argument rather than spreading it.
         Class partypes[] = new Class[1];
         partypes[0] = args.getClass();

         Method mainmethod = cls.getMethod("main",partypes);
        Object arglist[] = new Object[1];
        arglist[0] = args;
        mainmethod.invoke(conf, arglist);
     }
    catch(Exception e)
    {
        System.err.println(" Exception while starting Tomcat.");
        e.printStackTrace();
       System.exit(1);
    }
 }
  
  /**
   * Expects at least five arguments in this order: database host, database user, password,
   * database name and the cvspass directory. If there are fewer, args access throws
   * ArrayIndexOutOfBoundsException after the container thread has already been started.
   */
  public static void main(String[] args) throws Exception
  {
	  checkLicense();
	  //Start Jsp Module
	  new Thread(new Runnable(){

		// Runs startJSPModule off the main thread, so the scheduling below goes ahead in parallel
		// with the container start.
		public void run() {
			CvsScheduler cvsScheduler = new CvsScheduler();
			cvsScheduler.startJSPModule();
		}
		  
	  }).start();
	 
      String server=args[0];
      String username=args[1];
      String passwd=args[2];
      String dbname=args[3];
      String cvspassdir = args[4];
      
      String url="jdbc:mysql://"+server+"/"+dbname;
      
      // The UDP listener is started before the database work, so a ShutDown datagram is honoured
      // even while startup is still running.
      listenerForShutDown();
      
      Logger outlogger = CvsLogManager.getCvsLogger("sysout");
      
      ConnectionManager.createConnection(DRIVER,url,username,passwd);
      // Two statements are needed. In the polling loop, stmt holds the outer ResultSet while
      // solestmt runs the updates and lookups inside it; in JDBC, running another query on the
      // statement that produced an open ResultSet closes that ResultSet.
      Statement stmt = ConnectionManager.getStatement();
      Statement solestmt = ConnectionManager.getStatement();
      
      // The hook also stops all schedulers when the JVM ends in other ways, such as System.exit or
      // a termination signal.
      Runtime.getRuntime().addShutdownHook(new ShutDownThread());
      
      // The names matter: DirectoryCleanup and DiskSpaceUtilization fetch "MyScheduler" through
      // Scheduler.getScheduler in their constructors, so it must exist before any of those tasks
      // is built.
      Scheduler diskSch =Scheduler.createScheduler("MyScheduler");
      Scheduler completeSch = Scheduler.createScheduler("CompleteScheduler");
      Scheduler incrementalSch = Scheduler.createScheduler("IncrementalScheduler");
      Scheduler tagSch = Scheduler.createScheduler("TaginfoScheduler");
      Scheduler violationSch = Scheduler.createScheduler("ViolationScheduler");

      // Each scheduler is started before tasks are queued, and every task below gets its first run
      // one second after it is scheduled.
      diskSch.start();
      completeSch.start();
      incrementalSch.start();
      tagSch.start();
      violationSch.start();
      
      //Starting scheduler for all Pservers
      outlogger.log(Level.INFO, "Started scheduler for pserver port.");
      
      // Queues one PserverStatus task per distinct server that backs at least one repository,
      // using the poll_interval stored for that server.
      ResultSet rsset = stmt.executeQuery("select distinct servername , server_account_details.serverid , poll_interval from repository , server_account_details where repository.serverid = server_account_details.serverid;");
    
      int pollinterval = 5;
      
      String serverid = "";
      
      String sername = "";
      
      while(rsset.next())
      {
          sername = rsset.getString(1);
          pollinterval = rsset.getInt(3);
          serverid = rsset.getString(2);
          
          // Here the serverid column is passed as a String, whereas the disk and memory tasks
          // receive it as an int.
          PserverStatus ps = new PserverStatus(serverid , sername,"tcp",2401,5,pollinterval);
          outlogger.log(Level.INFO,"Assigning task to monitor pserver status for "+sername);
          diskSch.scheduleTask(ps,System.currentTimeMillis()+1000);
      }
      
      //Starting scheduler for disk space utilization for each server
      outlogger.log(Level.INFO, "Started scheduler for disk space utilization.");

      // Only servers that back a repository and have a non-empty login user and password get disk
      // space monitoring. poll_interval is passed unchanged and becomes the task's reschedule
      // delay in milliseconds.
      ResultSet rsset1 = stmt.executeQuery("select distinct server_account_details.serverid , servername , login_user , login_passwd , poll_interval from repository , " +
      		"server_account_details where repository.serverid = server_account_details.serverid and login_user!= '' and login_passwd !='';");
      while(rsset1.next()) 
      {
    	  int serverId = rsset1.getInt(1);
    	  String serverName = rsset1.getString(2);
    	  String loginUserName = rsset1.getString(3);
    	  String loginPasswd = rsset1.getString(4);
    	  int interval = rsset1.getInt(5);

    	  // Stored passwords go through Coding.convertFromBase before they are handed to the
    	  // monitoring task.
    	  loginPasswd = Coding.convertFromBase(loginPasswd);
    	  DiskSpaceUtilization dsu = new DiskSpaceUtilization(serverName,loginUserName,loginPasswd,serverId,interval);
    	  outlogger.log(Level.INFO,"Assigning task to monitor DiskSpaceUtilization for "+serverName);

    	  diskSch.scheduleTask(dsu,System.currentTimeMillis()+1000);
      }
  
      //Starting scheduler for Memory Utilization for each server
      outlogger.log(Level.INFO, "Started scheduler for Memory utilization.");

      // Memory monitoring covers every server in server_account_details that has credentials,
      // including servers with no repository, and always uses the fixed two-minute
      // MEM_UTI_SCH_INTR. Columns are read by position, so the table's first four columns must be
      // serverid, servername, login_user and login_passwd.
      ResultSet rsset2 = stmt.executeQuery("select * from server_account_details where login_user!= '' and login_passwd !='';");
      while(rsset2.next()) 
      {
    	  int serverId = rsset2.getInt(1);
    	  String serverName = rsset2.getString(2);
    	  String loginUserName = rsset2.getString(3);
    	  String loginPasswd = rsset2.getString(4);

    	  loginPasswd = Coding.convertFromBase(loginPasswd);
    	  MemoryUtilization mu = new MemoryUtilization(serverName,loginUserName,loginPasswd,serverId,MEM_UTI_SCH_INTR);
    	  outlogger.log(Level.INFO,"Assigning task to monitor MemoryUtilization for "+serverName);

    	  diskSch.scheduleTask(mu,System.currentTimeMillis()+1000);
      }
      
      //Starting scheduler to clean temp directory for every half an hour
      outlogger.log(Level.INFO, "Started scheduler for Temp Dir Cleanup.");
     
      String tomcatTemp = "";
      
      // The container's temp directory is found relative to the working directory: one level up on
      // Windows and two levels up elsewhere. For example, on Linux this gives ../../tomcat/temp.
      if(System.getProperty("os.name").startsWith("Windows"))
          tomcatTemp = ".."+File.separator+"tomcat"+File.separator+"temp";
      else
          tomcatTemp = ".."+File.separator+".."+File.separator+"tomcat"+File.separator+"temp";
      
      DirectoryCleanup dc = new DirectoryCleanup(tomcatTemp,DIR_CLEAN_SCH_INTR);
      outlogger.log(Level.INFO,"Assigning task to Clean the tmp folder : "+tomcatTemp);
      diskSch.scheduleTask(dc,System.currentTimeMillis()+1000);
      
      //Starting scheduler for Incremental Logfile Generation
      ResultSet rs1 = stmt.executeQuery("select repid, repname from repository where updation_status = 'Completed'");
    
      int repid = 0;
      String repname = "";
      // Repositories whose full log is 'Completed' get an hourly incremental log task.
      while(rs1.next()) 
      	{
    	  repid = rs1.getInt(1);
    	  repname = rs1.getString(2);
    	  GenerateLogfile gen_logfile = new GenerateLogfile(repid, "incremental", cvspassdir,INCR_SCH_INTR);
    	  outlogger.log(Level.INFO,"Assigning task to Incremental Log Update for repository : "+repname+" repid : "+repid);
    	  incrementalSch.scheduleTask(gen_logfile,System.currentTimeMillis()+1000);
      	}
      
      // Starting Scheduler for the Updating Status repository
      
      ResultSet rs2 = stmt.executeQuery("select repid, repname from repository where updation_status = 'Updating'");
      
      // Repositories still in 'Updating' status get a complete-log task again at startup, because
      // the polling loop below only looks at 'New' rows.
      while(rs2.next()) 
      {
    	  repid = rs2.getInt(1);
    	  repname = rs2.getString(2);
    	  GenerateLogfile gen_logfile = new GenerateLogfile(repid, "complete", cvspassdir,COMP_SCH_INTR);
    	  outlogger.log(Level.INFO,"Assigning task to Complete Log Update for repository : "+repname+" repid : "+repid+" since status is updating");
    	  completeSch.scheduleTask(gen_logfile,System.currentTimeMillis()+1000);
          }
      
      //Starting scheduler for getting Tag and Revision Details for all repositories
      ResultSet rs3 = stmt.executeQuery("select repid, repname from repository;");
      
      // Every repository, whatever its status, gets a daily taginfo task.
      while(rs3.next())
      {
    	  repid = rs3.getInt(1);
    	  repname = rs3.getString(2);
    	  GenerateLogfile gen_logfile = new GenerateLogfile(repid, "taginfo", cvspassdir,TAG_SCH_INTR);
    	  outlogger.log(Level.INFO,"Assigning task to Tag Details Update for repository : "+repname+" repid : "+repid);
    	  tagSch.scheduleTask(gen_logfile,System.currentTimeMillis()+1000);
      }
      
      //Generating logfile for the repository which are newly added from the cvsmanager gui , which can be identified by
      //looking for a New status in the repository table.
      while(true)
      {
    	  // Each 'New' repository gets a complete-log task and is set to 'Updating' straight away,
    	  // so the next 30-second pass does not queue it again. It then also gets server
    	  // monitoring tasks, read through a join on its repid.
    	  ResultSet rs4 = stmt.executeQuery("select repid, repname from repository where updation_status = 'New'");
    	  while(rs4.next())
	      {
	    	   repid = rs4.getInt(1);
	    	   repname = rs4.getString(2);
	    	   outlogger.log(Level.INFO,"Assigning task to Complete Log Update for newly added repository : "+repname+" repid : "+repid);
	    	   GenerateLogfile gen_logfile = new GenerateLogfile(repid, "complete", cvspassdir,COMP_SCH_INTR);
	   	   completeSch.scheduleTask(gen_logfile,System.currentTimeMillis()+1000);
	   	   solestmt.executeUpdate("update repository set updation_status = 'Updating' where repid = '"+repid+"'");
	   	   	   	   
                   //Scheduling server monitoring tasks for the new repository
                   
                    ResultSet srs = solestmt.executeQuery("select server_account_details.serverid , servername , login_user , login_passwd , poll_interval from repository , "+ 
                                                          "server_account_details where repository.serverid = server_account_details.serverid and repid = '"+repid+"';");
                    int serverid1 = 0;
                    String sername1 = "";
                    int pollinterval1 = 0;
                    String loginusername = "";
                    String loginpasswd="";
                    
                    srs.next();
                    sername1 = srs.getString(2);
                    serverid1 = srs.getInt(1);
                    loginusername = srs.getString(3);
                    loginpasswd = srs.getString(4);
                    pollinterval1 = srs.getInt(5);
                    
                    loginpasswd = Coding.convertFromBase(loginpasswd);
                    PserverStatus ps = new PserverStatus(srs.getString(1) , sername1,"tcp",2401,5,pollinterval1);
                    diskSch.scheduleTask(ps,System.currentTimeMillis()+1000);
                    
                    // Disk and memory tasks are added only when both the login user and the
                    // converted password are non-empty, which mirrors the startup queries'
                    // login_user != '' and login_passwd != '' filters.
                    if(!loginusername.equals("") && !loginpasswd.equals(""))
                    {
                        DiskSpaceUtilization dsu = new DiskSpaceUtilization(sername1,loginusername,loginpasswd,serverid1,pollinterval1);
                        diskSch.scheduleTask(dsu,System.currentTimeMillis()+1000);

                        MemoryUtilization mu = new MemoryUtilization(sername1,loginusername,loginpasswd,serverid1,MEM_UTI_SCH_INTR);
                        diskSch.scheduleTask(mu,System.currentTimeMillis()+1000);
                    }
	      }
    	  
    	  //Generating logfile for newly added modules of completed repositories
    	  ResultSet moduleRS = stmt.executeQuery("select moduleid from moduletable , repository where " +
		  		"repository.repid = moduletable.repid and updation_status = 'Completed' and  " +
		  		"m_updation_status = 'New'");
		  // New modules of completed repositories are handled synchronously on this thread. Each
		  // is marked 'Updating' first, and then GenerateLogfile.main builds a complete log using
		  // the same database arguments this process received, so the 30-second sleep starts only
		  // after every module has finished.
		  while (moduleRS.next()) {
			  String moduleid = moduleRS.getString(1);

			  // getAbsolutePath keeps the "." segment, so this resolves to <working dir>/./bin.
			  String scriptdir = (new File(".")).getAbsolutePath() + File.separator+ "bin"  ;
			  String[] arg = { "-moduleid" , moduleid , "-scriptdir", scriptdir,
							"-server", server, "-username", username, "-passwd",
							passwd, "-dbname", dbname , "-data" , "complete" , "-cvspassdir" , cvspassdir}; 
			  				
			  solestmt.executeUpdate("update moduletable set m_updation_status = 'Updating' where moduleid = '"+moduleid+"'");
			  GenerateLogfile.main(arg);
		  }
			  
    	  Thread.sleep(1000*30);
      }
      
  }
  
  /**
   * Starts a background thread that listens for UDP datagrams on localhost port 25000. A payload
   * exactly equal to "ShutDown" stops all schedulers and exits the JVM with status 0; any other
   * payload is printed and ignored.
   */
  static void listenerForShutDown()
  {
  Thread t = new Thread("ShutDown Listener Thread")
  	{
	  public void run()
	  {
		  DatagramSocket s = null;
		  try{
			  
			  // Binding to localhost means only datagrams sent to the loopback address arrive. If
			  // binding fails, for example because the port is already in use, the trace is
			  // printed and the thread ends.
			  s = new DatagramSocket(25000, InetAddress.getByName("localhost"));
			  
			  while(true)
			  {
  				// create a buffer to receive the datagram
  				byte[] buf = new byte[100];
  				
  				DatagramPacket pack = new DatagramPacket(buf, buf.length);
  				// wait for a packet
  				s.receive(pack);
  				
  				// print the packet as a string but check size first
  				String str = new String(buf, 0, pack.getLength());
  				
  				System.out.println(str);
  				if(str.equals("ShutDown"))
  				{
  					try
  					{
  						System.out.println("Going to stop scheduler");
  						Scheduler.stopAll();
  						// If stopAll throws, exit is skipped and the loop keeps listening for
  						// further datagrams.
  						System.exit(0);
  					}
  					catch(Exception ex)
  					{
  						System.out.println("Exception while stopping scheduler ....");
  						ex.printStackTrace();
  					}
  				}
			  }
  				
  			}catch(Exception e)
			{
			e.printStackTrace();
			return;
			}
	  }
 	};
  	t.start();
  	
  }
  /**
   * Registered as the JVM shutdown hook; it logs and swallows any failure from stopAll so the JVM
   * can finish exiting. It also runs after the listener's System.exit(0), so stopAll can be called
   * twice.
   */
  static class ShutDownThread extends Thread
  {
      public void run()
      {
          try
          {
              Scheduler.stopAll();
          }
          catch(Exception ex)
          {
              System.out.println("Exception while stopping scheduler ....");
              ex.printStackTrace();
          }
      }
  }
}
