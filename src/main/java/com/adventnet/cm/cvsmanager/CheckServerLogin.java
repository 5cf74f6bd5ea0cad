/*
 * Command-line check that a telnet login to a host succeeds with the given user name and password.
 * It takes host, user and password from args in that order, opens a CLISession and closes it
 * again. It exits with status 1 on any open or close failure and makes no exit call on success.
 */
package com.adventnet.cm.cvsmanager;

import com.adventnet.cli.CLISession;
import com.adventnet.cli.transport.ConnectException;
import com.adventnet.cli.transport.LoginException;
import com.adventnet.cli.transport.TelnetProtocolOptionsImpl;

public class CheckServerLogin
{
	
	public static void main(String[] args)
	{
		String remoteHost = args[0];
		String userName = args[1];
		String password = args[2];
		
		/**
		 * Constructing a telnet protocol used to login to the remote host
		 */
		TelnetProtocolOptionsImpl protocol = new  TelnetProtocolOptionsImpl();  		
		protocol.setRemoteHost(remoteHost);
		// These prompts must match the remote host's text, or the login steps cannot complete.
		protocol.setLoginPrompt("login:");
		protocol.setPasswdPrompt("Password:");
		protocol.setLoginName(userName);
		protocol.setPassword(password);
		protocol.setPrompt("$");
		protocol.setLoginTimeout(10000);
		
		/**
		 * Login to the remote host
		 */
		CLISession cliSession = null;
		try
		{
			cliSession = new  CLISession(protocol);			
			cliSession.open();	
		}
		catch (Exception xcpt)
		{
			// The exception type only changes the printed message; every open failure exits with
			// status 1.
			if (xcpt instanceof LoginException)
			{
				System.out.println("Login Failure: ");
				xcpt.printStackTrace();
				System.exit(1);
			}
			else if (xcpt instanceof ConnectException)
			{
				System.out.println("Connect Failure: ");
				xcpt.printStackTrace();
				System.exit(1);
			}
			else
			{
				xcpt.printStackTrace();
				System.exit(1);
			}
		}
			
		/**
		 * Close the session to the remote host
		 */
		try
		{
			cliSession.close ();
			cliSession.getResourceManager ().closeAllConnections();			
		}
		catch (Exception xcpt)
		{
			// Prints the host and user but not the password, then tries the close once more and
			// ignores any second failure.
			System.err.println("--------------------------");
			System.err.println("remoteHost=" + remoteHost);
			System.err.println("userName=" + userName);
			xcpt.printStackTrace();
			System.err.println("--------------------------");
			if(cliSession != null)
			{
				try
				{
					cliSession.close ();
					cliSession.getResourceManager ().closeAllConnections();
				}
				catch(Exception excep){}
			}
			System.exit(1);
		}
		return;
	}
	
}
