/*
 * Stand-in for the maker's CLI library, which is served nowhere: thrown when the remote host
 * rejects the login.
 */
package com.adventnet.cli.transport;

public class LoginException extends Exception
{
	public LoginException(String message)
	{
		super(message);
	}
}
