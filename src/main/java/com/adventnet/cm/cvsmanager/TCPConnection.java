package com.adventnet.cm.cvsmanager;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
* This class establishes the tcp connection for communication.
* It can serve as a utility class for many other programs.
*/

public class TCPConnection   {
	
	Socket socket = null;
	OutputStream outputStream = null;
	InputStream inputStream = null;

	/**
	* This method opens the connection to the server socket.
	* This also set the socket read timeout using socket.setSoTimeout();
	*/
	public void openConnection(String host , int port , int timeout) throws UnknownHostException , SocketException , IOException  {
		// The constructor connects at once, so an unknown host or refused connection throws here
		// and the stream fields stay null.
		socket = new Socket(host , port);		
		// The timeout is in milliseconds and applies to each read; zero waits forever, and an
		// expired read throws SocketTimeoutException.
		socket.setSoTimeout(timeout);
		outputStream = socket.getOutputStream();
		inputStream = socket.getInputStream();
		
	}

	/**
	* This method reads the bytes from the socket with a buffer size of 1024.
	* This should not be used when there is a large amount of data comming out 
	* and performance critical. 
	*/
	public byte[] readBytes() throws IOException  {
		byte[] buff = new byte[1024];
		// One read returns only what has arrived so far, up to 1024 bytes, so a message may span
		// several calls.
		int readcount = inputStream.read(buff);
		// -1 means the peer closed the connection.
		if (readcount == -1)
			throw new EOFException("Connection closed by the peer");
		// The copy trims the result to the bytes actually read, e.g. 300 bytes read gives a
		// 300-byte array.
		byte[] readBytes = new byte[readcount];
		for (int i = 0 ; i < readcount ; i++) 
			readBytes[i] = buff[i];
		return readBytes;
	}
	
	/**
	* This method writes the bytes to the socket.
	* The data are not flushed directly to the socket out put stream.
	*/
	public void writeBytes(byte[] buf) throws IOException  {
		outputStream.write(buf);
	}

	/**
	* This method closes every streams and socket.
	* At first it closes input and output stream and then the socket.
	*/
	public void closeConnection() throws IOException  {
		inputStream.close();
		outputStream.close();
		socket.close();
	}

}
