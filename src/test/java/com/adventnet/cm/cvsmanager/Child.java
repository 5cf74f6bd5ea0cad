package com.adventnet.cm.cvsmanager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs a main class in a child JVM, as its users run it. */
class Child
{
	static Process start(String mainClass, String... args) throws Exception
	{
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-Djava.awt.headless=true");
		cmd.add("-cp");
		cmd.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
		// mainClass may be led by JVM options: "-Dname=value ... com.example.Main"
		cmd.addAll(Arrays.asList(mainClass.split(" ")));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).redirectErrorStream(true).start();
	}

	/** Runs to the end; gives the exit code, then the output. */
	static Object[] run(String mainClass, String... args) throws Exception
	{
		Process p = start(mainClass, args);
		String out = read(p.getInputStream());
		return new Object[] {Integer.valueOf(p.waitFor()), out};
	}

	static String read(InputStream in) throws Exception
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte b[] = new byte[4096];
		int n;
		while ((n = in.read(b)) > 0)
			buf.write(b, 0, n);
		return buf.toString();
	}
}
