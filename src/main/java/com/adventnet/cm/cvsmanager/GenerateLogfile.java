/*
 * Fetches CVS log data for repository modules by running an external checkout script per module
 * and loading the logs.conf file it writes into per-repository database tables through
 * CvsLogfileParser. A caller such as main builds an instance with database details and calls
 * getCheckoutInformation with repository and module ids, or a scheduler runs an instance from the
 * int constructor through run(), which processes one repository and reschedules itself. The mode
 * in data (complete, incremental, taginfo) selects the script, whether old rows are deleted first,
 * which modules are picked, and whether status columns are written afterwards. All SQL goes
 * through statements obtained from ConnectionManager. After a successful complete run the instance
 * switches itself to incremental and schedules a separate taginfo task.
 */
package com.adventnet.cm.cvsmanager;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 		- create a Generate Logfile object and invoke method getCheckoutInformation with repositoryid and/or module id, the db details like servername username passwd are passed to the constructor
		
		run() gets the log for the repository and reschedules logging after a specified time
		
		- Invokes the corresponding checkout script
		- After successfully generating log writes the persistence details to DB
**/

public class GenerateLogfile implements Runnable
{
	/**
	 * Table names spliced into every SQL string below, so renaming one changes all queries that
	 * use it.
	 */
	String reptable	="repository";
	String moduletable="moduletable";
	String moduledirectorymapping="moduledirectorymapping";
	Utilities myutil=new Utilities();
	/**
	 * Read only by run(), which takes element 0 as the repository id, so run() needs an instance
	 * built by the int constructor.
	 */
	Vector initrepvec;
	Vector initmodvec;
	/**
	 * Always one of the three mode constants, because every write goes through setData or assigns
	 * INCRDATA directly.
	 */
	private String data = "";
	private String cvspassdir="";
	private String scriptdir="";
	/**
	 * Milliseconds added to the current time when run() reschedules this instance.
	 */
	private long timeinterval = 1000;
	private Logger outlogger = null; 
	private Logger errlogger = null;
	
	public static final String DRIVER = "org.gjt.mm.mysql.Driver";
	public static final String COMPDATA = "complete";
	public static final String INCRDATA = "incremental";
	public static final String TAGDATA = "taginfo";
	/**
	 * Used only to turn the next run time into a readable string for the log.
	 */
	Calendar cal = Calendar.getInstance();

    /**
     * Opens the database connection itself, unlike the int constructor; the default script
     * directory is bin under the working directory, for example "/work/." plus "/bin".
     */
    public GenerateLogfile (String servername,String username,String passwd,String data,String cvspassdir)
    {
		this.setData(data);
		
		this.cvspassdir=cvspassdir;
		this.scriptdir = new File(".").getAbsolutePath() + File.separator+"bin";
		
		ConnectionManager.createConnection(DRIVER,servername,username,passwd);
		
		outlogger = CvsLogManager.getCvsLogger("sysout");
		errlogger = CvsLogManager.getCvsLogger("syserr");

    }
	
	
	/**
	 * Assumes ConnectionManager already holds a connection, since nothing here creates one; the
	 * repository id is stored as a string for getCheckoutInformation.
	 */
	public GenerateLogfile (int repid,String data,String cvspassdir,long timeinterval) {

			initrepvec = new Vector();
			initrepvec.addElement(""+repid);

			initmodvec = new Vector();
			
			this.setData(data);
			this.cvspassdir=cvspassdir;
			this.timeinterval = timeinterval;
			this.scriptdir = new File(".").getAbsolutePath() + File.separator+"bin";
			
			outlogger = CvsLogManager.getCvsLogger("sysout");
			errlogger = CvsLogManager.getCvsLogger("syserr");
	}
	/**
	 * Any unknown mode falls back to complete, so "full" becomes complete; a null value throws
	 * NullPointerException from equals.
	 */
	public void setData(String data) {
		if(data.equals(TAGDATA) || data.equals(INCRDATA) || data.equals(COMPDATA)) {
			this.data= data;
		}
		else {
			this.data= COMPDATA;
		}
	}
	/**
	 * Exceptions from close are ignored so cleanup in a finally block never replaces the method's
	 * real result.
	 */
	public void close(ResultSet rs) {
		try {
			if(rs!=null) {
				rs.close();
				rs = null;
			}
		}catch(Exception e) {
		}
	}

