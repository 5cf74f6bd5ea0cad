/*
 * Runs a PMD report script on each file named in a file-to-revision table and stores the
 * violations it reports in tables whose names start with repname. getPmdReport skips any file
 * whose checkin already has a ReportedProblems row; otherwise it runs the script through
 * getCommandArgs and hands the output lines to processPMDReport. That method adds one
 * ReportedProblems row for the checkin and one JavaProblems row for each violation matched in
 * javaerrortable. All queries go through the single Statement the constructor takes from
 * ConnectionManager, and run is the Runnable entry point, which logs anything getPmdReport throws.
 */
package com.adventnet.cm.cvsmanager;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

class JavaReportsParser implements Runnable
{
	private String repname = "";
	private Hashtable javafiles = null;
	private String logdir = "";

	private Statement stm = null;
	private Logger outlogger = null;
	private Logger errlogger = null;

	/**
	 * Opens a MySQL connection through ConnectionManager before taking its statement, while the
	 * other constructor only takes the statement. files maps file name to revision, and lgdir is
	 * the directory that file names are resolved against.
	 */
	public JavaReportsParser( String server , String user  , String password , String reponame, Hashtable files , String lgdir )
	{
		ConnectionManager.createConnection("org.gjt.mm.mysql.Driver" , server , user ,  password );
		stm = ConnectionManager.getStatement();	
		this.repname = reponame;
		this.javafiles = files;
		this.logdir = lgdir;
		outlogger = CvsLogManager.getCvsLogger( "sysout" ); 
		errlogger = CvsLogManager.getCvsLogger( "syserr" );
	}
	
	public JavaReportsParser(String reponame, Hashtable files , String lgdir )
	{
		this.repname = reponame;
		this.javafiles = files;
		this.logdir = lgdir;
		stm = ConnectionManager.getStatement();
		outlogger = CvsLogManager.getCvsLogger( "sysout" ); 
		errlogger = CvsLogManager.getCvsLogger( "syserr" );
	}	

	/**
	 * Builds the command as one string: the header, then the getpmdreport script with its
	 * extension from bin under the current working directory, then the file name.
	 */
	public String getCommand( String filename )
	{
		String command = "";
		String bindir = new File(".").getAbsolutePath()+ File.separator + "bin";
		String cmdHeader = Utilities.getCmdHeader();
		String cmdExtn = Utilities.getCmdExtn();
		command = bindir + File.separator + "getpmdreport" + cmdExtn;
		command = cmdHeader + command + " " + filename;		
		return command;	
	}

