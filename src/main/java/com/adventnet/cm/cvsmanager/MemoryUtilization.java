/*
 * Polls a remote host over telnet for the CPU and memory shares of its inetd, xinetd and pserver
 * processes, and records the totals per server in memory_cpu_utilization. Each run calls
 * getMemoryUtilization, which sends a ps command through sendCommand and parses the output with
 * the ParserAPI loaded by initialize. It then sums the CPU and pmem columns and passes the totals
 * to updateDetails. run then schedules this object again on the shared "MyScheduler" scheduler,
 * timeInterval after the current time, so once scheduled an instance keeps polling.
 */
package com.adventnet.cm.cvsmanager;

import com.adventnet.cli.CLIMessage;
import com.adventnet.cli.CLISession;
import com.adventnet.cli.transport.TelnetProtocolOptionsImpl;
import com.adventnet.util.parser.ParserAPI;
import com.adventnet.util.parser.line.ParsedResult;

import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

class MemoryUtilization implements Runnable
{
	/**
	 * api is loaded once and reused by every poll; result holds the current poll's parse.
	 */
	ParserAPI api=null;
	ParsedResult result =null;

	String hostname=null;
	String login_username=null;
	String login_passwd=null;
	int serverid=0;
	private Scheduler sch = null;
	private long timeInterval=1000;
	private Logger outlogger = null;
	private Logger errlogger = null;

	/**
	 * initialize runs here, so if the parser config fails to load, api stays null and every poll
	 * that gets a response logs an exception and stores nothing.
	 */
	public MemoryUtilization( String host , String user , String passwd , int serverId , long timeinterval )
	{
		sch = Scheduler.getScheduler("MyScheduler");
		hostname = host;
		login_username = user;
		login_passwd = passwd;
		serverid = serverId;
		this.timeInterval = timeinterval;
		outlogger = CvsLogManager.getCvsLogger( "sysout" ); 
		errlogger = CvsLogManager.getCvsLogger( "syserr" );
		initialize();
	}

    public void run()
	{

		try
		{
        getMemoryUtilization(hostname,login_username,login_passwd,serverid);
		}
		finally
		{
		// Rescheduled even when a poll fails, so monitoring goes on.
		sch.scheduleTask( this, System.currentTimeMillis() + 
				timeInterval );
		}
	
	}

	String sendCommand( String host , String user , String passwd )
	{
		// The login, password and shell prompts must match what the host prints; the same "$"
		// prompt marks the end of the command's output.
		TelnetProtocolOptionsImpl topt= new TelnetProtocolOptionsImpl();
		topt.setRemoteHost( host );
		topt.setLoginPrompt( "login:" );
		topt.setPasswdPrompt( "Password:" );
		topt.setLoginName( user );
		topt.setPassword( passwd );
		topt.setPrompt("$"); // no i18n
		topt.setLoginTimeout(10000);
		CLIMessage msg ;
		CLISession session=null;
		try
		{
			session= new CLISession(topt);
			session.open();
			// ps prints CPU percent, memory percent, resident size and command line. egrep keeps
			// the header line and lines with inetd, xinetd or a trailing pserver, and grep -v
			// drops the grep processes themselves.
			msg = new CLIMessage("ps  -eo 'pcpu,pmem,rss,args' | egrep \"%CPU %MEM  RSS COMMAND|inetd|xinetd|pserver$\" | grep -v grep");
			msg.setCLIPrompt("$");
			msg=session.syncSend(msg);
			session.close();
			session.getResourceManager().closeAllConnections();
			// The output text is returned after the session and its connections are closed; on any
			// failure the method logs, closes what was opened and returns null.
			return msg.getData();
		}
		catch( Exception e )
		{
			errlogger.log( Level.SEVERE, "Memory Utilization : Exception while login : remotehost = "+host+" username = "+user , e.fillInStackTrace() );
			if( session != null )
			{
				try
				{
					session.close();
					session.getResourceManager().closeAllConnections();
				}
				catch( Exception err ){}
			}
			return null;
		}
	}

	public void initialize()
	{
		try
		{
			api = new ParserAPI("conf"+File.separator+"memoryutil.xml");
		}
		catch(Exception e)
		{
			errlogger.log( Level.SEVERE , "Memory Utilization: Exception in parser API of memory.xml" , e.fillInStackTrace() );
		}
	}