	public void close(Statement st) {
		try {
			if(st!=null) {
				st.close();
				st = null;
			}
		}catch(Exception e) {
		}
	}
	/**
	 * The scheduler is chosen before the mode can change, so a complete run uses
	 * IncrementalScheduler too; the instance is rescheduled whether or not the fetch succeeded, so
	 * a failed complete run is retried as complete.
	 */
	public void run() {

		Scheduler scheduler = null; 

		if(this.data.equals(TAGDATA)) {
			scheduler = Scheduler.getScheduler("TaginfoScheduler");
		}
		else {
			scheduler = Scheduler.getScheduler("IncrementalScheduler");
		}
		
		boolean sucess =getCheckoutInformation(initrepvec,initmodvec);

		String repid = (String)initrepvec.elementAt(0);
		// Only the first successful complete run promotes to incremental; the new taginfo task
		// uses the same interval both as its first delay and as its own repeat interval.
		if(sucess && this.data.equals(COMPDATA)) {
			this.data = INCRDATA;
			outlogger.log(Level.INFO,"Finished complete updation of logs for repository : "+repid);
			long oneday = CvsScheduler.TAG_SCH_INTR;
			GenerateLogfile tag = new GenerateLogfile(Integer.parseInt(repid),TAGDATA,cvspassdir,oneday);
			Scheduler.getScheduler("TaginfoScheduler").scheduleTask(tag,(System.currentTimeMillis()+oneday));
			cal.setTimeInMillis(System.currentTimeMillis()+oneday);
			outlogger.log(Level.INFO," TAG UPDATION is rescheduled to "+cal.getTime().toString());
		}
		scheduler.scheduleTask(this,(System.currentTimeMillis() + this.timeinterval) );
		cal.setTimeInMillis(System.currentTimeMillis() + this.timeinterval);
		outlogger.log(Level.INFO,this.data+" updation for repository : "+repid+" is rescheduled to "+cal.getTime().toString());

	 
	}
	/**
	 * Handles each repository first, then each module id; it stops at the first module failure and
	 * returns false, skipping all remaining modules and repositories, and returns true when both
	 * vectors are empty.
	 */
	public boolean getCheckoutInformation(Vector repvec,Vector modvec)
	{
		ResultSet tablerep = null;
		Statement stmt = null;
		try {
		stmt = ConnectionManager.getStatement();
        for(int count = 0;count < repvec.size();count++)
		{

		  String repid = (String)repvec.elementAt(count);
		  // Complete mode wipes the repository's rows before any module is fetched again.
		  if(this.data.equals(COMPDATA)) {
			  dbCleanupForRepository(repid);

		  }
		  String allmodulesql = "select moduleid from "+this.moduletable + " where repid = '" + repid+"';";
		  // Incremental mode only picks modules whose status getLogandDump has already set to
		  // Completed, so a module that never finished a complete run is skipped.
		  if(this.data.equals(INCRDATA)){
			  allmodulesql = "select moduleid from "+this.moduletable + " where repid = '" + repid+"' and m_updation_status = 'Completed';";
		  }

		  tablerep = stmt.executeQuery(allmodulesql);
		  while(tablerep.next()) {
					String modid=tablerep.getString(1);
					outlogger.log(Level.FINE,"Getting Log Details for module id = "+modid);
					boolean sucess=getLogandDump(modid);
					if(!sucess) {
						errlogger.log(Level.SEVERE,"Error occurred while getting log details for module id = "+modid);
						// The finally block still closes the shared statement on this early
						// return.
						return sucess;
					}

		  }
		}
		for(int count = 0;count < modvec.size();count++) {
				 String modid=(String)modvec.elementAt(count);
				 // For explicit modules, complete mode deletes only that module's _files rows.
				 if(this.data.equals(COMPDATA)) {
					dbCleanupForModule(modid);
				 }
				 boolean sucess=getLogandDump(modid);
				 if(!sucess) {
					 return sucess;
				 }
		}

		}catch(Exception e)
		{
			errlogger.logp(Level.SEVERE,this.getClass().getName(),""," Exception in getting log",e);
			e.printStackTrace();
			return false;


		}
		finally {
			close(stmt);
		}
		return true;

	}	
	/**
		This gets the reponame for the repository
	**/
	private String getRepositoryName(String key , boolean modid) {
		// The flag picks a join through moduletable by module id or a direct lookup by repository
		// id; returns an empty string when no row matches or the query fails, and only the first
		// row is used.
		Statement st = null;
		ResultSet rset = null;
		String repsql = "";
		String repname = "";
		String keyfield = "";

		try {
			
			if(modid) {
				repsql = "select repname from "+ this.reptable+", "+this.moduletable+" where "+this.reptable+".repid = "+this.moduletable +".repid and moduleid = '"+key+"';";
				keyfield = " for moduleid ";
			}
			else {
				repsql = "select repname from "+ this.reptable+" where repid = '"+key+"';";
				keyfield = " for repid ";
			}
			st = ConnectionManager.getStatement();
			rset = st.executeQuery(repsql);
			if(rset.next()) {
				repname = rset.getString(1);
			}
		}catch(Exception e) {
			repname = "";
			errlogger.logp(Level.SEVERE,this.getClass().getName(),"","Exception while getting repname"+keyfield+key,e);
		}finally {
			close(rset);
			close(st);	
		}
		return repname;
	}

