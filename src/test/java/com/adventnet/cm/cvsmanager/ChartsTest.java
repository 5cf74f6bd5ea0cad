/*
 * Checks the chart commands by running each in a child JVM against the MySQL database, which fill
 * prepares once before all tests. Each test then reads the image map the command prints, or the
 * HTML or map file it writes, and looks for the titles and links the inserted rows should give.
 * run fails a test on a non-zero exit or on any "Exception" in the output. assertImage takes an
 * image over 1000 bytes as drawn and deletes it. fill makes two repositories: rep, with modules,
 * files, check-ins, a branch, file counts and utilization samples, and empty, with none, for the
 * no-data cases at the end.
 */
package com.adventnet.cm.cvsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jfree.data.DefaultCategoryDataset;
import org.junit.BeforeClass;
import org.junit.Test;

/** The chart commands, on check-ins inserted by hand. */
public class ChartsTest
{
	/**
	 * JDBC URL for the commands that take a driver, URL, user and password; it ends with the query
	 * options that DB carries.
	 */
	static final String URL = "jdbc:mysql://localhost/" + LogLoadingTest.DB;
	static final String P = "com.adventnet.cm.cvsmanager.";
	static String rep;
	static String empty;
	static String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	/**
	 * Server id from the clock, offset by 400000; MonitorTest offsets its ids by other multiples
	 * of 100000, so their rows rarely share an id.
	 */
	static String serverid = "" + ((int)(System.nanoTime() % 100000) + 400000);
	/**
	 * A time 24 hours back, formatted as a day, so that the last7days and one-day charts find
	 * check-ins on it.
	 */
	static String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L));

	/**
	 * Inserts a repository row under a clock-based name and creates its tables from
	 * sql/repository.sql; callers read the new repid back by name.
	 */
	static String makeRepository(Statement st) throws Exception
	{
		String name = "c" + System.nanoTime();
		st.executeUpdate("insert into repository values('', '" + name + "', 1, '/none', '/none', 'Completed', null)");
		LogLoadingTest.createTables(st, name);
		return name;
	}

	@BeforeClass
	public static void fill() throws Exception
	{
		Statement st = ConnectionManager.getStatement();
		rep = makeRepository(st);
		empty = makeRepository(st);
		String repid = LogLoadingTest.one("select repid from repository where repname = '" + rep + "'");
		// One module m; the next line maps it to the directories app and lib, which
		// ModuleSpaceReport lists separately.
		st.executeUpdate("insert into moduletable values('', " + repid + ", 'm', 'Completed', null)");
		String modid = LogLoadingTest.one("select max(moduleid) from moduletable");
		st.executeUpdate("insert into moduledirectorymapping values(" + modid + ", 'app'), (" + modid + ", 'lib')");
		// Three files, two under app and one under lib; the check-ins below refer to them as
		// fileid 1, 2 and 3 of the fresh table.
		st.executeUpdate("insert into " + rep + "_files values('', 'app/A.java', 'kv', " + repid + ", " + modid + ", ''), "
				+ "('', 'app/B.java', 'kv', " + repid + ", " + modid + ", ''), ('', 'lib/C.java', 'kv', " + repid + ", " + modid + ", '')");
		// Six check-ins: three by one author yesterday at 9:15, 9:40 and 9:50, two by another just
		// after midnight today on file 1 (12 and 3 lines added), and one in a fixed earlier year
		// with 5 lines added.
		st.executeUpdate("insert into " + rep + "_checkins (checkindate, authorname, fileid, revision, lines_added, lines_deleted, state) values "
				+ "('" + yesterday + " 09:15:00', 'alice', 1, '1.1', 0, 0, 'Exp'), ('" + yesterday + " 09:40:00', 'alice', 2, '1.1', 0, 0, 'Exp'), "
				+ "('" + yesterday + " 09:50:00', 'alice', 3, '1.1', 0, 0, 'Exp'), ('" + today + " 00:30:00', 'bob', 1, '1.2', 12, 2, 'Exp'), "
				+ "('" + today + " 00:40:00', 'bob', 1, '1.2.2.1', 3, 1, 'Exp'), ('2019-03-04 10:00:00', 'carol', 2, '1.0', 5, 0, 'Exp')");
		st.executeUpdate("insert into " + rep + "_branch values('', 'BR_X', 1, '1.2.0.2')");
		// File counts per day: 3 added yesterday and 1 deleted today, which repositoryDevelopment
		// expects as Added = 3 and Deleted = 1.
		st.executeUpdate("insert into file_data_cache values('', " + repid + ", '" + yesterday + "', 3, 0), ('', " + repid + ", '" + today + "', 0, 1)");
		// Two memory and CPU samples two minutes apart today, which utilization draws for the same
		// day range.
		st.executeUpdate("insert into memory_cpu_utilization values('', " + serverid + ", '" + today + " 00:01:00', 20.5, 3.5), ('', " + serverid + ", '" + today + " 00:03:00', 21.5, 7.25)");
	}

	/**
	 * Runs a command class of this package by simple name; the output is the message of both
	 * assertions, so a failure shows what the command printed.
	 */
	static String run(String cls, String... args) throws Exception
	{
		Object r[] = Child.run(P + cls, args);
		String out = (String)r[1];
		assertEquals(out, 0, r[0]);
		assertFalse(out, out.contains("Exception"));
		return out;
	}

	static void assertImage(File f)
	{
		// 1000 bytes is the least size taken as a drawn chart; deleting the file afterwards keeps
		// a later run from passing on a file left behind.
		assertTrue(f + " written", f.length() > 1000);
		f.delete();
	}

	/**
	 * Commands given a bare image name are expected to write it into the JVM temporary directory.
	 */
	static File tmp(String name)
	{
		return new File(System.getProperty("java.io.tmpdir"), name);
	}

	@Test
	public void activeUser() throws Exception
	{
		// Over the last seven days the first author has 3 commits; the second author only needs to
		// appear in a username link.
		String map = run("ActiveUser", ".", rep, "t", "cvsmgr", "u", "last7days", rep + "_au.png");
		assertTrue(map, map.contains("title=\"Username = alice :: Commits = 3\""));
		assertTrue(map, map.contains("username=bob"));
		assertImage(tmp(rep + "_au.png"));
	}

	@Test
	public void activityByDay() throws Exception
	{
		// All three check-ins of yesterday fall between 9:00 and 10:00, so one bar of the day
		// shows 3 commits.
		String map = run("ActivityByDay", ".", rep, "t", "cvsmgr", "u", yesterday, rep + "_abd.png");
		assertTrue(map, map.contains("title=\"Hour = 9-10 :: Commits = 3\""));
		assertImage(tmp(rep + "_abd.png"));
	}

	@Test
	public void branchGrowth() throws Exception
	{
		String map = run("BranchGrowthGraph", ".", rep, "t", rep + "_bg.png", "cvsmgr", "u", "BR_X", "30");
		assertTrue(map, map.contains("title=\"( 1 , "));
		assertImage(tmp(rep + "_bg.png"));
	}

	@Test
	public void repositoryDevelopment() throws Exception
	{
		// This command takes the repository, the period, the image name and then driver, URL, user
		// and password; the added and deleted counts are the sums of the two file_data_cache rows.
		String map = run("RepositoryDevelopmentGraph", rep, "last7days", rep + "_rd.png", "org.gjt.mm.mysql.Driver", URL, "cvsmanager", "cvsmanager");
		assertTrue(map, map.contains("Total Files = 4 :  Added = 3 : Deleted = 1"));
		assertImage(tmp(rep + "_rd.png"));
	}

	@Test
	public void moduleSpace() throws Exception
	{
		// Module app covers 2 of the repository's 3 files and lib the other 1.
		String map = run("ModuleSpaceReport", rep, today, rep + "_ms.png", "org.gjt.mm.mysql.Driver", URL, "cvsmanager", "cvsmanager");
		assertTrue(map, map.contains("Module Name = app :: No. of Files = 2 :: Total Files = 3"));
		assertTrue(map, map.contains("Module Name = lib :: No. of Files = 1"));
		assertImage(tmp(rep + "_ms.png"));
	}

	@Test
	public void repositorySummary() throws Exception
	{
		// This command writes its map and image under tmp/ in the working directory instead of
		// printing the map.
		run("RepositorySummaryGraph", "localhost", "cvsmanager", "cvsmanager", LogLoadingTest.DB, rep);
		String map = new String(Files.readAllBytes(new File("tmp/repository_summary_" + rep + "_map.txt").toPath()));
		assertTrue(map, map.contains("overlib('" + rep + "')"));
		assertImage(new File("tmp/repository_summary_" + rep + "_graph.png"));
	}

	@Test
	public void weeklyActivity() throws Exception
	{
		String map = run("WeeklyActivity", "localhost", "cvsmanager", "cvsmanager", LogLoadingTest.DB, rep + "_wa.png");
		// The link for today's bar names the weekday in English three-letter form, such as Mon,
		// whatever the default locale.
		assertTrue(map, map.contains("weeklyactivity.php?week=thisweek&day=" + new SimpleDateFormat("EEE", java.util.Locale.ENGLISH).format(new Date())));
		assertImage(tmp(rep + "_wa.png"));
	}

	/**
	 * Reads the week dataset, adds in a new repository a check-in one second into this week's
	 * Sunday and one a second before the end of last week's Saturday, then calls the same object
	 * again. Each of those bars must rise by exactly one. This shows that the week bounds cover
	 * whole days and are worked out on every call, and that check-ins of a repository made after
	 * the first call are counted.
	 */
	@Test
	public void weeksAreWholeDaysOnEveryCall() throws Exception
	{
		WeeklyActivity chart = new WeeklyActivity();
		DefaultCategoryDataset data = chart.createDataSet();
		double sunday = data.getValue("This week", "Sun").doubleValue();
		double saturday = data.getValue("Last week", "Sat").doubleValue();
		Statement st = ConnectionManager.getStatement();
		String name = makeRepository(st);
		// MySQL dayofweek gives 1 for Sunday, so curdate minus (dayofweek - 1) days is this week's
		// Sunday and minus dayofweek days the Saturday before it; on a Wednesday (4) these are 3
		// and 4 days back.
		String sun = LogLoadingTest.one("select date_sub(curdate(), interval dayofweek(curdate()) - 1 day)");
		String sat = LogLoadingTest.one("select date_sub(curdate(), interval dayofweek(curdate()) day)");
		st.executeUpdate("insert into " + name + "_checkins (checkindate, authorname, fileid, revision, lines_added, lines_deleted, state) values "
				+ "('" + sun + " 00:00:01', 'dave', 1, '1.1', 0, 0, 'Exp'), ('" + sat + " 23:59:59', 'dave', 1, '1.0', 0, 0, 'Exp')");
		data = chart.createDataSet();
		// Seven columns, one for each weekday.
		assertEquals(7, data.getColumnCount());
		assertEquals(sunday + 1, data.getValue("This week", "Sun").doubleValue(), 0);
		assertEquals(saturday + 1, data.getValue("Last week", "Sat").doubleValue(), 0);
	}

	@Test
	public void yearwise() throws Exception
	{
		// commitsgraph with 5 gives one bar per year; the single check-in of the earlier year must
		// show 1 commit and link to that year's graph. The second run, codechangesgraph for that
		// year, finds its 5 added lines.
		String map = run("YearwiseReport", rep, rep + "_yw.png", "h", "u", "p", "d", "0", "commitsgraph", "5");
		assertTrue(map, map.contains("title=\"Year = 2019 :: Commits = 1\" href=\"graphgeneration.jsp?repname=" + rep + "&graph=commitsgraph&year=2019\""));
		assertImage(tmp(rep + "_yw.png"));
		map = run("YearwiseReport", rep, rep + "_yw.png", "h", "u", "p", "d", "0", "codechangesgraph", "2019", "3");
		assertTrue(map, map.contains("Lines Changed = 5"));
		assertImage(tmp(rep + "_yw.png"));
	}

	@Test
	public void utilization() throws Exception
	{
		// Arguments are host, user, password, database, repository, server id, start, end and
		// chart type; the image goes to tmp/<type>_utilization_<rep>.png, and the same array is
		// reused with the type changed.
		String args[] = {"localhost", "cvsmanager", "cvsmanager", LogLoadingTest.DB, rep, serverid, today + " 00:00:00", today + " 23:59:59", "cpu"};
		run("UtilizationGraph", args);
		assertImage(new File("tmp/cpu_utilization_" + rep + ".png"));
		args[8] = "memory";
		run("UtilizationGraph", args);
		assertImage(new File("tmp/memory_utilization_" + rep + ".png"));
	}

	@Test
	public void branchTree() throws Exception
	{
		File props = File.createTempFile("branches", ".properties");
		// Each key names a branch and its value the branch it grew from, so BR_1_FIX sits under
		// BR_1 and BR_1 under MAIN.
		Files.write(props.toPath(), "BR_1=MAIN\nBR_1_FIX=BR_1\n".getBytes());
		File png = tmp(rep + "_tree.png");
		File html = tmp(rep + "_tree.html");
		run("GenerateRepositoryGraph", props.getPath(), png.getPath(), html.getPath(), rep);
		String map = new String(Files.readAllBytes(html.toPath()));
		assertTrue(map, map.contains("href = \"branchsummary.php?repname=" + rep + "&branchname=BR_1_FIX\""));
		assertTrue(map, map.contains("name = \"MAIN\""));
		assertImage(png);
	}

	/**
	 * Uses a module directory and a branch name with quotes and angle brackets, and a repository
	 * name with &, and expects HTML entities in titles and names and percent-encoding in URL
	 * parameters.
	 */
	@Test
	public void namesInMapsAreEscaped() throws Exception
	{
		Statement st = ConnectionManager.getStatement();
		String name = makeRepository(st);
		String repid = LogLoadingTest.one("select repid from repository where repname = '" + name + "'");
		st.executeUpdate("insert into moduletable values('', " + repid + ", 'm', 'Completed', null)");
		String modid = LogLoadingTest.one("select max(moduleid) from moduletable");
		// The doubled quote is SQL escaping; the stored directory name holds a single quote.
		st.executeUpdate("insert into moduledirectorymapping values(" + modid + ", 'it''s<b>')");
		st.executeUpdate("insert into " + name + "_files values('', 'it''s<b>/A.java', 'kv', " + repid + ", " + modid + ", '')");
		st.executeUpdate("insert into " + name + "_checkins (checkindate, authorname, fileid, revision, lines_added, lines_deleted, state) values ('" + yesterday + " 09:00:00', 'dave', 1, '1.1', 0, 0, 'Exp')");
		String map = run("ModuleSpaceReport", name, today, name + "_ms.png", "org.gjt.mm.mysql.Driver", URL, "cvsmanager", "cvsmanager");
		assertTrue(map, map.contains("title=\"Module Name = it&#39;s&lt;b&gt; :: No. of Files = 1"));
		assertTrue(map, map.contains("dirname=it%27s%3Cb%3E')\""));
		assertImage(tmp(name + "_ms.png"));
		File props = File.createTempFile("branches", ".properties");
		Files.write(props.toPath(), "it's\"1=MAIN\n".getBytes());
		File html = tmp(name + "_tree.html");
		run("GenerateRepositoryGraph", props.getPath(), tmp(name + "_tree.png").getPath(), html.getPath(), "a&b");
		map = new String(Files.readAllBytes(html.toPath()));
		// In the onMouseOver script argument the quote appears as a backslash before its entity,
		// and the double quote as &quot;.
		assertTrue(map, map.contains("href = \"branchsummary.php?repname=a%26b&branchname=it%27s%221\" name = \"it&#39;s&quot;1\" "
				+ "onMouseOver= \"showtip(this,event,'it\\&#39;s&quot;1')\""));
	}

	/**
	 * With no check-ins in the repository the maps hold no AREA elements, yet each command still
	 * writes an image.
	 */
	@Test
	public void noCheckinsGiveEmptyCharts() throws Exception
	{
		assertFalse(run("BranchGrowthGraph", ".", empty, "t", empty + "_bg.png", "cvsmgr", "u", "BR_X", "30").contains("AREA"));
		assertImage(tmp(empty + "_bg.png"));
		assertFalse(run("YearwiseReport", empty, empty + "_yw.png", "h", "u", "p", "d", "0", "commitsgraph", "5").contains("AREA"));
		assertImage(tmp(empty + "_yw.png"));
		assertFalse(run("ModuleSpaceReport", empty, today, empty + "_ms.png", "org.gjt.mm.mysql.Driver", URL, "cvsmanager", "cvsmanager").contains("AREA"));
		assertImage(tmp(empty + "_ms.png"));
	}
}
