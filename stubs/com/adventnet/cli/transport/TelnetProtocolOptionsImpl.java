/*
 * Stand-in for the maker's CLI library, which is served nowhere: the settings of a telnet login.
 * The port is 23, or the system property telnet.port where it is set.
 */
package com.adventnet.cli.transport;

public class TelnetProtocolOptionsImpl
{
	String remoteHost;
	String loginPrompt;
	String passwdPrompt;
	String loginName;
	String password;
	String prompt;
	int loginTimeout;

	public void setRemoteHost(String remoteHost)
	{
		this.remoteHost = remoteHost;
	}

	public void setLoginPrompt(String loginPrompt)
	{
		this.loginPrompt = loginPrompt;
	}

	public void setPasswdPrompt(String passwdPrompt)
	{
		this.passwdPrompt = passwdPrompt;
	}

	public void setLoginName(String loginName)
	{
		this.loginName = loginName;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public void setPrompt(String prompt)
	{
		this.prompt = prompt;
	}

	public void setLoginTimeout(int loginTimeout)
	{
		this.loginTimeout = loginTimeout;
	}

	public String getRemoteHost()
	{
		return remoteHost;
	}

	public int getRemotePort()
	{
		return Integer.getInteger("telnet.port", 23).intValue();
	}

	public String getLoginPrompt()
	{
		return loginPrompt;
	}

	public String getPasswdPrompt()
	{
		return passwdPrompt;
	}

	public String getLoginName()
	{
		return loginName;
	}

	public String getPassword()
	{
		return password;
	}

	public String getPrompt()
	{
		return prompt;
	}

	public int getLoginTimeout()
	{
		return loginTimeout;
	}
}