	/**
	  Deletes all the database entries for the repository while doing complete updates
	**/
	public void dbCleanupForRepository(String repid) {
		
		// Deletes every row from the four per-repository tables named after repname, such as
		// "<repname>_files"; failures are only logged, so the caller goes on fetching after a
		// failed cleanup.
		Statement st = null;
		String repname = getRepositoryName(repid,false);
		outlogger.log(Level.INFO,"Preparing to cleanup DB for repository : "+repname+" repid : "+repid);
		try {
			st = ConnectionManager.getStatement();
			st.addBatch("delete from "+repname+"_files;");
			st.addBatch("delete from "+repname+"_branch;");
			st.addBatch("delete from "+repname+"_tags;");
			st.addBatch("delete from "+repname+"_checkins;");
			st.executeBatch();
			outlogger.log(Level.FINE,"Sucessfully completed the repository level cleanup for repository : "+repname+" repid : "+repid);
		}catch(Exception e) {
			errlogger.log(Level.SEVERE,"Exception while cleaning up DB for repository : "+repname+" repid : "+repid,e);
		}finally {
			close(st);
		}
	}
	/**
	 * Only the module's _files rows are removed; branch, tag and checkin rows for the repository
	 * remain.
	 */
	public void dbCleanupForModule(String modid) {
		Statement st = null;
		String repname = getRepositoryName(modid,true);
		outlogger.log(Level.FINE,"Preparing for module level cleanup for repository : "+repname+" moduleid : "+modid);
		try {
			st = ConnectionManager.getStatement();
			st.executeUpdate("delete from "+repname+"_files where moduleid = '"+modid+"';");
			outlogger.log(Level.FINE,"Sucessfully completed the module level cleanup for repository : "+repname+" moduleid : "+modid);
		}catch(Exception e) {
			errlogger.log(Level.SEVERE," Exception while cleaning up DB for repository : "+repname+" moduleid : "+modid,e);
		}finally {
			close(st);
		}
	}
	/**
	 * Maps the mode to a script in scriptdir with the platform extension from Utilities, for
	 * example incremental becomes "<scriptdir>/incremental_checkout" plus that extension; the
	 * final else returns an empty path, which fails the exists check in getLogandDump.
	 */
	private String getScriptFile() {
		 String scriptfile = "";
		 String cmdextn = Utilities.getCmdExtn();
		 if(this.data.equals(COMPDATA))
				scriptfile = this.scriptdir +File.separator+"checkout" + cmdextn;
			else if(this.data.equals(INCRDATA)) {
				scriptfile = this.scriptdir+File.separator+"incremental_checkout" + cmdextn;
			}
			else if(this.data.equals(TAGDATA)) {
				scriptfile = this.scriptdir+File.separator+"taginfo_updator" + cmdextn;
			}
			else {
				errlogger.logp(Level.SEVERE,this.getClass().getName(),"","data values not in range Data = (\""+this.data+"\")");
			}
			return scriptfile;
	}
	/**
	 * Keeps the last row's value; returns an empty string when there is no row or the query fails,
	 * and the caller then uses the current time instead.
	 */
	private String getLastUpdatedTimeForModule(String modid) {
		String lastupdated = "";
		ResultSet rset = null;
		Statement st = null;

		try {
			st = ConnectionManager.getStatement();
			rset = st.executeQuery("select m_last_updated_time from "+
										" moduletable where moduleid = '"+modid + "';");
			while(rset.next()) {
				lastupdated = rset.getString(1);
			}
		}catch(Exception e) {
			lastupdated = "";

			errlogger.logp(Level.SEVERE,this.getClass().getName(),"","Exception while retrieving last updated time for module id = "+modid,e);

		}finally {
			close(rset);
			close(st);
		}
		return lastupdated;

	}
	/**
	 * Joins trimmed directory values with commas and cuts the last comma, so rows "src " and "doc"
	 * give "src,doc"; with no rows lastIndexOf returns -1, substring throws, and the catch returns
	 * an empty string.
	 */
	private String getDirectoryNameForModule(String modid) {
		
		Statement st=null;
		ResultSet rset = null;
		String modname = "";

		try {
			st = ConnectionManager.getStatement();
			rset = st.executeQuery("select directory from "+ this.moduledirectorymapping+" where moduleid = '"+modid+"'");
			while(rset.next()) {
				modname = modname + rset.getString(1).trim() + ",";
			}
			modname = modname.trim();
			return modname.substring(0,modname.lastIndexOf(","));
		}catch(Exception e) {
				errlogger.logp(Level.SEVERE,this.getClass().getName(),"","Exception while getting Directory names for moduleid : "+modid,e);
				return "";
		}finally {
			close(rset);
			close(st);
		}
	}


