/*
 * Builds a CVS repository in a temporary directory with the cvs tool, registers it with a module
 * and its tables in the database, and loads its log with GenerateLogfile, run as a command, from
 * another directory, with a substitute script or as a scheduled task. The tests check the stored
 * rows through one, which returns the first value of a query. makeRepository sets root and work,
 * which commitMore, load and loadFrom need, so it must run first in each test.
 */
package com.adventnet.cm.cvsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

/** Loads the log of a CVS repository made here, through the scripts in bin/. */
public class LogLoadingTest
{
	/**
	 * Database name with MySQL Connector/J options: jdbcCompliantTruncation=false keeps the driver
	 * from throwing on truncated values, and useSSL=false connects without TLS.
	 */
	static final String DB = "cvsmgr?jdbcCompliantTruncation=false&useSSL=false";

	File root;
	File work;
	/**
	 * Directory name of the CVS root; messagesRootsAndReportsAsWritten changes it before
	 * makeRepository to test a root path with a plus sign.
	 */
	String rootName = "root";

	/**
	 * Runs cmd through sh -c in dir with error output merged; on a non-zero exit the assertion
	 * message holds the command and all its output.
	 */
	static void sh(File dir, String cmd) throws Exception
	{
		Process p = new ProcessBuilder("sh", "-c", cmd).directory(dir).redirectErrorStream(true).start();
		String out = Child.read(p.getInputStream());
		assertEquals(cmd + "\n" + out, 0, p.waitFor());
	}

	static void write(File f, String text) throws Exception
	{
		// Opened for appending, so a second write to the same file adds to it.
		FileWriter w = new FileWriter(f, true);
		w.write(text);
		w.close();
	}

	/**
	 * Returns the first column of the first row, or null when the query gives no rows.
	 */
	static String one(String sql) throws Exception
	{
		ResultSet rs = ConnectionManager.getStatement().executeQuery(sql);
		return rs.next() ? rs.getString(1) : null;
	}

	/** A repository with a flagged .java file, a later commit, a removed file and a tag; its rows. */
	String makeRepository(String status) throws Exception
	{
		File tmp = Files.createTempDirectory("cvs").toFile();
		root = new File(tmp, rootName);
		work = new File(tmp, "work");
		File imp = new File(tmp, "import/src");
		imp.mkdirs();
		write(new File(imp, "Hello.java"), "public class Hello {\n  void f() { try { g(); } catch (Exception e) { } }\n  void g() {}\n}\n");
		write(new File(imp, "notes.txt"), "one\n");
		write(new File(imp, "Old.txt"), "old\n");
		sh(tmp, "cvs -d " + root + " init && cd import && cvs -Q -d " + root + " import -m import project vendor start"
				+ " && cd .. && mkdir co && cd co && cvs -Q -d " + root + " checkout project && cd project/src"
				+ " && echo two >> notes.txt && echo three >> notes.txt && cvs -Q commit -m more"
				+ " && cvs -Q remove -f Old.txt && cvs -Q commit -m gone && cvs -Q tag REL_1");
		String repname = "t" + System.nanoTime();
		Statement st = ConnectionManager.getStatement();
		// status goes into the updation status column; "New" and "Completed" lead to different
		// handling by the loads below.
		st.executeUpdate("insert into repository values('', '" + repname + "', 1, '" + root + "', '" + work + "', '" + status + "', null)");
		String repid = one("select repid from repository where repname = '" + repname + "'");
		st.executeUpdate("insert into moduletable values('', " + repid + ", 'm', 'New', null)");
		st.executeUpdate("insert into moduledirectorymapping values(" + one("select max(moduleid) from moduletable") + ", 'project')");
		createTables(st, repname);
		return repname;
	}

	/** The per-repository tables of sql/repository.sql. */
	static void createTables(Statement st, String repname) throws Exception
	{
		// Puts the repository name in place of REPNAME, strips -- comments to the end of each
		// line, splits on semicolons and runs every non-blank statement.
		String sql = new String(Files.readAllBytes(new File("sql/repository.sql").toPath())).replace("REPNAME", repname);
		String parts[] = sql.replaceAll("--[^\n]*", "").split(";");
		for (int i = 0; i < parts.length; i++)
			if (parts[i].trim().length() > 0)
				st.executeUpdate(parts[i]);
	}

