/*
 * Reads a CVS log listing from "logs.conf" in an extract directory and stores its files,
 * revisions, tags and branches in per-repository MySQL tables named after the repository. readFile
 * walks the log line by line with a few state flags and builds one FileDetails per "RCS file:"
 * block, holding a Vector of RevisionDetails and a Hashtable of tag name to revision. Every time
 * more than 50 finished blocks are pooled, and once more at the end, generateQuery turns them into
 * batched insert statements, and scheduleJavaReports hands the .java files of that pool to
 * JavaReportsParser. In "incremental" and "taginfo" modes generateQuery writes into temporary
 * tables first and then merges only rows missing from the main tables. The three instance counters
 * are shared by every generateQuery call on one instance and feed the id ranges that readFile logs
 * at the end.
 */
package com.adventnet.cm.cvsmanager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.BatchUpdateException;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CvsLogfileParser 
{
  	/**
  	 * Two named loggers from CvsLogManager: "sysout" for progress and parse warnings, "syserr" for
  	 * failures.
  	 */
  	private Logger outlogger = CvsLogManager.getCvsLogger("sysout");
    private Logger errlogger = CvsLogManager.getCvsLogger("syserr");

    /**
     * Called once at the end of every generateQuery call to refresh the cache table for the
     * repository.
     */
    CacheTableUpdation cupd = new CacheTableUpdation();
    
    /**
     * Count of checkin, tag and branch insert statements queued by generateQuery on this instance;
     * nothing in this class resets them, so readFile's summary ranges are exact only when one
     * instance handles one readFile call.
     */
    int checkin_insert_count = 0;
    int tag_update_count = 0;
    int branch_upd_count = 0;
        
    /**
     * Closes quietly and ignores any error, so cleanup in a finally block cannot hide the method's
     * own result or exception.
     */
    public void close(ResultSet rs)
    {
        if(rs != null)
        {
            try
            {
                rs.close();    
            }
            catch(Exception ex)
            {
                
            }
        }
    }    
    
    public void close( Statement stmt )
    {
        if(stmt != null)
        {
            try
            {
                stmt.close();
            }
            catch(Exception ex)
            {
                
            }
        }
    }
    
    /**
     * Puts a backslash before every backslash and single quote, so the value can sit inside a
     * single-quoted SQL literal; for example it's becomes it\'s. Null stays null.
     */
    private static String sqlEscape(String value)
    {
        if(value == null)
            return null;
        StringBuffer sb = new StringBuffer(value.length());
        for(int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if(c == '\\' || c == '\'')
                sb.append('\\');
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Despite its name, returns the largest value of fldname in the table, read as an int from the
     * top row of a descending sort. It returns 0 for a null or blank name, an empty table or any
     * SQL error; readFile uses the result as the last id before new rows are added.
     */
    public int getRowCount(String tablename , String fldname) 
    {   
        int rows = 0;
        
        if((tablename == null) || (fldname == null))
        {            
            errlogger.log(Level.WARNING, "Invalid Table or Field Name");
            return rows;
        }        
        tablename = (tablename.trim());
        fldname = (fldname.trim());        
        if(tablename.length() <= 0 || fldname.length() <= 0)
        {
            errlogger.log(Level.WARNING, "Invalid Table or Field Name");
            return rows;
        }        
        // "limit 0,1" is the MySQL form of offset 0, one row.
        String query = "select " + fldname + " from " + tablename + " order by " + fldname + " desc limit  0,1;";        
        Statement stmt = null;
        ResultSet rs = null;
        try 
        {            
            stmt = ConnectionManager.getStatement();
            rs = stmt.executeQuery(query);            
            if(rs.next())            
                rows = rs.getInt(1);                
        }        
        catch(Exception ex)
        {            
            errlogger.logp(Level.WARNING, getClass().getName() ,"", "Exception while getting rowcount for Table "+tablename+" Field "+fldname,ex);
        }     
        finally
        {
            close(rs);
            close(stmt);
        }
        return rows;
    }
    
    
    /**
     * Derives the repository's root directory from its stored cvsroot string. The nested
     * substring_index keeps the text after the last '@' and then after the last ':', so
     * ":pserver:anon@host:/cvs/root" gives "/cvs/root". Returns "" when no row matches or the
     * query fails.
     */
    public String  getCVSRootDir( String repid )
    {
        String cvsrootdir = "";
        
        String query = "select substring_index(substring_index(cvsroot , '@' , -1 ) , ':' , -1) from repository where repid = '"+sqlEscape(repid)+"';" ;
        Statement stmt = null;
        ResultSet rs = null;
        try 
        {
            stmt = ConnectionManager.getStatement();
            rs = stmt.executeQuery(query);
            if(rs.next())
            {
                cvsrootdir = rs.getString(1);
            }
        }
        catch(Exception ex)
        {            
            errlogger.logp(Level.SEVERE, getClass().getName() ,"",  "Exception in getting cvsrootdir for repid = "+repid+" while reading logfile", ex );                    
        }
        finally
        {
            close(rs);
            close(stmt);
        }
        return cvsrootdir.trim();
    }
    
    /**
     * Adds one row to the repository's file table and returns its id, or -1 if the insert or the
     * lookup fails. The filename goes into the SQL as given, so callers pass it already escaped,
     * as generateQuery does; its MD5 is stored as well and is what generateQuery searches on.
     */
    public int insertNewFileEntry ( String fileTable , String repId , String linkId  , String filename , String keyword)
    {
        Statement stmt = null;
         ResultSet rs = null;
        int fileId = -1;
        try
        {
            String query = "insert into "+fileTable+" values ('','"+filename+"','"+sqlEscape(keyword)+"','"+sqlEscape(repId)+"','"+sqlEscape(linkId)+"',MD5('"+filename+"'));";
            stmt = ConnectionManager.getStatement();
            stmt.executeUpdate(query);
            // The new id is taken as the largest fileid in the table right after the insert.
            query = "select max(fileid) from "+fileTable+";";
            rs = stmt.executeQuery(query);
            if(rs.next()){
                fileId = rs.getInt(1);
            }
        }catch(Exception ee){
            errlogger.logp(Level.WARNING, getClass().getName() ,"", "Exception while Inserting new file = "+filename+" in filetable = "+fileTable, ee); 
        }finally{
            close(rs);
            close(stmt);
        }        
        return fileId;
    }
    
    
    /**
     * Parses extractDir/logs.conf and stores its contents in the tables of repName. logType
     * "incremental" merges checkins, tags and branches into existing tables, "taginfo" keeps only
     * files that carry tags, and any other value writes all pooled files. Data is written every 51
     * files and once more at the end, and id ranges are logged last.
     */
    public void readFile( String extractDir, Statement stmt, String repName ,  String repId , String linkId , String logType ) throws Exception
    {                    
        FileDetails filedetails = null;
        Vector revisData = null;
        Hashtable taghist = null;
        RevisionDetails rd = null;
        Hashtable javaFilesDetails = new Hashtable();
        
        Vector datapool = null;
        
        String logFilePath = extractDir + File.separator + "logs.conf";
        
        int count = 0;
        
        // True between "symbolic names:" and the "keyword substitution:" line, while each line is
        // a tag entry.
        boolean inSymbolicNames = false;
        
        // True from a revision's "date:" line until the next dashed or equals separator; while
        // set, ordinary lines are collected into logMessage.
        boolean inRevision = false;
        
        StringBuffer logMessage = new StringBuffer();
        
        
        int incremental_count = 0;
        int tags_count = 0;
        int branch_count = 0;


        // The current highest ids are read before anything is inserted, so the summary at the end
        // can report the range the new rows should occupy.
        if( logType.equals("incremental")){
            incremental_count = getRowCount(   repName + "_checkins" , "id"   );
        }else if(logType.equals("taginfo")){
            tags_count = getRowCount(  repName + "_tags" , "tagid"   );
            branch_count = getRowCount(  repName + "_branch" , "branchid"   );
        }
        
        String rootDir = getCVSRootDir( repId );
        // Without the root the file-name pattern below cannot strip the repository prefix, so
        // parsing stops here.
        if(rootDir.length() <= 0){
            errlogger.log(Level.SEVERE, "Error while getting cvsrootdir for repid = "+repId + " for parsing logfile");
            return;
        }
        
        // With root "/cvs/root", the line "RCS file: /cvs/root/proj/A.java,v" gives group 1
        // "proj/A.java". Pattern.quote makes regex characters in the root path match literally.
        Pattern filePat = Pattern.compile( "RCS file: " + Pattern.quote( rootDir ) + "/(.*),v" );
        Pattern headPat = Pattern.compile( "head: (.*)" );
        Pattern revPat = Pattern.compile( "revision (.*)" );
        Pattern keysubstPat = Pattern.compile( "keyword substitution: (.*)" );
        
        BufferedReader in = null;
        
        try 
        {
            File logsfile = new File(logFilePath);
            in = new BufferedReader(new FileReader(logsfile));
            String str; 
            while ((str = in.readLine()) != null)
            {
                str = str.trim();
                // Blank lines are dropped except inside a log message, where they fall through to
                // the final else and are kept as empty message lines.
                if(str.length() == 0 && inRevision == false)
                    continue;

                Matcher filem = filePat.matcher(str);
                Matcher headm = headPat.matcher(str);
                Matcher revm = revPat.matcher(str);
                Matcher keysubstm = keysubstPat.matcher(str);

                // A new "RCS file:" block starts a fresh FileDetails, revision list, tag table and
                // RevisionDetails; the lines that follow fill them until the equals separator.
                if (filem.matches())
                {
                    
                    String filename = filem.group(1).trim();
                    
                    filedetails = new FileDetails();
                    filedetails.filename = filename;
                    
                    rd = new RevisionDetails();
                    revisData = new Vector();
                    taghist = new Hashtable();
                    
                    continue;
                }

                // The head revision is also put into the tag table under the name "head", so it is
                // later written as a tag row, for example head → 1.5.
                if (headm.matches())
		{
                    String head = headm.group(1);
                     filedetails.headrevision = head;
                    taghist.put("head", head);
                    continue;
                }

		/* tag entries follow until the keyword substitution line */
		if (str.startsWith("symbolic names:"))
		{
                    inSymbolicNames = true; 
                    continue;
                }

                // The keyword substitution line follows the tag list in the log, so it also ends
                // tag mode.
                if (keysubstm.matches())
		{
                    inSymbolicNames = false;
                    String keysubst = keysubstm.group(1);
                    filedetails.keyWord = keysubst.trim();
                    continue;
                }

                if (inSymbolicNames)
                {
                    StringTokenizer st = new StringTokenizer(str, ":");
                    taghist.put(st.nextToken().trim(), st.nextToken());
                    continue;
                }

		// A dashed separator closes the open revision, if any, saving its message and queuing it.
		// The separator before the first revision finds nothing open and is skipped.
		if (str.startsWith("----------------------------"))
		{
                    if (inRevision == true)
                    {
                        rd.logmessage = logMessage.toString().trim();
                        revisData.addElement(rd);
                        rd = new RevisionDetails();
                        logMessage = new StringBuffer();
                        inRevision = false;
                    }
                  continue;
                }

                // A message line that begins with "revision " is part of the message.
                if (!inRevision && revm.matches())
                {
                    String revision = revm.group(1);
                    rd.revision = revision;
                    continue;
                }
                
                /* Parse the date / author / state / lines line of a revision */
                if (str.startsWith("date:"))
		{
                    // From here until the next separator every other line belongs to this
                    // revision's log message.
                    inRevision = true;
                    String date = null;
                    String author = null;
                    String state = null;
                    String lines = null;
                    
                    Hashtable h = new Hashtable();
                    // The line is split at ';' into "key: value" parts. Only the first colon of
                    // each part separates key from value, so the colons inside the date value
                    // survive.
                    StringTokenizer st1 = new StringTokenizer(str, ";");

                    int tokenCounts = st1.countTokens();
                    while (st1.hasMoreTokens())
                    {
                        String val = st1.nextToken();
                        StringTokenizer st2 = new StringTokenizer(val, ":");
                        String key = st2.nextToken();
                        String keyval = val.substring(key.length() + 1);
                        h.put(key.trim() , keyval.trim());
                    }
                    if( tokenCounts > 0)
                    {
                        date = (String) h.get("date");
                        author = (String) h.get("author");
                        state = (String) h.get("state");
                        lines = (String) h.get("lines");
                    }
                    if(lines != null)
                    {
                        // For "+3 -1" the added text is taken between '+' and '-' ("3") and the
                        // deleted text after '-' ("1"). A value that fails to parse is logged and
                        // left as 0.
                        String addedCount = lines.substring(lines.indexOf("+")+1 , lines.indexOf("-")).trim();
                        String deletedCount = lines.substring(lines.indexOf("-")+1 , lines.length()).trim(); 
                        int deletedlines = 0;
                        int addedlines = 0;
                        try
                        {
                            addedlines = Integer.parseInt(addedCount);
                        }catch(Exception e)
                        {
                            outlogger.log( Level.WARNING, "Exception while parsing linesadded value for file : "+filedetails.filename+"("+rd.revision+")", e);
                        }
                        try
                        {
                            deletedlines = Integer.parseInt(deletedCount);
                        }catch(Exception e)
                        {
                            outlogger.log( Level.WARNING, "Exception while parsing linesdeleted value for file : "+filedetails.filename+"("+rd.revision+")", e);
                        }
                        rd.lines_added = addedlines;
                        rd.lines_deleted = deletedlines;
                    } else {
                        // A date line without a "lines:" part, as on a file's first revision,
                        // records zero changed lines.
                        rd.lines_added = 0;
                        rd.lines_deleted = 0;                    
                    }
                    rd.revisiondate = date;
                    rd.author = author;
                    rd.state = state;
                    continue;
                }

		// The equals line ends a file's block: any open revision is closed, the revision list and
		// tag table are attached, and the file is pooled according to logType.
		if (str.startsWith("=============================================="))
		{
                    if (inRevision == true)
                    {
                        rd.logmessage = logMessage.toString().trim();
                        revisData.addElement(rd);
                        rd = new RevisionDetails();
                        logMessage = new StringBuffer();
                        inRevision = false;
                    } 
                    if(datapool == null){
                        datapool = new Vector();
                    }
                    
                    filedetails.revisionhistory = revisData;
                    filedetails.taghistory = taghist;
                    filedetails.filesize = 0;
                    
                    if(logType.equals("taginfo")){
                        // In taginfo mode only files with at least one tag entry are pooled; a
                        // head line alone already counts as one.
                        if(taghist.size() > 0){
                            datapool.addElement(filedetails);
                        }
                    }
                    else
                    {
                        if(revisData.size()>0)
                        {
                            // The size is read from the extracted copy of the file, and only when
                            // it has revisions and the copy exists; otherwise it stays 0. Java
                            // files found this way are listed with their head revision for the
                            // violation reports.
                            File file1 = new File(extractDir + File.separator + filedetails.filename);             
                            if (file1.exists())
                            {
                                filedetails.filesize =  file1.length();
                                String fileName = filedetails.filename;
                                if(fileName.endsWith(".java")){
                                    javaFilesDetails.put(fileName , filedetails.headrevision);
                                }
                            }
                        }
                        datapool.addElement(filedetails);
                    }
                    
                    // The pool is written once it holds 51 files. The Java list is reset with it,
                    // so each report run covers only the files just written.
                    if(datapool.size() > 50){
                        generateQuery(datapool , repName , repId , linkId , logType );
                        scheduleJavaReports( repName , javaFilesDetails , extractDir );
                        datapool = null;
                        javaFilesDetails = new Hashtable();
                    }
                }
		else
		{
                    // "branches:" lines list branch points of a revision and are left out of the
                    // message.
                    if (inRevision== true && !str.startsWith("branches: "))
                        logMessage.append(str+"\n");
                }
            }
            
        } catch(Exception e) {
            // A read or parse error stops reading, but files already pooled are still written
            // below.
            errlogger.log(Level.SEVERE, " Exception while reading log file in CvsLogfileParser : readFile method ",e); 
            e.printStackTrace();
        } finally {
            if( in != null )
              in.close();
        }
            
        // Writes the files left in the last, partly filled pool.
        if(datapool != null){
            generateQuery(datapool , repName , repId , linkId , logType );
            
            scheduleJavaReports( repName , javaFilesDetails , extractDir );
            javaFilesDetails = new Hashtable();            
            datapool = null;

        }
        
        // The ranges assume ids continue after the earlier highest value. For example, a highest
        // id of 100 and 5 queued checkins give "101 - 105". The counters count queued statements,
        // not rows confirmed by the database.
        if( logType.equals("incremental")){
            
            int startid = incremental_count+1;
            int endid = incremental_count+checkin_insert_count;
            
            outlogger.log(Level.INFO,  " Summary of checkin info  for repname : "+repName+" : "+startid +" - "+endid  );
            
        }else if(logType.equals("taginfo")){
            int tag_start_id  = tags_count+1;
            int tag_end_id = tags_count+tag_update_count;
            
            int branch_strt_id = branch_count+1;
            int branch_end_id  = branch_count+branch_upd_count;
            
            outlogger.log(Level.INFO,  "  Summary of tag info for repname : "+repName+" : "+tag_start_id +" - "+tag_end_id  );
            outlogger.log(Level.INFO,  "  Summary of branch info for repname : "+repName+" : "+branch_strt_id +" - "+branch_end_id  );

        }
    }
         
    /**
     * Puts the code-violation reports on "ViolationScheduler", or runs them here where no such
     * scheduler was created, as when the log is loaded by a command run alone.
     */
    private void scheduleJavaReports( String repName , Hashtable javaFilesDetails , String extractDir )
    {
        JavaReportsParser reports = new JavaReportsParser( repName , javaFilesDetails , extractDir );
        // When the scheduler exists the report runs about one second from now on that scheduler;
        // otherwise it runs at once on this thread.
        Scheduler sch = Scheduler.getScheduler("ViolationScheduler");
        if(sch == null)
            reports.run();
        else
            sch.scheduleTask( reports , System.currentTimeMillis()+1000 );
    }

    /**
     * Writes the pooled files of one batch. cidcol arrives as readFile's linkId and is stored with
     * new file rows. In "incremental" mode checkins, tags and branches go through temporary
     * tables; any mode other than "incremental" and "complete" sends only tags and branches
     * through them. Temporary rows are later merged into the main tables. File ids are looked up
     * by path in the "incremental" and "taginfo" modes; every other mode inserts a new file row
     * for each file.
     */
    public void generateQuery( Vector vec ,String repName , String repId , String cidcol , String logtype)
    {    
        Statement stmt = ConnectionManager.getStatement();

        Statement batchStatement= ConnectionManager.getStatement();
        String fileTable = repName+"_files";
        String branchTable = repName+"_branch";
        String checkinsTable = repName+"_checkins";
        String tagsTable = repName+"_tags";
        
        String version = null;
        String checkinBackupTable = null;
        
        Vector datapool = new Vector();
        
        String backupBranchTable = null;
        String backupTagsTable = null;

        try
        {
            if(logtype.equals("incremental"))
            {
                String tempCheckinsTable = repName+"_temp_checkin_table";
                // "create table ... select" copies the checkins column layout, with only rows
                // whose id is '0'. "if not exists" reuses a table left behind by an earlier run,
                // rows included.
                stmt.executeUpdate("create table if not exists "+tempCheckinsTable+" select * from "+checkinsTable+" where id = '0'");
                checkinBackupTable = checkinsTable;
                checkinsTable = tempCheckinsTable;                
            }
            
            if(!logtype.equals("complete"))
            {
                String tempTagsTable = repName+"_"+logtype+"_temp_tag_table";    
                // "where 1 = '0'" is never true, so these copies get the columns but no rows.
                stmt.executeUpdate("create table if not exists "+tempTagsTable+" select * from "+tagsTable+" where 1 = '0'");
                backupTagsTable = tagsTable;
                tagsTable = tempTagsTable;
    
                String tempBranchTable = repName+"_"+logtype+"_temp_branch_table";    
                stmt.executeUpdate("create table if not exists "+tempBranchTable+" select * from "+branchTable+" where 1 = '0'");
                backupBranchTable = branchTable;
                branchTable = tempBranchTable;
            }
        }catch( Exception e){
            errlogger.log( Level.SEVERE, " Exception in temporary table creation while dumping data ", e.fillInStackTrace());
            close(stmt);
            close(batchStatement);
            return ;
        } 
        
        int size = vec.size();
                
        for( int i=0 ;i < size ;i++)
        {
            FileDetails fd = (FileDetails)vec.elementAt( i );

            String filename = fd.filename;
             String keyWord = fd.keyWord;
            int fileid = 0;
            String fname = fd.filename;
            // CVS keeps files removed from the trunk under an "Attic" directory; the second name
            // drops that part, so "src/Attic/A.java" becomes "src/A.java". A path that starts with
            // "/Attic/" at index 0 is left unchanged.
            String search = "/Attic/";
            int index = fname.indexOf(search);
            if(index > 0){
                StringBuffer sb = new StringBuffer(fname);
                sb.replace(index, index+search.length(), "/");
                fname = sb.toString();
            }
            
            if ( filename.indexOf("'") >= 0)
            {
                errlogger.log(Level.WARNING, " Filename with special characters : "+filename);
            }
            filename = sqlEscape(filename);
            fname = sqlEscape(fname);
            try
            {
                if(!(logtype.equals("incremental")) && !(logtype.equals("taginfo")))
                {
                    fileid = insertNewFileEntry( fileTable, repId, cidcol ,filename , keyWord  );
                }
                else
                {
                    String fname2 = null;
                    // The file is looked up by the MD5 of its logged path and then by the MD5 of
                    // its path without Attic. If only the second lookup succeeds, the stored path
                    // differs and the row is renamed below. For example, a stored "src/A.java"
                    // becomes "src/Attic/A.java" once the file moves to the Attic.
                    ResultSet rs = stmt.executeQuery("select fileid , filename from "+fileTable+" where MD5(filename) = MD5('"+filename+"');");
                    if( rs != null && rs.next()){
                        fileid = rs.getInt(1);
                        fname2 = rs.getString(2);
                    }
                    // A fileid of 0 means neither lookup found a row.
                    if( fileid == 0)
                    {
                        ResultSet rs2 = stmt.executeQuery("select fileid , filename from "+fileTable+" where MD5(filename) = MD5('"+fname+"');");
                        if( rs2 != null && rs2.next()){
                            fileid = rs2.getInt(1);
                            fname2 = rs2.getString(2);
                        }
                    }
                    if(fileid == 0)
                    {
                        fileid = insertNewFileEntry( fileTable, repId, cidcol ,filename , keyWord );
                    }else if(!fname2.equals(filename)){
                            String upd_query = "update "+fileTable+" set filename = '"+filename+"' , keyword = '"+sqlEscape(keyWord)+"', encrypt_filename = MD5('"+filename+"') where fileid = '"+fileid+"';";
                            stmt.executeUpdate(upd_query);
                    }
                }
                
                    // -1 means insertNewFileEntry failed, so this file's revisions and tags are
                    // not queued.
                    if(fileid != -1)
                    {
                        Vector revisionhistory = fd.revisionhistory;
                        
                        int revisionsize = revisionhistory.size();

                            for (int j = 0; j < revisionsize; j++) 
                            {
                                RevisionDetails rd = (RevisionDetails)revisionhistory.elementAt( j );

                                String logmessage = rd.logmessage;
                                if ( logmessage.indexOf("'") >= 0){
                                    Utilities util1 = new Utilities();
                                    logmessage = util1.replaceChars("'","&#180;",logmessage);
                                }
                                logmessage = sqlEscape(logmessage);
                                // The initial revision 1.1 is always stored with 0 lines added and
                                // 0 deleted, whatever the log said.
                                if(rd.revision.equals("1.1")){
                                    rd.lines_added = 0;
                                    rd.lines_deleted = 0;
                                }
                                version = rd.revision;
                                String filesize = "";
                                // Only the head revision's row carries the file size; every other
                                // revision stores an empty string.
                                if( version.equals(fd.headrevision) )
                                    filesize = ""+fd.filesize;
                                        
                                // The empty first value leaves the id to the database.
                                String query = "insert into "+checkinsTable+" values ('','"+sqlEscape(rd.revisiondate)+"','"+sqlEscape(rd.author)+"', "+
                                "'"+fileid+"' , '"+sqlEscape(rd.revision)+"' , '"+logmessage+"'"+", '"+rd.lines_added+"','"+rd.lines_deleted+"' , '"+sqlEscape(rd.state)+"'"+",'"+sqlEscape(rd.issueid)+"','"+sqlEscape(rd.featureid)+"','"+filesize+"');";

                                checkin_insert_count  ++;
                                batchStatement.addBatch(query);
                                // datapool keeps the statements in the same order as the batch, so
                                // callBatchExecute can match a failed update count to its SQL text
                                // by index.
                                datapool.addElement( query );
                                
                            }
                            Hashtable tagshistory = fd.taghistory;
                            Enumeration keys = tagshistory.keys();
                            while( keys.hasMoreElements() ){

                                String query = "";
                                String key = ((String)keys.nextElement()).trim();
                                String keyvalue =( (String) tagshistory.get(key)).trim();

                                // revision numbers containing ".0." denote branches
                                if( keyvalue.indexOf(".0.") > 0 )
                                {
                                    query = "insert into "+branchTable+" values('','"+sqlEscape(key)+"' , '"+fileid+"' ,'"+sqlEscape(keyvalue)+"');";
                                    batchStatement.addBatch(query);
                                     branch_upd_count ++;
                                     datapool.addElement( query );
                                     
                                }else{
                                    query = "insert into "+tagsTable+" values('','"+sqlEscape(key)+"' , '"+fileid+"' ,'"+sqlEscape(keyvalue)+"');";
                                    batchStatement.addBatch(query);
                                    tag_update_count ++;
                                    datapool.addElement( query );
                                }
       
                              }  
                            // The check runs after each whole file, so a batch can pass 200
                            // statements by one file's worth.
                            if( datapool.size() > 200 ){
                            
                            callBatchExecute(  batchStatement, datapool );
                            datapool = new Vector();
                            batchStatement.clearBatch();
                      
                          }
                    }
            }catch(Exception e){
                // An error ends the work on this file, but statements already added to the batch
                // for it stay queued and are still executed.
                errlogger.logp(Level.SEVERE, getClass().getName() ,"",  " Exception in updating log for file : "+filename+" for revision : "+version , e);
                e.printStackTrace();
            }            
        }    
        
            try
            {
                // Executes whatever is still queued after the last file.
                if( datapool.size() != 0 ){
                    callBatchExecute(  batchStatement, datapool);        
                    datapool = new Vector();
                    batchStatement.clearBatch();
                }
            }catch(Exception e){
             errlogger.log( Level.SEVERE, " Exception in executing batch .. ", e.fillInStackTrace());
            }        

        /*
         * tables are updated using replace qry in bulk manner.
         */
        
        try
        {
            // The left join keeps only temporary rows with no match on fileid and revision in the
            // main table, so existing checkins are not duplicated. The temporary table is then
            // dropped and recreated on the next call.
            if(logtype.equals("incremental"))
            {
                String backupQuery = "replace into "+checkinBackupTable+" select "+checkinsTable+".* from "+checkinsTable+" left join "+checkinBackupTable+" " +
                        "on "+checkinBackupTable+".fileid = "+checkinsTable+".fileid and "+checkinBackupTable+".revision = "+checkinsTable+".revision where "+checkinBackupTable+".fileid is null;";
                stmt.executeUpdate(backupQuery);
                stmt.executeUpdate("drop table "+checkinsTable);
            }

            if(!logtype.equals("complete"))
            {
                
                // Tags are merged the same way, matched on fileid, revision and tag name; branches
                // below are matched on fileid, revision and branch name.
                stmt.executeUpdate("replace into "+backupTagsTable+" select "+tagsTable+".* from "+tagsTable+" left join "+backupTagsTable+" on "+backupTagsTable+".fileid = "+tagsTable+".fileid and "+backupTagsTable+".revision = "+tagsTable+".revision and "+backupTagsTable+".tagname = "+tagsTable+".tagname where "+backupTagsTable+".fileid is null;");
                stmt.executeUpdate("drop table "+tagsTable);            
    
                stmt.executeUpdate("replace into "+backupBranchTable+" select "+branchTable+".* from "+branchTable+" left join "+backupBranchTable+" on "+backupBranchTable+".fileid = "+branchTable+".fileid and "+backupBranchTable+".revision = "+branchTable+".revision and "+backupBranchTable+".branchname = "+branchTable+".branchname where "+backupBranchTable+".fileid is null;");
                stmt.executeUpdate("drop table "+branchTable);
            }
        }catch(Exception eex){
            errlogger.log( Level.SEVERE, " Exception while updating main table using replace ... ",eex.fillInStackTrace());
        }
    
        close( stmt );
        close( batchStatement );
        
      // Runs even when the merge above failed, as long as the temporary tables were created.
      cupd.updateCacheTable( repId , repName );
    }
               
    /**
     * Executes the queued batch. On a BatchUpdateException each reported count at or below 0 that
     * is not SUCCESS_NO_INFO is matched by index to vec, and that query is logged. A failed
     * statement (EXECUTE_FAILED) and a statement that changed no rows are both logged this way.
     */
    public void callBatchExecute( Statement stmt , Vector vec)
    {
        try{
          stmt.executeBatch();
        }catch(BatchUpdateException e){
            int[] updatecount =e.getUpdateCounts();
            for( int i=0;i< updatecount.length ;i++)
            {
                if( updatecount[i] <= 0 && updatecount[i] != Statement.SUCCESS_NO_INFO)
                {
                    String query = (String)vec.elementAt(i);
                    errlogger.log( Level.SEVERE, " Exception while executing query : "+query, e.fillInStackTrace());
                }
            }
        }catch( Exception ex ){
            errlogger.log( Level.SEVERE, " Exception in method callBatchExecute .. ", ex.fillInStackTrace());
        }
    }

    /**
     * Loads a log file in incremental mode: args are the extract directory, repository name,
     * repository id and link id. The connection must be created before getStatement is called.
     */
    public static void main( String[] args ) throws Exception
    {
        CvsLogfileParser cvsLogFileParser = new CvsLogfileParser();
     
        String dbDriver      = "org.gjt.mm.mysql.Driver";
        String dbName        = "jdbc:mysql://localhost:13314/cvsmgr";
        String dbUsername    = "cvsmanager";
        String dbPassword    = "PASSWORD_PLACEHOLDER";
        
        ConnectionManager.createConnection();
        Statement stmt = ConnectionManager.getStatement();
        
        cvsLogFileParser.readFile( args[ 0 ], stmt , args[1] , args[2] , args[ 3 ] , "incremental" );
          
    }
    
    
}