    /**
     * Looks up the module's repository details, runs the mode's script into a working
     * subdirectory, checks that logs.conf was produced, parses it into the database, and for
     * complete or incremental marks module and repository as Completed; any failed step returns
     * false.
     */
    public boolean getLogandDump(String modid)
	{


		String repid = "";
		String repname = "";
		String modname = "";
		String cvsroot = "";
		String workingdir= "";
		
		outlogger.log(Level.INFO,"Preparing to get the necessary details to log moduleid : "+modid);
		Statement st=null;
		ResultSet rset = null;

		try
		{
			
			st=ConnectionManager.getStatement();
			 
			rset = st.executeQuery("select "+this.reptable+".repid, repname, modulename, cvsroot, workingdir from " + this.reptable
									+"," + this.moduletable+
									" where "+this.reptable+".repid = " +this.moduletable+".repid and moduleid = '"+modid+"'; ");
			// When no row matches, the fields stay empty strings and processing continues with
			// them.
			if(rset.next()) {
			  repid = rset.getString(1);
			  repname=rset.getString(2);
			  modname=rset.getString(3);
			  cvsroot=rset.getString(4);
			  workingdir=rset.getString(5);
		    }
		}catch(Exception e)
		{
			errlogger.logp(Level.SEVERE,this.getClass().getName(),"","Exception while getting necessary details for modulename : "+modname+" moduleid : "+modid,e);

			e.printStackTrace();
			return false;
		}finally {
			close(rset);
			close(st);
		}
		String directorystring = getDirectoryNameForModule(modid);

		// An empty directory list aborts before any script runs, which also covers a failed
		// directory query.
		if(directorystring.length() == 0) {
			errlogger.log(Level.SEVERE,"Unable to get the directories name for repository : "+repname+" modulename :"+modname+" moduleid : "+modid);
			return false;
			
		}
		
		String scriptfile = getScriptFile();
		File scriptpath = new File(scriptfile);
		if(scriptpath.exists()==false)
		{
			errlogger.log(Level.SEVERE,"Checkout Script "+scriptpath.getName()+" is not exist to log the repository : "+repname+" modulename : "+modname+" moduleid : "+modid);
			return false;
		}

		outlogger.log(Level.INFO,"Sucessfully got the necessary details to log module "+modname+" moduleid : "+modid+" of repository : "+repname);
		String abspath="";
		File logpath=null;
		String time ="";
		
		Date d = new Date();
		// The pattern has no zero padding, so 2:05:09 pm formats as "14:5:9"; this start time is
		// passed to the script and later stored as the last updated time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd H:m:s");
		time = sdf.format(d);
		
		try
		{
		  String[] temppath = null;
		  String logconf="logs.conf";
		  // Output goes to <workingdir>/<repname>/<modname>/<mode>; taginfo takes the else branch,
		  // so it shares the complete directory and argument list and differs only in script.
		  abspath=	workingdir + File.separator+repname+File.separator+modname;
			String dirPath = "";
			if(data.equals(INCRDATA)) {
				String lastupdatedtime = getLastUpdatedTimeForModule(modid);
				if(lastupdatedtime ==null || lastupdatedtime.length() == 0) {
					lastupdatedtime = time;
				}
				dirPath = abspath +File.separator+this.data; 
				String details = dirPath +" "+cvspassdir+ " "+ cvsroot + " "+ lastupdatedtime +" "+time + " "+ directorystring;
				outlogger.log(Level.FINEST,"Details passed to checkout script : "+ scriptfile +" "+details+"For Data = "+this.data);
				// Incremental arguments are directory, password directory, cvsroot, last update,
				// current time and directories; addTokens splits each timestamp at its space into
				// date and time, and addArgument drops empty values, which shifts later positions.
				Vector cmdargs = new Vector();
				addArgument(cmdargs,dirPath);
				addArgument(cmdargs,cvspassdir);
				addArgument(cmdargs,cvsroot);
				addTokens(cmdargs,lastupdatedtime);
				addTokens(cmdargs,time);
				addArgument(cmdargs,directorystring);
				temppath = getCommandArray(scriptfile,cmdargs);
			}else {
				dirPath = abspath +File.separator+COMPDATA;
				String details = dirPath + " "+cvspassdir+" "+cvsroot + " " + directorystring;
				outlogger.log(Level.FINEST,"Details passed to checkout script : "+scriptfile +" "+details+"For Data = "+this.data);
				Vector cmdargs = new Vector();
				addArgument(cmdargs,dirPath);
				addArgument(cmdargs,cvspassdir);
				addArgument(cmdargs,cvsroot);
				addArgument(cmdargs,directorystring);
				temppath = getCommandArray(scriptfile,cmdargs);
			}
		  // The error output comes on the same stream, so a script that writes much of it cannot block.
		  Process pro = new ProcessBuilder(temppath).redirectErrorStream(true).start();
		  InputStream is = pro.getInputStream();
		  LineNumberReader liner=new LineNumberReader(new InputStreamReader(is));
		  String s=null;
		  // Each output line of the script is logged at SEVERE; the stream is read to its end
		  // before waitFor.
		  while((s=liner.readLine())!=null)
		  {
			  errlogger.log(Level.SEVERE,s);
		  }
		  InputStream is2 = pro.getErrorStream();
		  LineNumberReader liner2 = new LineNumberReader(new InputStreamReader(is2));
		  s = null;
		  while((s=liner2.readLine())!=null) {
			  errlogger.log(Level.SEVERE,s);
		  }
		  pro.waitFor();
		  int exitval = pro.exitValue();
		  // A nonzero exit code fails the module without looking for logs.conf.
		  if(exitval != 0) {
			  outlogger.log(Level.SEVERE,"Error in checkout script execution");
			  errlogger.log(Level.SEVERE,"Error in checkout script execution");
			  return false;
		  }
		  
		  // The script must leave a non-empty logs.conf in dirPath; a missing or zero-length file
		  // counts as failure.
		  String logpathfl = dirPath+File.separator+logconf;
		  logpath=new File(logpathfl);
		  
			if(logpath.exists()==false)
		  {
		   
			errlogger.log(Level.SEVERE,"Log file "+logpathfl+" not created properly. Refer the files under "+dirPath+" for more details");
			return false;
		  }
		  if(logpath.length() == 0) {
			  errlogger.log(Level.SEVERE,"Generated Log file "+logpathfl+" with filesize 0");
			return false;
		  }
		   
		outlogger.log(Level.INFO,"Successfully obtained log for module "+modname);
		  
		  outlogger.log(Level.FINE,"Preparing to dump data into DB available in logfile : "+logpathfl);
		  CvsLogfileParser parser=new CvsLogfileParser();
		  // Parsing runs before the status update, so an exception here leaves the module's
		  // previous timestamp and status unchanged.
		  parser.readFile(dirPath,ConnectionManager.getStatement(),repname,repid,modid, this.data);
		  
			outlogger.log(Level.INFO," Successfully updated the log details for repository : "+repname);
	      
			// Taginfo runs leave the timestamps alone; the stored time is the start time, so the
			// next incremental run covers changes from that moment on.
			if(this.data.equals(COMPDATA) || this.data.equals(INCRDATA))
				{
					Statement st1 = ConnectionManager.getStatement();
					st1.executeUpdate("update " + moduletable + " set m_last_updated_time = '"+time+"', m_updation_status = 'Completed' where moduleid = '"+modid + "';" );
					st1.executeUpdate("update "+this.reptable + " set last_updated_time = '"+time+"', updation_status = 'Completed' where repid = '"+repid+"';");
					st1.close();
				}
		}catch(Exception ex)
		{
			errlogger.log(Level.SEVERE, " Exception in the method getLogandDump : "+repname,ex);
			   ex.printStackTrace();
			   return false;
		}
		
	   return true;
	}



