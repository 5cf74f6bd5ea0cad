/*
 * Stand-in for the maker's CLI library, which is served nowhere: a telnet session that hands on
 * to commons-net's TelnetClient. open() logs in through the login and password prompts and waits
 * for the shell prompt; syncSend() runs a command and returns its output up to the next prompt;
 * each within the login timeout.
 */
package com.adventnet.cli;

import com.adventnet.cli.transport.ConnectException;
import com.adventnet.cli.transport.LoginException;
import com.adventnet.cli.transport.TelnetProtocolOptionsImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

import org.apache.commons.net.telnet.TelnetClient;

public class CLISession
{
	// Output that stops this long after a prompt is taken as complete.
	private static final int QUIET_MILLIS = 300;

	private TelnetProtocolOptionsImpl options;
	private TelnetClient client;
	private InputStream in;
	private OutputStream out;

	public CLISession(TelnetProtocolOptionsImpl options)
	{
		this.options = options;
	}

	public void open() throws ConnectException, LoginException
	{
		int timeout = options.getLoginTimeout();
		long end = System.currentTimeMillis() + timeout;
		client = new TelnetClient();
		client.setConnectTimeout(timeout);
		// Reads on the socket itself, so that its read timeout holds.
		client.setReaderThread(false);
		try
		{
			client.connect(options.getRemoteHost(), options.getRemotePort());
			in = client.getInputStream();
			out = client.getOutputStream();
		}
		catch (IOException e)
		{
			throw new ConnectException("Cannot connect to " + options.getRemoteHost() + ": " + e);
		}
		try
		{
			if (readUntil(new String[] {options.getLoginPrompt()}, end) < 0)
				throw new ConnectException("No login prompt from " + options.getRemoteHost());
			send(options.getLoginName());
			if (readUntil(new String[] {options.getPasswdPrompt()}, end) < 0)
				throw new LoginException("No password prompt from " + options.getRemoteHost());
			send(options.getPassword());
			int found = readUntil(new String[] {options.getPrompt(), options.getLoginPrompt()}, end);
			if (found != 0)
				throw new LoginException("Login refused by " + options.getRemoteHost());
		}
		catch (IOException e)
		{
			throw new ConnectException("Connection to " + options.getRemoteHost() + " lost: " + e);
		}
	}

	public CLIMessage syncSend(CLIMessage msg) throws IOException
	{
		send(msg.getData());
		String prompt = msg.getCLIPrompt() != null ? msg.getCLIPrompt() : options.getPrompt();
		StringBuffer sb = new StringBuffer();
		read(sb, new String[] {prompt}, System.currentTimeMillis() + options.getLoginTimeout(), true);
		String text = plain(sb.toString());
		// The first line is the terminal's echo of the command, the last one the next prompt.
		int first = text.indexOf('\n');
		int last = text.lastIndexOf('\n');
		return new CLIMessage(first < last ? text.substring(first + 1, last + 1) : "");
	}

	public void close() throws IOException
	{
		if (client != null && client.isConnected())
			client.disconnect();
	}

	public CLISession getResourceManager()
	{
		return this;
	}

	public void closeAllConnections()
	{
	}

	private void send(String line) throws IOException
	{
		out.write((line + "\r\n").getBytes());
		out.flush();
	}

	// Reads until the text ends with one of the prompts; gives its index, or -1 at the deadline.
	private int readUntil(String prompts[], long end) throws IOException
	{
		return read(new StringBuffer(), prompts, end, false);
	}

	private int read(StringBuffer sb, String prompts[], long end, boolean afterEcho) throws IOException
	{
		byte buf[] = new byte[4096];
		int found = -1;
		while (true)
		{
			long now = System.currentTimeMillis();
			if (now >= end)
				return found;
			client.setSoTimeout(found >= 0 ? QUIET_MILLIS : (int)Math.min(end - now, QUIET_MILLIS));
			int n;
			try
			{
				n = in.read(buf);
			}
			catch (SocketTimeoutException e)
			{
				if (found >= 0)
					return found;
				continue;
			}
			if (n < 0)
				return found;
			sb.append(new String(buf, 0, n));
			String text = plain(sb.toString()).trim();
			if (afterEcho)
				text = text.indexOf('\n') < 0 ? "" : text.substring(text.indexOf('\n'));
			found = -1;
			for (int i = 0; i < prompts.length && found < 0; i++)
			{
				if (text.endsWith(prompts[i]))
					found = i;
			}
		}
	}

	// The text without terminal escapes and carriage returns.
	private static String plain(String s)
	{
		return s.replaceAll("\u001b\\[[0-9;?]*[A-Za-z]", "").replace("\r", "");
	}
}