	public void getMemoryUtilization( String host , String user,String passwd , int serverid)
	{
		// A poll that gets no response or no parse stores nothing, not the previous poll's figures.
		result = null;
		try
		{
			String response = sendCommand( host , user , passwd );
			if( response != null )
			{
				result=(ParsedResult)api.parse( response , "rule2" , "ps");
			}
		}
		catch( Exception ex )
		{
			errlogger.log( Level.SEVERE , "Memory Utilization : Exception while parsing the command using PARSER API" , ex.fillInStackTrace() );
		}
	
		double cpu_total =0,mem_total =0;
		if( result != null )
		{
			// The parse rules decide the table's keys, and both "CPU" and "pmem" must be present
			// for anything to be stored.
			Hashtable tab = result.getTableResult();
			errlogger.log( Level.FINEST , tab.toString() );
			ArrayList cpu = null;
			if( tab.containsKey("CPU") )
			{	
				cpu = (ArrayList)tab.get("CPU");
			}
			ArrayList pmem = null;
			if( tab.containsKey("pmem") )
			{
				pmem = (ArrayList)tab.get("pmem");
			}
			if( (cpu != null) && ( pmem != null) )
			{
				for( int i=0; i < cpu.size() ; ++i )
				{
					// Each value is parsed as a double, so rows of 1.5 and 0.5 give a CPU total of
					// 2.0; a non-numeric value ends the poll with NumberFormatException, though
					// run still reschedules.
					cpu_total = cpu_total + Double.parseDouble((String)cpu.get( i ) );
				}
				for( int i=0; i< pmem.size() ; ++i )
				{
					mem_total = mem_total + Double.parseDouble((String) pmem.get(i));
				}
				updateDetails(serverid , cpu_total , mem_total );
			}
		}
	}
	public void updateDetails( int serverid , double cpu_total , double mem_total )
	{
		String sql = null;
		try
		{
			Statement stm = ConnectionManager.getStatement();
			// The newest row for the server is the one with the largest mem_cpu_id; 0 means the
			// server has none.
			sql = "select max(mem_cpu_id) from memory_cpu_utilization where serverid = '"+serverid+"';";
			ResultSet rs = stm.executeQuery( sql );
			int id = 0;
			while( rs.next() )
			{
				id = rs.getInt(1);
			}

			double memval=0.0, cpuval=0.0;
			if( id != 0 )
			{
				sql = "select mem_percent , cpu_percent from memory_cpu_utilization where mem_cpu_id = '"+id+"';";
				ResultSet rseq = stm.executeQuery( sql );
				while( rseq.next() )
				{
					memval = rseq.getDouble(1);
					cpuval = rseq.getDouble(2);
				}
			}

			// Hours, minutes and seconds are not zero-padded, so 09:05:03 becomes 9:5:3.
			SimpleDateFormat formatter= new SimpleDateFormat("yyyy-MM-dd H:m:s");
			Date curdate = new Date();
			String dateformat = formatter.format( curdate );

			// A change in either total, compared with exact double equality, adds a new row. Equal
			// totals only move the newest row's updatedtime, so a run of identical readings stays
			// one row whose updatedtime marks the latest.
			if( ( id == 0 ) || ( memval != mem_total ) || ( cpuval != cpu_total ) )
			{
				sql = "insert into memory_cpu_utilization values('','"+serverid+"', '"+dateformat+"' , '"+mem_total+"','"+cpu_total+"');";
				stm.executeUpdate( sql );
			}
			else if( (memval == mem_total ) && ( cpuval == cpu_total ) )
			{
				sql="update memory_cpu_utilization set updatedtime = '"+dateformat+"' where mem_cpu_id = '"+id+"';";
				stm.executeUpdate(sql);
			 	
			}
			stm.close();
		}
		catch( Exception e )
		{
			errlogger.log( Level.SEVERE , "MemoryUtilization : Exception while inserting details into db "+sql , e.fillInStackTrace() );
		}
	}
	/**
	 * Performs a single poll directly, not through run, so nothing is scheduled afterwards.
	 */
	public static void main( String[] args )
	{
		String server="monitor-host.example";
		String user="nobody";
		String password="<password>";
		MemoryUtilization mu = new MemoryUtilization( server , user , password , 1 , 1000 );
		mu.getMemoryUtilization( server , user , password , 1 );
	}
}