	  /**
	   * Builds one space-joined command line from the platform header, script path and arguments.
	   */
	  public String getCommand(String scriptfile,String args)
      {
		   String cmdheader = Utilities.getCmdHeader();
		   String command= cmdheader + scriptfile + " " + args;
		   return command;


      }

	  /**
	   * The header is split on whitespace into separate elements, so a two-word header yields two
	   * elements before the script path, and an empty header adds none; arguments follow in their
	   * vector order.
	   */
	  private String[] getCommandArray(String scriptfile,Vector args)
	  {
		   Vector cmd = new Vector();
		   addTokens(cmd,Utilities.getCmdHeader());
		   cmd.addElement(scriptfile);
		   for(int i = 0; i < args.size(); i++) {
			   cmd.addElement(args.elementAt(i));
		   }
		   String[] command = new String[cmd.size()];
		   cmd.copyInto(command);
		   return command;
	  }

	  private void addArgument(Vector cmd,String value)
	  {
		   // String.valueOf turns null into the text "null", which is added as an argument; only
		   // an empty string is skipped.
		   String arg = String.valueOf(value);
		   if(arg.length() > 0) {
			   cmd.addElement(arg);
		   }
	  }

	  private void addTokens(Vector cmd,String value)
	  {
		   // Splits on whitespace, so a timestamp such as "2000-1-1 14:5:9" becomes two arguments
		   // and a null value becomes "null".
		   StringTokenizer tokens = new StringTokenizer(String.valueOf(value));
		   while(tokens.hasMoreTokens()) {
			   cmd.addElement(tokens.nextToken());
		   }
	  }

