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

	/** Account name to its characters. */
	public final Map<String, java.util.List<Hero>> characters = new HashMap<>();

	private int nextCharacterId = 1;

	/** Whether a character made on the creation screen starts with the intro and the tutorial (on when run from the command line). */
	public boolean introForNewCharacters;

	/** A player's character: its id, name, level and body part ids. */
	public static final class Hero
	{
		public final int id;
		public final String name;
		public int level = 1;
		/** The tutorial's state: mode (-1 none) and step; a new character starts with the intro (0, -5) where the world gives it one. */
		public byte tutorialMode = -1, tutorialStep;
		/** body type, head, legs, torso, face, weapon, cloak, shield */
		public final byte[] parts;

		Hero(int id, String name, byte[] parts)
		{
			this.id = id;
			this.name = name;
			this.parts = parts;
		}

		void write(DataOutputStream out) throws IOException
		{
			out.writeInt(this.id);
			out.writeUTF(this.name);
			out.writeShort(this.level);
			out.write(this.parts);
		}
	}

	/** Makes a character for an account, as the creation screen asks. */
	public Hero create(String account, String name, int member, int body, int head, int legs)
	{
		synchronized (this.characters)
		{
			Hero hero = new Hero(this.nextCharacterId++, name,
					new byte[] { (byte) member, (byte) member, (byte) member, (byte) body, (byte) head, (byte) legs, -1, -1 });
			this.characters.computeIfAbsent(account, a -> new java.util.ArrayList<>()).add(hero);
			return hero;
		}
	}

	private Hero find(String account, int id)
	{
		synchronized (this.characters)
		{
			for (Hero hero : this.characters.getOrDefault(account, java.util.Collections.emptyList()))
				if (hero.id == id)
					return hero;
			return null;
		}
	}

	private final Random random = new Random();
	private ServerSocket listener;

	public static void main(String[] args) throws Exception
	{
		StandInServer server = new StandInServer();
		server.introForNewCharacters = true;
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
		Hero hero;
	}

	private void answer(Link link, Session session, Frame request) throws IOException
	{
		DataInputStream in = request.body();
		Body out = new Body();
		switch (request.type)
		{
			case 1: // login: user, password, version, three strings, scale, 0, character id, ...
			{
				String user = in.readUTF();
				String password = in.readUTF();
				in.readUTF();
				in.readUTF();
				in.readUTF();
				in.readUTF();
				in.readByte();
				in.readByte();
				int characterId = in.readInt();
				boolean known;
				synchronized (this.accounts)
				{
					known = password.equals(this.accounts.get(user));
					if (!known)
					{
						out.writeByte(0);
						out.writeUTF(this.accounts.containsKey(user) ? "Wrong password." : "No such account: " + user);
					}
				}
				if (known && characterId == -1)
				{
					// the account's character list
					session.account = user;
					out.writeByte(1);
					out.writeUTF(user);
					synchronized (this.characters)
					{
						java.util.List<Hero> list = this.characters.getOrDefault(user, java.util.Collections.emptyList());
						out.writeByte(list.size());
						for (Hero hero : list)
							hero.write(out);
					}
				}
				else if (known)
				{
					Hero hero = find(user, characterId);
					if (hero == null)
					{
						out.writeByte(0);
						out.writeUTF("No such character.");
					}
					else
					{
						session.account = user;
						session.hero = hero;
						out.writeByte(2);
						link.write(1, out.toByteArray());
						enterWorld(link, hero);
						return;
					}
				}
				break;
			}
			case -52: // a body part: kind, variant
			{
				int kind = in.readByte();
				int variant = in.readShort();
				out.writeByte(kind);
				out.writeShort(variant);
				byte[] png = blankPng(PART_WIDTH, PART_HEIGHT);
				out.writeInt(png.length);
				out.write(png);
				// 3 rows of frames, each the whole blank sheet, then 4 x 6 offset pairs of 0
				int[] columns = { 5, 5, 1, 1, 1, 1, 2 };
				int frames = 3 * columns[Math.max(0, Math.min(6, kind))];
				out.writeShort(frames * 4 + 48);
				for (int i = 0; i < frames; i++)
					out.write(new byte[] { 0, 0, PART_WIDTH, PART_HEIGHT });
				out.write(new byte[48]);
				break;
			}
			case 14: // create a character: member, name, body, head, legs
			{
				int member = in.readByte();
				String name = in.readUTF();
				int body = in.readByte();
				int head = in.readByte();
				int legs = in.readByte();
				if (session.account == null)
					return;
				boolean taken = false;
				synchronized (this.characters)
				{
					for (java.util.List<Hero> list : this.characters.values())
						for (Hero hero : list)
							taken |= hero.name.equalsIgnoreCase(name);
				}
				if (taken)
				{
					out.writeByte(0);
					out.writeUTF("The name " + name + " is taken.");
				}
				else
				{
					out.writeByte(1);
					Hero hero = create(session.account, name, member, body, head, legs);
					if (this.introForNewCharacters)
					{
						hero.tutorialMode = 0;
						hero.tutorialStep = -5;
					}
					hero.write(out);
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
			case 54: // leave: the player is put back at the map's start point
				if (session.hero == null)
					return;
				out.writeShort(START_X);
				out.writeShort(START_Y);
				break;
			/* requests of later slices go above this line */
			default:
				return;
		}
		link.write(request.type, out.toByteArray());
	}

	/** Ends every client's link (as a server that goes away does), and keeps listening. */
	public void dropLinks() throws IOException
	{
		synchronized (this.links)
		{
			for (Socket socket : this.links)
				socket.close();
			this.links.clear();
		}
	}

	/* world state of later slices goes above this line */

	static final int PART_WIDTH = 16, PART_HEIGHT = 24;

	/** The world's one map, in tiles: a meadow walled round, with a pond. */
	public static final int MAP_ID = 1, MAP_WIDTH = 24, MAP_HEIGHT = 20, TILE = 16;

	/** Where a character enters the map, in pixels. */
	public static final int START_X = MAP_WIDTH / 2 * TILE, START_Y = MAP_HEIGHT / 2 * TILE;

	/** The collision code of a cell: 0 free, 1 wall, 2 water. */
	public static int cell(int x, int y)
	{
		if (x == 0 || y == 0 || x == MAP_WIDTH - 1 || y == MAP_HEIGHT - 1)
			return 1;
		if (x >= 15 && x <= 18 && y >= 4 && y <= 6)
			return 2;
		return 0;
	}

	/** Sends the chosen character, the map and the word that the world is ready. */
	private void enterWorld(Link link, Hero hero) throws IOException
	{
		Body player = new Body();
		hero.write(player);
		player.writeShort(START_X);
		player.writeShort(START_Y);
		player.writeInt(100);
		player.writeInt(100);
		player.writeInt(50);
		player.writeInt(50);
		player.writeLong(1000);
		player.writeLong(10);
		link.write(2, player.toByteArray());
		Body map = new Body();
		map.writeShort(MAP_ID);
		map.writeByte(MAP_WIDTH);
		map.writeByte(MAP_HEIGHT);
		for (int y = 0; y < MAP_HEIGHT; y++)
			for (int x = 0; x < MAP_WIDTH; x++)
			{
				map.writeByte(cell(x, y));
				map.writeByte(0);
			}
		link.write(3, map.toByteArray());
		link.write(74, new byte[] { hero.tutorialMode, hero.tutorialStep });
		/* what later slices send on entering goes above this line */
		link.write(8, new byte[0]);
	}

	/** A transparent PNG of the given size: the stand-in's art. */
	static byte[] blankPng(int width, int height) throws IOException
	{
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", bytes);
		return bytes.toByteArray();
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
