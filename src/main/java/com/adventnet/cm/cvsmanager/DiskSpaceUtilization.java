/*
 * Periodically logs in to a server over telnet, runs "df -m", parses the output with the ParserAPI
 * rules from conf/diskspace.xml and records the total, used and free megabytes in
 * disk_space_utilization. run performs one poll and, in a finally block, requeues the task on
 * "MyScheduler" timeInterval ms later, so a failed poll does not stop the cycle. sendCommand
 * returns the raw output or null, and getDiskSpace sums the parsed columns. updateDetails then
 * either inserts a new row or refreshes the timestamp of the latest one.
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

class DiskSpaceUtilization  implements Runnable
{
    /**
     * api is built once by initialize; result is shared between calls and is reset at the start of
     * each getDiskSpace.
     */
    ParserAPI api = null;
    ParsedResult result = null;
    String hostname = null;
    String login_username= null;
    String login_passwd=null;
    int serverid=0;
    private com.adventnet.cm.cvsmanager.Scheduler sch = null;
    private long timeInterval = 1000;
    private Logger outlogger  = null;
    private Logger errlogger = null;
    
    public DiskSpaceUtilization(String hostname,String login_username,String login_passwd,int serverid,long schtimeInterval)
    {
        // The scheduler is looked up by name, so "MyScheduler" must already exist when an instance
        // is built.
        sch = Scheduler.getScheduler("MyScheduler");
        this.hostname = hostname;
        this.login_username = login_username;
        this.login_passwd = login_passwd;
        this.serverid = serverid;    
        this.timeInterval = schtimeInterval;
        this.outlogger  = CvsLogManager.getCvsLogger("sysout");
        this.errlogger = CvsLogManager.getCvsLogger("syserr");
        initialize();
    }    
       
    public void run()
    {
        try
        {
        getDiskSpace(hostname,login_username,login_passwd,serverid);
        }
        finally
        {
	sch.scheduleTask(this,System.currentTimeMillis()+timeInterval);
        }
    }	
    
    /**
     * Opens a telnet session that expects "login:" and "Password:" prompts and a "$" shell prompt,
     * with a 10-second login timeout. It sends "df -m" and waits synchronously for output up to
     * the next "$". Any exception is logged and, after a best-effort close, turned into null, so
     * callers must handle null.
     */
    String sendCommand(String hostname,String login_username,String login_passwd)
    {
        TelnetProtocolOptionsImpl topi = new TelnetProtocolOptionsImpl();
        		  
        topi.setRemoteHost(hostname);
        topi.setLoginPrompt("login:");
        topi.setPasswdPrompt("Password:");
        topi.setLoginName(login_username);
        topi.setPassword(login_passwd);
        topi.setPrompt("$");
        topi.setLoginTimeout(10000);

        CLISession session = null;
        try
        {
            session = new CLISession(topi);
            session.open();
            CLIMessage msg=new CLIMessage("df -m");
            msg.setCLIPrompt("$");

            //synchronous write and read
            CLIMessage retmsg = session.syncSend(msg);
            session.close();
            session.getResourceManager().closeAllConnections();            
            return retmsg.getData();
        }
        catch(Exception e)
        {
            errlogger.log(Level.SEVERE, "DiskSpaceUtilization : Exception while login : remotehost = "+hostname+" username = "+login_username,e.fillInStackTrace());
            try
            {
                if(session!=null)
                {
                    session.close();
                    session.getResourceManager().closeAllConnections();
                }
            }
            catch(Exception e1)
            {
                
            }
            return null;
        }
    }
    
    /**
     * A missing or unparsable conf/diskspace.xml is only logged and leaves api null. In that case
     * parse raises NullPointerException inside getDiskSpace's try block, where it is logged, and
     * nothing is stored.
     */
    public void initialize()
    {
        try
        {
            this.api = new ParserAPI("conf"+File.separator+"diskspace.xml");       
        }
        catch(Exception e)
        {
            errlogger.log(Level.SEVERE,"Exception in parser API of diskspace.xml",e.fillInStackTrace());
        }
    }
    
    /**
     * Parses the output with rule "rule1" and command "df" into a table whose totalsize, free and
     * used columns are lists of per-filesystem strings, and sums each column as an int; for
     * example, totalsize ["100","250"] gives 350. A non-numeric entry throws NumberFormatException
     * outside the try block, which propagates to run, where the finally block still reschedules
     * the task.
     */
    public void getDiskSpace(String hostname,String login_username,String login_passwd,int serverid)
    {
        result = null;
        try
        {
            String response = sendCommand(hostname,login_username,login_passwd);
            if(response!=null)
                result = (ParsedResult)this.api.parse(response,"rule1","df");
        }
        catch(Exception e)
        {
            errlogger.log(Level.SEVERE, "Exception while parsing the command using PARSER API",e.fillInStackTrace()); 
        }
        // result is reset above, so a poll that gets no response or no parse stores nothing.
        if(result!=null)
        {
            Hashtable h = result.getTableResult();
            ArrayList total = (ArrayList)h.get("totalsize");
            ArrayList free = (ArrayList)h.get("free");
            ArrayList used = (ArrayList)h.get("used");

            int totalsize=0;
            int freesize=0;
            int usedsize=0;
            
            int size=0;
            int i, k;
            for(i=0;i<total.size();i++)
            {
                size=Integer.parseInt((String)total.get(i));
                totalsize=totalsize+size;
            }
            for(k=0;k<free.size();k++)
            {
                size=Integer.parseInt((String)free.get(k));   
                freesize=freesize+size;
            }
            for(int l=0;l<used.size();l++)
            {
                size=Integer.parseInt((String)used.get(l));  
                usedsize=usedsize+size;
            }   
            errlogger.log(Level.FINEST, h.toString());
            updateDetails(serverid,totalsize,freesize,usedsize);
        }
    }
    
    /**
     * Reads the newest row for the server, the one with the highest dspaceid, and compares its
     * total and used with the new sums. An id of 0 means there is no earlier row, so total and
     * used stay 0 and the first poll inserts a row unless both sums are 0. For example, if the
     * last row is 500/200, a new 500/200 only updates updatedtime, while a new 500/210 inserts a
     * row.
     */
    public void updateDetails(int serverid,int totalsize,int freesize,int usedsize)
    {
        String sql=null;
        try
        {
            Statement stmt1 = ConnectionManager.getStatement();
            
            ResultSet rset = null;
            sql = "select max(dspaceid) from disk_space_utilization where serverid = '"+serverid+"';";
            rset = stmt1.executeQuery(sql);
            int id=0;
            while(rset.next())
            {
                id=rset.getInt(1);
            }    
            ResultSet rset2 = null;
            int total=0;
            int used=0;
            if(id!=0)
            {
                sql = "select total , used from disk_space_utilization where dspaceid = '"+id+"';";
                rset2 = stmt1.executeQuery(sql);
                while(rset2.next())
                {
                    total = rset2.getInt(1);
                    used = rset2.getInt(2);
                }
            }
            // Hour, minute and second are not zero-padded; for example, 09:05:07 is written as
            // 9:5:7.
            String s ="yyyy-MM-dd H:m:s"; 
            SimpleDateFormat ft=new SimpleDateFormat(s);
            Date currdate = new Date();
            String date = ft.format(currdate);

            // A new row is inserted when total or used changed. If both are equal, only the
            // timestamp is refreshed.
            if(totalsize!=total || usedsize!=used)
            {
                // Values are positional: '' first, then serverid, time, total, used and free, so
                // the table's columns must be in that order.
                sql = "insert into disk_space_utilization values('','"+serverid+"', '"+date+"' , '"+totalsize+"','"+usedsize+"','"+freesize+"');";
                stmt1.executeUpdate(sql);    
            }
            else if(totalsize==total && usedsize==used)
            {
                sql = "update disk_space_utilization set updatedtime = '"+date+"' where dspaceid = '"+id+"';";
                stmt1.executeUpdate(sql);    
            }
            
            stmt1.close();
        }
        catch(Exception e)
        {
            errlogger.log(Level.SEVERE, "Exception while inserting disk space details into db "+sql,e.fillInStackTrace()); 
        }
    }
    
    /**
     * Runs a single poll against fixed host and login values. It calls getDiskSpace directly
     * rather than run, so nothing is rescheduled.
     */
    public static void main(String arg[])
    {
        String hostname="demouser";
        String username="demouser";
        String password="demouser";
        int serverid=1;
        DiskSpaceUtilization dsu=new DiskSpaceUtilization(hostname,username,password,serverid,1000);
        dsu.initialize();
        dsu.getDiskSpace(hostname,username,password,serverid);
    }
}