	    /**
	     * Reads flag-value pairs; any unknown word is ignored, and without -data the empty mode
	     * falls back to complete in setData.
	     */
	    public static void main(String[] args) {

			if(args.length == 0) {
				System.out.println("java GenerateLogfile -repid <repository id >.... -moduleid <module id>... -scriptdir <checkout.sh script directory> -server <Db server> -username <user name> -passwd <password> -dbname <dbname> -data [complete|incremental|taginfo] -cvspassdir <cvspassword file directory>");
				System.exit(1);
			}
			String scriptdir = "";
			String server="";
			String data="";
			String cvspassdir ="";
			String username = "";
			String passwd= "";
			String dbname="";

			Vector repvec = new Vector();
			Vector modvec = new Vector();

			for(int count = 0; count < args.length; count ++)
			{
					if(args[count].equals("-repid") )
					{
						repvec.addElement(args[count+1]);
						count  = count + 1;
					}
					else if(args[count].equals("-moduleid") )
					{
						modvec.addElement(args[count+1]);
						count  = count + 1;
					}
					else if(args[count].equals("-scriptdir"))
					{
						scriptdir = args[count+1];
						count = count + 1;
					}
					else if(args[count].equals("-cvspassdir"))
					{
						cvspassdir = args[count+1];
						count = count + 1;
					}
					
					else if(args[count].equals("-server"))
					{
						server=args[count+1];
						count=count+1;
					}
					else if(args[count].equals("-username"))
					{
						username=args[count+1];
						count = count + 1;
					}
					else if(args[count].equals("-passwd"))
					{
						passwd = args[count+1];
						count = count + 1;
					}
					else if(args[count].equals("-data"))
					{
						data=args[count+1];
						if(!data.equals(INCRDATA) && !data.equals(COMPDATA) && !data.equals(TAGDATA)) {
							System.err.println("For data , allowed values are complete or incremental or taginfo");
							System.exit(1);
						}
					}
					else if(args[count].equals("-dbname")) {
						dbname = args[count+1];
						count = count + 1;
					}
				}

				String tmpserver = "jdbc:mysql://"+server+"/"+dbname;


				GenerateLogfile logdump=new GenerateLogfile(tmpserver,username,passwd,data,cvspassdir);
				// Set after construction because the constructor always computes the default bin
				// directory.
				if(!scriptdir.equals("")) {
					logdump.scriptdir = scriptdir;
				}
				// Runs once with no scheduling, unlike run().
				logdump.getCheckoutInformation(repvec,modvec);

		   
	   }

}
