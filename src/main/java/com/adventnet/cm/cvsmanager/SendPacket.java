package com.adventnet.cm.cvsmanager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

// Sends a "ShutDown" datagram to the local host.
class SendPacket {
    /**
     * UDP gives no delivery confirmation, so a successful send does not mean anything on port
     * 25000 received the message.
     */
    public static void main(String a[])throws Exception {
	// The address of the destination host; here the loopback interface.
	InetAddress ia;

	// The data to be sent.
	String data = "ShutDown";

	// The destination computer. 
	String dest = "localhost";

	// The port number to which packet is to receive.
	String port = "25000";

	// The byte array which stores the data. 
	byte buffer[] = new byte[data.length()];

	// Resolving the destination host.
	ia = InetAddress.getByName(dest);

	// Converting the port from String to int.
	int iport = Integer.parseInt(port);

	// Converting the data into bytes. 
	buffer = data.getBytes();

	// Creating a new DatagramSocket.
	DatagramSocket ds = new DatagramSocket();

	// Using this DatagramSocket's connect method to connect to the host.
	ds.connect(ia,iport);

	// Constructing a DatagramPacket with the data bytes.
	DatagramPacket dp = new DatagramPacket(buffer, buffer.length, ia, iport);

	// Sending the datagram packet.
	try {
	ds.send(dp);
	}
	finally {
	ds.close();
	}
    }
}
