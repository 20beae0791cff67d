package stub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * A plain stand-in for the game's server, for running and testing the client on this machine. It
 * is not the real server: it keeps a small world in memory (the accounts registered with it) and
 * answers each request from that state and the request's own values. It listens on
 * 127.0.0.1:19129 and speaks the client's protocol: frames of a type byte, an unsigned 16-bit
 * length and the body; a plain key exchange (type -40), then every byte XORed with the key.
 */
public final class StandInServer
{
	public static final int PORT = 19129;

	/** Account name to password. */
	public final Map<String, String> accounts = new HashMap<>();

	private final Random random = new Random();
	private ServerSocket listener;

	public static void main(String[] args) throws Exception
	{
		StandInServer server = new StandInServer();
		server.start();
		System.out.println("stand-in server on 127.0.0.1:" + PORT);
		Thread.currentThread().join();
	}

	/** Starts listening; each client runs on a thread of its own. */
	public void start() throws IOException
	{
		this.listener = new ServerSocket(PORT, 10, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(() -> {
			while (!this.listener.isClosed())
			{
				try
				{
					Socket socket = this.listener.accept();
					new Thread(() -> serve(socket), "stand-in client").start();
				}
				catch (IOException e)
				{
					// closed
				}
			}
		}, "stand-in server");
		accept.setDaemon(true);
		accept.start();
	}

	/** Stops listening and so ends every link. */
	public void stop() throws IOException
	{
		this.listener.close();
		synchronized (this.links)
		{
			for (Socket socket : this.links)
				socket.close();
		}
	}

	private final java.util.List<Socket> links = new java.util.ArrayList<>();

	private void serve(Socket socket)
	{
		synchronized (this.links)
		{
			this.links.add(socket);
		}
		try (Socket s = socket)
		{
			Link link = new Link(s.getInputStream(), s.getOutputStream());
			Frame hello = link.read();
			if (hello.type != -40)
				return;
			byte[] key = new byte[16 + this.random.nextInt(100)];
			this.random.nextBytes(key);
			link.write(-40, key);
			link.key = key;
			Session session = new Session();
			while (true)
				answer(link, session, link.read());
		}
		catch (IOException e)
		{
			// the client left
		}
	}

	/** What the server knows of one client. */
	static final class Session
	{
		String account;
	}

	private void answer(Link link, Session session, Frame request) throws IOException
	{
		DataInputStream in = request.body();
		Body out = new Body();
		switch (request.type)
		{
			case 1: // login: user, password, version, ..., then the character and client bytes
			{
				String user = in.readUTF();
				String password = in.readUTF();
				synchronized (this.accounts)
				{
					if (password.equals(this.accounts.get(user)))
					{
						session.account = user;
						out.writeByte(1);
						out.writeUTF(user);
					}
					else
					{
						out.writeByte(0);
						out.writeUTF(this.accounts.containsKey(user) ? "Wrong password." : "No such account: " + user);
					}
				}
				break;
			}
			case 39: // sign-up: user, password
			{
				String user = in.readUTF();
				String password = in.readUTF();
				synchronized (this.accounts)
				{
					if (this.accounts.containsKey(user))
						out.writeUTF("The name " + user + " is taken.");
					else
					{
						this.accounts.put(user, password);
						out.writeUTF("Account " + user + " is registered. Sign in with it.");
					}
				}
				break;
			}
			case 61: // name tables: map point names, task item names
				writeNames(out, new String[] { "Green Village", "Old Forest", "Stone Bridge" });
				writeNames(out, new String[] { "Wolf Fang", "Herb", "Iron Ore" });
				break;
			default:
				return;
		}
		link.write(request.type, out.toByteArray());
	}

	private static void writeNames(Body out, String[] names) throws IOException
	{
		out.writeShort(names.length);
		for (String name : names)
			out.writeUTF(name);
	}

	/** A frame read from the client. */
	static final class Frame
	{
		final int type;
		final byte[] data;

		Frame(int type, byte[] data)
		{
			this.type = type;
			this.data = data;
		}

		DataInputStream body()
		{
			return new DataInputStream(new java.io.ByteArrayInputStream(this.data));
		}
	}

	/** An answer's body. */
	static final class Body extends DataOutputStream
	{
		Body()
		{
			super(new ByteArrayOutputStream());
		}

		byte[] toByteArray()
		{
			return ((ByteArrayOutputStream) this.out).toByteArray();
		}
	}

	/** Both directions of one client's link, XORed with the key once it is set. */
	static final class Link
	{
		private final InputStream in;
		private final OutputStream out;
		byte[] key;
		private int readPos, writePos;

		Link(InputStream in, OutputStream out)
		{
			this.in = in;
			this.out = out;
		}

		private int readByte() throws IOException
		{
			int b = this.in.read();
			if (b < 0)
				throw new IOException("closed");
			if (this.key != null)
			{
				b = (b ^ this.key[this.readPos] & 255) & 255;
				this.readPos = (this.readPos + 1) % this.key.length;
			}
			return b;
		}

		Frame read() throws IOException
		{
			int type = (byte) readByte();
			int length = readByte() << 8 | readByte();
			byte[] data = new byte[length];
			for (int i = 0; i < length; i++)
				data[i] = (byte) readByte();
			return new Frame(type, data);
		}

		synchronized void write(int type, byte[] data) throws IOException
		{
			byte[] frame = new byte[3 + data.length];
			frame[0] = (byte) type;
			frame[1] = (byte) (data.length >> 8);
			frame[2] = (byte) data.length;
			System.arraycopy(data, 0, frame, 3, data.length);
			if (this.key != null)
			{
				for (int i = 0; i < frame.length; i++)
				{
					frame[i] ^= this.key[this.writePos];
					this.writePos = (this.writePos + 1) % this.key.length;
				}
			}
			this.out.write(frame);
			this.out.flush();
		}
	}
}
