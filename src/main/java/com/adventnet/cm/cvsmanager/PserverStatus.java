/*
 * Watches a server by timing a TCP connect to host and port (2401, the CVS pserver port, by
 * default) and records up/down periods in pserver_status_table. run checks the server, writes the
 * result, and reschedules the same object on the shared "MyScheduler" scheduler timeInterval
 * milliseconds later, so one scheduled instance keeps repeating. updateinDB inserts a row only
 * when there is no earlier row for the server or the status has changed. Otherwise it moves the
 * latest row's time forward, so each row stands for one stretch of unchanged status.
 */
package com.adventnet.cm.cvsmanager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

class PserverStatus implements Runnable 
{
	int port = 2401;
	String protocol = "tcp";
	/**
	 * Connect timeout in milliseconds, converted from seconds by the constructor.
	 */
	int timeout;
	String hostname=null,serverid=null;
	private long timeInterval=1000;
	private Scheduler sch=null;
	private Logger outlogger=null,errlogger=null;

	/**
	 * TimeOut is given in seconds and stored in milliseconds, e.g. 5 becomes 5000; interval is the
	 * delay between runs in milliseconds.
	 */
	public PserverStatus( String ServerId, String TcpHostName  ,String Protocol , int Port , int TimeOut , long interval) 
	{
		timeInterval	= interval;
		sch 		= Scheduler.getScheduler("MyScheduler");
		hostname 	= TcpHostName;
		port		= Port;
		protocol	= Protocol;
		timeout		= (TimeOut * 1000) ;
		serverid 	= ServerId;
		outlogger 	= CvsLogManager.getCvsLogger("sysout");
		errlogger	= CvsLogManager.getCvsLogger("syserr");
	} 

	public void run() 
	{
		// The status is recorded before the next run is booked, and the next run is counted from
		// the end of this check.
		updateinDB(getServerStatus());
		long nextrun = System.currentTimeMillis() + timeInterval;
		sch.scheduleTask(this , (System.currentTimeMillis() + timeInterval ));
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(nextrun);
		StringBuffer w = new StringBuffer();
		w.append("Logging of pserver status for Host = ").append(hostname);
		w.append(" is rescheduled to").append(cal.getTime().toString());
		outlogger.log(Level.INFO, w.toString());
	}
	
	/**
	 * Returns the milliseconds a TCP connect took, or -1 when the protocol is not "tcp" or the
	 * connect fails. A connect that takes 0 ms returns 0 and still counts as up.
	 */
	public int getResponseTime()
	{
		long starttime 	= 0L;
		long endtime	= 0L;
		
		TCPConnection	socket 	= null;

		if(protocol.equalsIgnoreCase("tcp"))
		{
			socket 	= new TCPConnection();
		} 

		if( socket == null )
		{
			return(-1);
		}


		try 
		{	
			starttime = System.currentTimeMillis();
			socket.openConnection( hostname, port, timeout);
			endtime =  System.currentTimeMillis();
			socket.closeConnection();

		} catch (Exception ex) 
		{
			StringBuffer w = new StringBuffer();
			w.append("Exception while connecting ").append(hostname).append(" via port ").append(port);
			errlogger.logp(Level.SEVERE, getClass().getName() , "",  w.toString(), ex);
			return(-1);
		}

		int difftime = (int)(endtime - starttime);
		return(difftime);
	}

	/**
	 * Any result other than -1 from getResponseTime counts as "up".
	 */
	public String getServerStatus()
	{
		String status 	= null;
		if(getResponseTime() != -1)
		{
			status = "up";
		}
		else
		{
			status = "down";
		}
		return(status);
	}

	public void updateinDB(String Status)
	{
		ResultSet rs	 	= null;
		String query	= null;
		Statement	stm	= null;
		PreparedStatement ps = null;

		try 
		{
			stm	= ConnectionManager.getStatement();
			/*  Query to see whether any previous status exists for the server id */
			query = "select max(statusid) from pserver_status_table where serverid = ?";  
			
			ps = stm.getConnection().prepareStatement(query);
			ps.setString(1 , serverid);
			rs = ps.executeQuery();
			int statusid = 0;
			while( rs.next() )
			{
				statusid = rs.getInt(1);	
			}
			ps.close();
		
			/* Obtaining the pserver status for the last entry in pserver_status_table */
			String laststatus = null;
			if( statusid != 0)
			{
				query = "select server_status from pserver_status_table where serverid = ? and statusid = '"+statusid +"'";
				ps = stm.getConnection().prepareStatement(query);
				ps.setString(1 , serverid);
				rs = ps.executeQuery();
				while( rs.next() )
				{
					/* If rs.next evaluates to true the pserver status for the last record is obtained */
					laststatus = rs.getString(1);
				}
				ps.close();
			}

			// Hours, minutes and seconds in this format are not zero-padded.
			SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd H:m:s");
			Date aDate = new Date();
			String timestamp = timeFormat.format(aDate);
			
			/* Now comparing the status from DB with the recent status collected */
			if((( laststatus != null ) && ( laststatus.equals( Status ) == false ))||( laststatus == null ))
			{
				/* If the recent server status is different from the server status in the DB */
				query = "insert into pserver_status_table values('',?,?,?)";
				ps = stm.getConnection().prepareStatement(query);
				ps.setString(1 , serverid);
				ps.setString(2 , timestamp);
				ps.setString(3 , Status);
				ps.executeUpdate();
				ps.close();
			}
			else 
			{
				/* If the recent server status is same as the server status in the DB */
				if( laststatus.equals( Status ) )
				{
					// Same status as the latest row: only that row's time is moved to now, so no
					// new row is added while the status holds.
					query = "update pserver_status_table set statustime = '"+ timestamp+"' where statusid = '"+ statusid+"'; ";
			
					stm.executeUpdate(query);
				}
			}
		} catch (Exception ex) 
		{
			StringBuffer w = new StringBuffer();
			w.append("Pserver Status: Exception while executing query ").append(query);
			errlogger.log(Level.SEVERE, w.toString(), ex.fillInStackTrace());
		}
		finally
		{
			// Closed on both paths; the connection is shared and stays open.
			ConnectionManager.close(ps);
			ConnectionManager.close(stm);
		}

	}

	/**
	 * Arguments in order: server id, interval, protocol, timeout in seconds and host; the port is
	 * fixed at 2401. It runs a single check and a single database update without scheduling
	 * further runs.
	 */
	public static void main(String args[])
	{

		String serverid	= args[0];
		int timeinterval = Integer.parseInt(args[1]);
		String protocol = args[2];
		int timeout     = Integer.parseInt(args[3]);
		String host	= args[4];
		String DBDriver = "org.gjt.mm.mysql.Driver";
		String DBUrl = "jdbc:mysql://dbhost.example/New_CvsWebMonitor";
		String DBUsername="cvsmonitor", DBPassword="<db-password>";
		ConnectionManager.createConnection();
		PserverStatus ps = new PserverStatus(serverid , host , protocol , 2401 , timeout , timeinterval);
		ps.updateinDB(ps.getServerStatus());
	}
}
