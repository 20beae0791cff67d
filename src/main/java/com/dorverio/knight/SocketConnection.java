/*
 * Opens a TCP connection to a host and port through MIDP's Connector with a socket URL and hands
 * out data streams on it. The connection is made in the constructor; close ends it.
 */
package com.dorverio.knight;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * A TCP connection to the game server, over MIDP's Connector.
 */
public final class SocketConnection
{
	private final StreamConnection connection;

	public SocketConnection(String host, int port) throws IOException
	{
		// If Connector.open throws, the constructor throws the same IOException and no object is
		// made.
		this.connection = (StreamConnection) Connector.open("socket://" + host + ":" + port);
	}

	public final DataOutputStream openOutputStream() throws IOException
	{
		return this.connection.openDataOutputStream();
	}

	public final DataInputStream openInputStream() throws IOException
	{
		return this.connection.openDataInputStream();
	}

	public final void close() throws IOException
	{
		this.connection.close();
	}
}
