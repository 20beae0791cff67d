package unnamed;

import java.io.IOException;

/**
 * Reads the server's frames (type byte, 16-bit length, body), deciphering every byte once the key
 * is in. The first frame is the key itself; each later one goes to the client's handler.
 */
final class PacketReader implements Runnable
{
	private final NetworkClient client;

	PacketReader(NetworkClient client)
	{
		this.client = client;
	}

	public final void run()
	{
		try
		{
			while (this.client.connected)
			{
				// Every byte of a frame passes through readByte, header included, so once
				// encrypted is set the whole frame is deciphered.
				byte type = readByte();
				// Big-endian unsigned 16-bit length, 0 to 65535; bytes 0x01 0x2C give 300. A
				// length of 0 gives an empty body.
				int length = (readByte() & 255) << 8 | readByte() & 255;
				byte[] body = new byte[length];
				for (int i = 0; i < length; i++)
					body[i] = readByte();
				this.client.lastActivity = System.currentTimeMillis();
				NetworkClient.packetCount++;
				if (!this.client.encrypted)
				{
					// the key reply: install the key first, then switch the cipher on
					this.client.cipherKey = body;
					this.client.encrypted = true;
				}
				else
				{
					this.client.handler.onPacket(new PacketStream(type, body));
				}
			}
		}
		catch (Exception e)
		{
			// a link that is still meant to be up was lost
			if (this.client.connected)
			{
				// The catch also takes failures thrown by the handler. When connected is already
				// false, the loop ends with no reset and no loss notice.
				NetworkClient.resetConnection(this.client);
				if (this.client.handler != null)
					this.client.handler.onConnectionLost();
			}
		}
	}

	private byte readByte() throws IOException
	{
		byte b = this.client.input.readByte();
		return this.client.encrypted ? NetworkClient.decryptByte(this.client, b) : b;
	}
}