	/**
	 * The header is split on whitespace so each word becomes its own element, while the script
	 * path and file name stay single elements, so a file path with spaces is still one argument; a
	 * two-word header gives a four-element array.
	 */
	private String[] getCommandArgs( String filename )
	{
		String bindir = new File(".").getAbsolutePath()+ File.separator + "bin";
		Vector args = new Vector();
		StringTokenizer st = new StringTokenizer( Utilities.getCmdHeader() );
		while( st.hasMoreTokens() )
		{
			args.addElement( st.nextToken() );
		}
		args.addElement( bindir + File.separator + "getpmdreport" + Utilities.getCmdExtn() );
		args.addElement( filename );
		String[] cmdarray = new String[ args.size() ];
		args.copyInto( cmdarray );
		return cmdarray;
	}
    public void run()
	{
		try
		{
			outlogger.logp( Level.INFO , getClass().getName() , "" ,"Going to run Java Reports Parser" );
			getPmdReport();
		}
		catch( Exception ex )
		{
			errlogger.log( Level.SEVERE , "Exception in run method of Java Reports Parser" , ex.fillInStackTrace() );
			ex.printStackTrace();
		}
	}
	public void getPmdReport()
	{
		// A null or empty table does nothing.
		if( javafiles != null )
		{
			if( javafiles.size() > 0 )
			{
                		Enumeration fileenu = javafiles.keys();
                                while ( fileenu.hasMoreElements() )
                                {
					String str = (String)fileenu.nextElement();
                        		String rev = (String)javafiles.get(str);
					boolean bisInserted = false;
					ResultSet rs =null;
					PreparedStatement pstm = null;
					try
					{
						// Table names are built from repname, while the file name and revision are
						// bound as parameters; any row returned means a report was already stored
						// for that checkin.
						String sqlqry = "select reported_problem_id from "+repname+"_checkins , "+repname+"_files , "+repname+"_ReportedProblems where "+repname+"_files.fileid = "+repname+"_checkins.fileid  and "+repname+"_files.filename = ? and revision = ? and "+repname+"_ReportedProblems.checkin_id = id";
						pstm = stm.getConnection().prepareStatement( sqlqry );
						pstm.setString( 1, str );
						pstm.setString( 2, rev );
						rs = pstm.executeQuery();
						if( rs.next() )
						{
							bisInserted=true;
							outlogger.log( Level.FINER , "Already inseirted for file : "+str+" and revision :"+rev );						
						}
					}
					catch( Exception ex )
					{
						errlogger.logp( Level.SEVERE, getClass().getName(), "" , "Exception while getting reported_problem_id" , ex );
						// Not known whether it was inserted, so it is not inserted again.
						continue;
					}
					finally
					{
						// This finally block also runs on the continue above, so both are closed
						// before the next file.
						if( rs != null )
						{
							try
							{
								rs.close();
							}
							catch( Exception ex )
							{
								errlogger.logp( Level.SEVERE, getClass().getName(), "" , "Exception while getting reported_problem_id" , ex );
							}
						}
						if( pstm != null )
						{
							try
							{
								pstm.close();
							}
							catch( Exception ex )
							{
								errlogger.logp( Level.SEVERE, getClass().getName(), "" , "Exception while getting reported_problem_id" , ex );
							}
						}
					}
					if( !bisInserted)
					{
						InputStream ret =	null;
						Vector vct = new Vector();
						try
						{
					        LineNumberReader inline=null;
							// The script gets the file's path under logdir.
							String filepath = logdir + File.separator + str;
							outlogger.log( Level.FINEST , "Details passed to pmd script : "+filepath );

							// The error output goes to this process's own, so the script cannot block on it.
							Process p = new ProcessBuilder( getCommandArgs( filepath ) ).redirectError( ProcessBuilder.Redirect.INHERIT ).start();
							// Closing the script's input tells it that no input will come.
							p.getOutputStream().close();

							ret=p.getInputStream();
							// All output is read to its end before waitFor, so the script never
							// stalls on a full output pipe; every line is kept for
							// processPMDReport.
							inline = new LineNumberReader( new InputStreamReader( ret ) );
							String sBuff = null;
				        		while((sBuff = inline.readLine())!=null)
							{
								vct.addElement(sBuff);
							}
							p.waitFor();
					   	     	if( p.exitValue() != 0 )
							{
								errlogger.logp( Level.SEVERE, getClass().getName() , "" , "Error while running Java Violation Report" );
								// the remaining files still get their reports
								continue;
							}
						}
						catch( Exception e )
						{
							// After an exception is logged here, any lines already read into vct
							// still go on to processPMDReport below.
							errlogger.log( Level.SEVERE , "Exception while getting code violation report for file : "+str+ "  with Revision : "+rev , e );
						}
						finally
						{
							if( ret != null )
							{
								try
								{
									  ret.close();
								}
								catch( Exception ex )
								{
									errlogger.log( Level.SEVERE , "Exception while getting code violation report for file : "+str+ "  with Revision : "+rev , ex );
								}
							}
						}
				     		
						// A script with no output stores nothing.
						if( vct.size() != 0 )
						{
							processPMDReport( str, rev , vct );
						}
					}
                        	}
			}
		}					
	}

