/*
 * Stand-in for the maker's CLI library, which is served nowhere: thrown when the remote host
 * cannot be reached or refuses the connection.
 */
package com.adventnet.cli.transport;

public class ConnectException extends Exception
{
	public ConnectException(String message)
	{
		super(message);
	}
}