	void commitMore() throws Exception
	{
		// Waits a second first, so the fourth commit's time lies after every earlier commit, then
		// appends a line to notes.txt and commits it.
		sh(new File(root.getParentFile(), "co/project/src"), "sleep 1 && echo four >> notes.txt && cvs -Q commit -m fourth");
	}

	/**
	 * Runs the loader as its users do, with the repository id, database login, load type and the
	 * CVS root passed as -cvspassdir.
	 */
	Object[] load(String repid, String data) throws Exception
	{
		return Child.run("com.adventnet.cm.cvsmanager.GenerateLogfile", "-repid", repid, "-server", "localhost",
				"-username", "cvsmanager", "-passwd", "cvsmanager", "-dbname", DB, "-data", data, "-cvspassdir", root.getPath());
	}

	@Test
	public void completeIncrementalAndTaginfoCommands() throws Exception
	{
		String rep = makeRepository("Completed");
		String repid = one("select repid from repository where repname = '" + rep + "'");
		// A complete load must store all three files, the 2 lines added by the first commit, the
		// dead removal, both REL_1 tags, the file counts, Completed states and the empty catch
		// block of Hello.java as a reported problem.
		assertEquals(0, load(repid, "complete")[0]);
		assertEquals("3", one("select count(*) from " + rep + "_files"));
		assertEquals("2 0", one("select concat(lines_added, ' ', lines_deleted) from " + rep + "_checkins where revision = '1.2' and logmessage = 'more'"));
		assertEquals("dead", one("select state from " + rep + "_checkins where logmessage = 'gone'"));
		assertEquals("2", one("select count(*) from " + rep + "_tags where tagname = 'REL_1'"));
		assertEquals("2 1", one("select concat(fileadded, ' ', filedeleted) from file_data_cache where repid = " + repid));
		assertEquals("Completed", one("select updation_status from repository where repid = " + repid));
		assertEquals("Completed", one("select m_updation_status from moduletable where repid = " + repid));
		assertEquals("1", one("select count(*) from " + rep + "_ReportedProblems"));
		assertTrue(one("select group_concat(ruletype) from " + rep + "_JavaProblems").contains("EmptyCatchBlock"));

		commitMore();
		assertEquals(0, load(repid, "incremental")[0]);
		// An incremental load adds only the fourth commit: 8 rows plus 1 make 9.
		assertEquals("9 1", one("select concat(count(*), ' ', sum(logmessage = 'fourth')) from " + rep + "_checkins"));

		sh(new File(root.getParentFile(), "co/project/src"), "cvs -Q tag REL_2 notes.txt");
		assertEquals(0, load(repid, "taginfo")[0]);
		// REL_2 tags only notes.txt; the query keeps tags with an id above the largest id minus
		// one, that is, the newest row alone.
		assertEquals("REL_2", one("select group_concat(tagname) from " + rep + "_tags where tagid > (select max(tagid) from " + rep + "_tags) - 1"));
	}

	/** A complete load from dir with the scripts of scriptdir, ended if it takes over 60 s. */
	void loadFrom(File dir, String repid, String scriptdir) throws Exception
	{
		// Runs the loader through sh with a 60-second timeout, so a load that hangs makes sh exit
		// non-zero and fails the test.
		sh(dir, "timeout 60 " + System.getProperty("java.home") + "/bin/java -cp '" + System.getProperty("surefire.test.class.path")
				+ "' com.adventnet.cm.cvsmanager.GenerateLogfile -repid " + repid + " -scriptdir " + scriptdir
				+ " -server localhost -username cvsmanager -passwd cvsmanager -dbname '" + DB + "' -data complete -cvspassdir " + root);
	}