	void processPMDReport( String filename , String revision , Vector vct )
	{	
		String reportedProbId = "";
		String problemid = "";
		// vct is non-empty here, as getPmdReport only calls with output; a first line of exactly
		// "No problems found!" means no violations.
		String firstLine = (String)vct.elementAt(0);
		if( firstLine.equals("No problems found!") )
		{
			return ;
		}
		String checkinid = "";
		PreparedStatement pstm = null;
		try
		{
			// The problem id comes from the problemdetails row of type 'Java Coding Standard
			// Error'; when several rows match, the loop keeps the last.
			String sql = "select id , problemid  from "+repname+"_checkins , "+repname+"_files , problemdetails where "+repname+"_checkins.fileid = "+repname+"_files.fileid  and "+repname+"_files.filename = ? and "+repname+"_checkins.revision = ? and problemtype = 'Java Coding Standard Error'";
			pstm = stm.getConnection().prepareStatement( sql );
			pstm.setString( 1, filename );
			pstm.setString( 2, revision );
			ResultSet rs = pstm.executeQuery();
			while( rs.next() )										
			{
				checkinid = rs.getString(1);
				problemid = rs.getString(2);
			}
			pstm.close();

			// An empty checkinid, from no matching checkin or no such problemdetails row, stores
			// nothing.
			if( checkinid.equals("") )
			{
				outlogger.logp( Level.FINE, getClass().getName(), "" , "checkin id not found for file :"+filename+" with Revision "+revision );
				return;
			}

			// The first and last columns are given as empty strings, and the report time is NOW().
			sql = "insert into "+repname+"_ReportedProblems values('','"+checkinid+"','"+problemid+"',NOW(),'');";
			stm.executeUpdate( sql );

			// The largest reported_problem_id is taken as the id of the row just inserted, and
			// every violation row below is linked to it.
			sql = "select max(reported_problem_id) from "+repname+"_ReportedProblems;";
			rs=stm.executeQuery( sql );
			while( rs.next() )										
			{
				reportedProbId = rs.getString(1);
			}
			rs.close();
		}
		catch( Exception ex )
		{
			errlogger.logp( Level.SEVERE, getClass().getName(), "" , "Exception in process code violation method" , ex );
			// Without the reported problem row its violations are not inserted.
			return;
		}
		finally
		{
			ConnectionManager.close( pstm );
		}
	
		String sql = "";
		String ruletype = "";
		String rulevoilation = "";
		String javaerrorid = "";
		Utilities util=new Utilities();
		try
		{	
			int lineCount = vct.size();				
			for( int i = 0; i < lineCount; i++ )
			{
				String linetxt = (String)vct.elementAt(i);
				// Each line is split on tabs: the first field is dropped, the second is the rule
				// type and the third the violation text. Each pass consumes three fields, so a
				// six-field line gives two violations and fewer than three leftover fields are
				// ignored.
				StringTokenizer st = new StringTokenizer(linetxt, "\t");
				// A line of fewer than three fields is skipped.
				while( st.countTokens() >= 3 )
				{
					st.nextToken();
					ruletype = st.nextToken();
					rulevoilation = st.nextToken();
					// Single quotes are escaped before the text goes into the quoted SQL literals
					// below.
					rulevoilation = util.replaceChars("'", "\\'", rulevoilation);/* no i18n */
					// The violation text is the left side of LIKE, so each stored javaerrortype
					// acts as a pattern that may hold % wildcards; only the first matching row's
					// id is used.
					sql = "select javaerrorid from javaerrortable where '"+rulevoilation+"' like javaerrortype;";
					ResultSet rs = stm.executeQuery( sql );
					// A violation that matches no error type is skipped, and the later ones still inserted.
					if( !rs.next() )
						continue;
					javaerrorid = rs.getString(1);
					sql="insert into "+repname+"_JavaProblems values('','"+reportedProbId+"','"+ruletype+"','"+javaerrorid+"','"+rulevoilation+"');";
					stm.executeUpdate( sql );
				}
			}
		}
		catch( Exception e )
		{
			// Any failure stops the remaining lines, and the log carries the last SQL built.
			errlogger.logp( Level.SEVERE ,getClass().getName() , "" , "Exception while inserting the coding errors : "+sql , e);
			e.printStackTrace();
		}		
	}
}
