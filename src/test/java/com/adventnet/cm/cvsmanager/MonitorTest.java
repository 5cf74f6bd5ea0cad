/*
 * Tests the server monitors against a small telnet host served on a free localhost port by this
 * JVM. It prompts for a login, checks the password, shows a shell prompt wrapped in terminal
 * control sequences, echoes the command in two writes and answers with whatever text output holds.
 * startHost publishes the port in the telnet.port property; child JVMs get it with -D. Each test
 * sets output before a poll, uses server ids from its own range and reads the stored rows, waiting
 * up to 15 seconds for scheduled tasks through waitFor.
 */
package com.adventnet.cm.cvsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The server monitors, against a small telnet host in this test (login prompts, then a command's output). */
public class MonitorTest
{
	static final String PASSWORD = "s3cret";
	static ServerSocket telnet;
	/**
	 * Set by the test thread and read by the connection threads, hence volatile.
	 */
	static volatile String output = "";

	/**
	 * Reads up to a newline or the end of the stream and keeps only printable ASCII, so carriage
	 * returns and telnet option bytes of 127 and above are dropped.
	 */
	static String readLine(InputStream in) throws Exception
	{
		StringBuffer sb = new StringBuffer();
		int c;
		while ((c = in.read()) >= 0 && c != '\n')
			if (c >= ' ' && c < 127)
				sb.append((char)c);
		return sb.toString();
	}

	static void serve(Socket s) throws Exception
	{
		InputStream in = s.getInputStream();
		OutputStream out = s.getOutputStream();
		out.write("testhost login: ".getBytes());
		readLine(in);
		out.write("Password: ".getBytes());
		if (!readLine(in).equals(PASSWORD)) {
			// A wrong password gets another login prompt, and the connection stays open 2 seconds
			// before it closes.
			out.write("\r\nLogin incorrect\r\ntesthost login: ".getBytes());
			Thread.sleep(2000);
			s.close();
			return;
		}
		// ESC [?2004h is the terminal sequence that turns bracketed paste on; the prompt ends in
		// "$ ".
		out.write("\r\nWelcome\r\n\u001b[?2004hmon@testhost:~$ ".getBytes());
		String cmd = readLine(in);
		// The terminal echoes the command; a "$" in it reaches the client on its own first.
		int split = cmd.indexOf('$') + 1;
		out.write(cmd.substring(0, split).getBytes());
		out.flush();
		Thread.sleep(100);
		out.write((cmd.substring(split) + "\r\n\u001b[?2004l\r").getBytes());
		// Newlines of output become CRLF, as from a terminal, and a new prompt follows; the host
		// then reads one more line before closing.
		out.write((output.replace("\n", "\r\n") + "\u001b[?2004hmon@testhost:~$ ").getBytes());
		out.flush();
		readLine(in);
		s.close();
	}

	@BeforeClass
	public static void startHost() throws Exception
	{
		// Port 0 lets the system pick a free port; the socket is bound to localhost with a backlog
		// of 10.
		telnet = new ServerSocket(0, 10, InetAddress.getByName("localhost"));
		System.setProperty("telnet.port", "" + telnet.getLocalPort());
		new Thread() {
			public void run() {
				// Serves each connection on its own thread and ignores its errors; accept fails
				// once stopHost closes the socket, which ends the loop.
				while (true) {
					try {
						final Socket s = telnet.accept();
						new Thread() {
							public void run() {
								try { serve(s); } catch (Exception e) {}
							}
						}.start();
					}
					catch (Exception e) {
						return;
					}
				}
			}
		}.start();
		// Started once for the tasks the tests schedule under this name.
		Scheduler.createScheduler("MyScheduler").start();
	}

	@AfterClass
	public static void stopHost() throws Exception
	{
		telnet.close();
	}

	static Object[] checkLogin(String password) throws Exception
	{
		return Child.run("-Dtelnet.port=" + telnet.getLocalPort() + " com.adventnet.cm.cvsmanager.CheckServerLogin", "localhost", "mon", password);
	}

	static String waitFor(String sql, String expected) throws Exception
	{
		// Polls every 100 ms until the query returns expected or 15 seconds pass, and returns the
		// last value so that a failing assertEquals shows it.
		long end = System.currentTimeMillis() + 15000;
		String got = LogLoadingTest.one(sql);
		while (!expected.equals(got) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			got = LogLoadingTest.one(sql);
		}
		return got;
	}

	@Test
	public void serverLogin() throws Exception
	{
		assertEquals(0, checkLogin(PASSWORD)[0]);
		Object r[] = checkLogin("wrong");
		assertEquals(1, r[0]);
		assertTrue((String)r[1], ((String)r[1]).startsWith("Login Failure"));
		// A port just freed and closed, so connecting fails and the command must report Connect
		// Failure.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		r = Child.run("-Dtelnet.port=" + closed.getLocalPort() + " com.adventnet.cm.cvsmanager.CheckServerLogin", "localhost", "mon", PASSWORD);
		assertEquals(1, r[0]);
		assertTrue((String)r[1], ((String)r[1]).startsWith("Connect Failure"));
	}

	@Test
	public void diskSpaceIsSummedAndRefreshed() throws Exception
	{
		// Two filesystems: totals 1000 + 500 = 1500, used 400 + 100 = 500 and free 600 + 400 =
		// 1000, which the stored row must hold.
		output = "Filesystem     1M-blocks  Used Available Use% Mounted on\n"
				+ "/dev/sda1          1000   400       600  40% /\n"
				+ "tmpfs               500   100       400  20% /run\n";
		int serverid = (int)(System.nanoTime() % 100000) + 100000;
		// The password goes through Base64 and back with Coding, as passwords stored in the
		// database are read.
		String password = Base64.getEncoder().encodeToString(PASSWORD.getBytes());
		// Repeats every 1500 ms; the test then waits for updatedtime to change while the count
		// stays 1, so an unchanged poll refreshes the row in place.
		Scheduler.getScheduler("MyScheduler").scheduleTask(new DiskSpaceUtilization("localhost", "mon", Coding.convertFromBase(password), serverid, 1500), System.currentTimeMillis());
		String row = "select concat(count(*), ' ', max(total), ' ', max(used), ' ', max(free)) from disk_space_utilization where serverid = " + serverid;
		assertEquals("1 1500 500 1000", waitFor(row, "1 1500 500 1000"));
		String time = "select updatedtime from disk_space_utilization where serverid = " + serverid;
		String first = LogLoadingTest.one(time);
		long end = System.currentTimeMillis() + 15000;
		while (first.equals(LogLoadingTest.one(time)) && System.currentTimeMillis() < end)
			Thread.sleep(100);
		// Both times are formatted the same way, so comparing the strings orders them in time.
		assertTrue(LogLoadingTest.one(time).compareTo(first) > 0);
		assertEquals("1 1500 500 1000", LogLoadingTest.one(row));
	}

	@Test
	public void failedPollsStoreNothingAndChangedUseIsStored() throws Exception
	{
		String df = "Filesystem     1M-blocks  Used Available Use% Mounted on\n/dev/sda1          1000   400       600  40% /\n";
		String ps = " 1.5  0.25  3216 /usr/sbin/inetd\n";
		int serverid = (int)(System.nanoTime() % 100000) + 500000;
		DiskSpaceUtilization disk = new DiskSpaceUtilization("localhost", "mon", PASSWORD, serverid, 60000);
		MemoryUtilization memory = new MemoryUtilization("localhost", "mon", PASSWORD, serverid, 60000);
		output = df;
		disk.getDiskSpace("localhost", "mon", PASSWORD, serverid);
		output = ps;
		memory.getMemoryUtilization("localhost", "mon", PASSWORD, serverid);
		String times = "select concat((select group_concat(updatedtime) from disk_space_utilization where serverid = " + serverid
				+ "), ' ', (select group_concat(updatedtime) from memory_cpu_utilization where serverid = " + serverid + "))";
		String first = LogLoadingTest.one(times);
		// Waits over a second, so any row stored by the failing polls would carry a new time and
		// change the string compared below.
		Thread.sleep(1100);
		disk.getDiskSpace("localhost", "mon", "wrong", serverid);
		memory.getMemoryUtilization("localhost", "mon", "wrong", serverid);
		assertEquals(first, LogLoadingTest.one(times));
		// Used rises to 450, and a second row must follow the first in dspaceid order.
		output = df.replace("400       600", "450       550");
		disk.getDiskSpace("localhost", "mon", PASSWORD, serverid);
		assertEquals("1000 400,1000 450", LogLoadingTest.one("select group_concat(total, ' ', used order by dspaceid) from disk_space_utilization where serverid = " + serverid));
	}

	@Test
	public void readAfterThePeerClosesIsEndOfStream() throws Exception
	{
		// The peer accepts and closes at once; readBytes must then throw EOFException instead of
		// returning.
		ServerSocket peer = new ServerSocket(0, 10, InetAddress.getByName("localhost"));
		TCPConnection connection = new TCPConnection();
		connection.openConnection("localhost", peer.getLocalPort(), 5000);
		peer.accept().close();
		peer.close();
		try {
			connection.readBytes();
			fail("no end of stream");
		}
		catch (EOFException e) {
		}
		connection.closeConnection();
	}

	@Test
	public void memoryAndCpuOfServerProcessesAreSummed() throws Exception
	{
		// The first column is summed as CPU and the second as memory: CPU 1.5 + 2.0 = 3.5 and
		// memory 0.25 + 1.5 = 1.75.
		output = " 1.5  0.25  3216 /usr/sbin/inetd\n 2.0  1.5  9000 /usr/bin/cvs pserver\n";
		int serverid = (int)(System.nanoTime() % 100000) + 200000;
		Scheduler.getScheduler("MyScheduler").scheduleTask(new MemoryUtilization("localhost", "mon", PASSWORD, serverid, 60000), System.currentTimeMillis());
		assertEquals("1.75 3.5", waitFor("select concat(mem_percent, ' ', cpu_percent) from memory_cpu_utilization where serverid = " + serverid, "1.75 3.5"));
	}

	@Test
	public void pserverStatusRowsOnChange() throws Exception
	{
		String serverid = "" + ((int)(System.nanoTime() % 100000) + 300000);
		// Server id, interval in ms, protocol, a count and host, as the command takes them.
		String args[] = {serverid, "1000", "tcp", "2", "localhost"};
		String rows = "select group_concat(server_status order by statusid) from pserver_status_table where serverid = " + serverid;
		// A listener on 2401, the CVS pserver port, makes the server look up; two runs must store
		// a single "up" row, as rows are added only when the status changes.
		ServerSocket pserver = new ServerSocket(2401, 10, InetAddress.getByName("localhost"));
		try {
			assertEquals(0, Child.run("com.adventnet.cm.cvsmanager.PserverStatus", args)[0]);
			assertEquals(0, Child.run("com.adventnet.cm.cvsmanager.PserverStatus", args)[0]);
			assertEquals("up", LogLoadingTest.one(rows));
		}
		finally {
			pserver.close();
		}
		// With the listener closed, the scheduled check finds the port shut and must add "down"
		// after "up".
		Scheduler.getScheduler("MyScheduler").scheduleTask(new PserverStatus(serverid, "localhost", "tcp", 2401, 2, 60000), System.currentTimeMillis());
		assertEquals("up,down", waitFor(rows, "up,down"));
	}
}