	@Test
	public void scriptdirFromAnotherWorkingDirectory() throws Exception
	{
		String rep = makeRepository("New");
		String repid = one("select repid from repository where repname = '" + rep + "'");
		// Runs from an empty temporary directory, so bin/ is reached only through the absolute
		// -scriptdir path.
		loadFrom(Files.createTempDirectory("elsewhere").toFile(), repid, new File("bin").getAbsolutePath());
		assertEquals("Completed", one("select updation_status from repository where repid = " + repid));
		assertEquals("8", one("select count(*) from " + rep + "_checkins"));
	}

	@Test
	public void checkoutScriptWithMuchErrorOutput() throws Exception
	{
		String rep = makeRepository("New");
		String repid = one("select repid from repository where repname = '" + rep + "'");
		File scripts = Files.createTempDirectory("scripts").toFile();
		// A checkout.sh that writes 100000 dots to standard error and then runs the real script
		// with the same arguments; the load must still finish within the timeout.
		write(new File(scripts, "checkout.sh"), "head -c 100000 /dev/zero | tr '\\0' . >&2\nexec sh " + new File("bin/checkout.sh").getAbsolutePath() + " \"$@\"\n");
		loadFrom(new File("."), repid, scripts.getPath());
		assertEquals("Completed", one("select updation_status from repository where repid = " + repid));
		assertEquals("8", one("select count(*) from " + rep + "_checkins"));
	}

	@Test
	public void messagesRootsAndReportsAsWritten() throws Exception
	{
		rootName = "root+1";
		String rep = makeRepository("New");
		String repid = one("select repid from repository where repname = '" + rep + "'");
		File src = new File(root.getParentFile(), "co/project/src");
		// A file that PMD cannot parse, reported before Hello.java
		write(new File(src, "Half.java"), "public class Half {\n  void f( {\n}\n");
		// Commits an unparseable Java file with a two-line message holding a semicolon and a
		// second line beginning with "revision ", which the loader must store whole.
		sh(src, "cvs -Q add Half.java && cvs -Q commit -m \"$(printf 'Fix the parser;\\nrevision 2 of the notes')\" Half.java");
		assertEquals(0, load(repid, "complete")[0]);
		assertEquals("1.1 Fix the parser;\nrevision 2 of the notes", one("select concat(revision, ' ', logmessage) from " + rep + "_checkins c, " + rep
				+ "_files f where c.fileid = f.fileid and filename = 'project/src/Half.java'"));
		// The unparseable file is reported first, and the empty catch block of Hello.java must
		// still be recorded after it.
		assertTrue(one("select group_concat(ruletype) from " + rep + "_JavaProblems").contains("EmptyCatchBlock"));
	}

	@Test
	public void newRepositoryLoadedOnSchedulerThenIncremental() throws Exception
	{
		// Creates and starts schedulers under these names, so tasks can find each one with
		// getScheduler.
		String names[] = {"MyScheduler", "CompleteScheduler", "IncrementalScheduler", "TaginfoScheduler", "ViolationScheduler"};
		for (int i = 0; i < names.length; i++)
			Scheduler.createScheduler(names[i]).start();
		String rep = makeRepository("New");
		String repid = one("select repid from repository where repname = '" + rep + "'");
		// A complete load for a New repository, run now on the scheduler; the loop below polls
		// every 200 ms until it is Completed or the shared 60-second deadline passes.
		Scheduler.getScheduler("CompleteScheduler").scheduleTask(new GenerateLogfile(Integer.parseInt(repid), "complete", root.getPath(), 4000), System.currentTimeMillis());
		long end = System.currentTimeMillis() + 60000;
		while (!"Completed".equals(one("select updation_status from repository where repid = " + repid)) && System.currentTimeMillis() < end)
			Thread.sleep(200);
		assertEquals("8", one("select count(*) from " + rep + "_checkins"));
		commitMore();
		// The test schedules no incremental load itself, so the ninth check-in must come from a
		// load that the complete task scheduled.
		while (!"9".equals(one("select count(*) from " + rep + "_checkins")) && System.currentTimeMillis() < end)
			Thread.sleep(200);
		assertEquals("fourth", one("select logmessage from " + rep + "_checkins where id = 9"));
	}
}
