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

	/** A player's character: its id, name, level and body part ids. */
	public static final class Hero
	{
		public final int id;
		public final String name;
		public int level = 1;
		/** body type, head, legs, torso, face, weapon, cloak, shield */
		public final byte[] parts;
		/** Where the character stands (pixels), kept from the client's moves (type 4). */
		public int x = MAP_WIDTH / 2 * TILE, y = MAP_HEIGHT / 2 * TILE;
		/** The items the character picked up from the ground (type 20). */
		public final java.util.List<Unit> bag = new java.util.ArrayList<>();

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
		Thread monsters = new Thread(() -> {
			while (!this.listener.isClosed())
			{
				try
				{
					Thread.sleep(Math.max(100, this.wanderMillis));
				}
				catch (InterruptedException e)
				{
					return;
				}
				if (this.wanderMillis > 0)
					wander();
			}
		}, "stand-in monsters");
		monsters.setDaemon(true);
		monsters.start();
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
		Session session = new Session();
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
			while (true)
				answer(link, session, link.read());
		}
		catch (IOException e)
		{
			// the client left
		}
		leaveWorld(session);
	}

	/** What the server knows of one client. */
	static final class Session
	{
		String account;
		Hero hero;
		/** Set while the character is in the world. */
		Link link;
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
						joinWorld(session, link);
						return;
					}
				}
				break;
			}
			case 5: // a player's appearance: id
			{
				int id = in.readShort();
				Hero hero = null;
				synchronized (this.characters)
				{
					for (java.util.List<Hero> list : this.characters.values())
						for (Hero each : list)
							if (each.id == id)
								hero = each;
				}
				if (hero == null)
					return;
				out.writeShort(id);
				out.write(hero.parts);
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
					create(session.account, name, member, body, head, legs).write(out);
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
			case 4: // the player's position: x, y (pixels); kept when the spot is walkable, else the kept one is sent back
			{
				int x = in.readShort();
				int y = in.readShort();
				Hero hero = session.hero;
				if (hero == null)
					return;
				if (!walkable(x, y))
				{
					out.writeShort(hero.x);
					out.writeShort(hero.y);
					break;
				}
				hero.x = x;
				hero.y = y;
				broadcast(session, 85, moveBody(0, hero.id, x, y));
				return;
			}
			case 7: // a monster is still about: id; its spot and hit points, or 0 when it is gone
			{
				int id = in.readShort();
				Unit monster = unit(1, id);
				out.writeShort(id);
				if (monster == null)
					out.writeByte(0);
				else
				{
					out.writeByte(1);
					out.writeShort(monster.x);
					out.writeShort(monster.y);
					out.writeInt(monster.hp);
				}
				break;
			}
			case 20: // pick up an item from the ground: id, kind; it goes to the character's bag
			{
				int id = in.readShort();
				int kind = in.readByte();
				Hero hero = session.hero;
				if (hero == null)
					return;
				Unit item = kind > 2 ? unit(kind, id) : null;
				if (item == null)
				{
					// no such item (any more): it leaves the client's view
					link.write(86, leaveBody(kind, id));
					return;
				}
				out.writeShort(id);
				out.writeByte(kind);
				if (Math.hypot(item.x - hero.x, item.y - hero.y) > PICKUP_RANGE)
				{
					out.writeByte(0);
					out.writeUTF("Too far away.");
				}
				else
				{
					remove(item, session);
					synchronized (hero.bag)
					{
						hero.bag.add(item);
					}
					out.writeByte(1);
				}
				break;
			}
			case -51: // an image by id (with its range's offset): a blank one of the size the client cuts frames from
			{
				int id = in.readShort();
				int height = 16, width = 16;
				if (id >= 1000 && id < 2000)
				{
					// a monster: a column of 5 frames
					width = 24;
					height = 5 * 24;
				}
				else if (id >= 3000 && id < 4000)
				{
					// an NPC: a column of as many frames as the NPCs with this icon have
					width = 24;
					height = 32;
					synchronized (this.units)
					{
						for (Unit npc : this.units)
							if (npc.kind == 2 && npc.image == id - 3000)
								height = 32 * npc.frames;
					}
				}
				byte[] png = blankPng(width, height);
				out.writeShort(id);
				out.writeInt(png.length);
				out.write(png);
				break;
			}
			/* requests of later slices go above this line */
			default:
				return;
		}
		link.write(request.type, out.toByteArray());
	}

	/** A monster template: the client builds the monster's class from its category (0-10). */
	public static final class Template
	{
		public final int id, category, hp, variant;
		public final String name;

		public Template(int id, int category, String name, int hp, int variant)
		{
			this.id = id;
			this.category = category;
			this.name = name;
			this.hp = hp;
			this.variant = variant;
		}
	}

	/**
	 * A unit of the world besides the players: a monster (kind 1), an NPC (kind 2) or an item on
	 * the ground (kinds 3, 4, 5, 7). Ids are unique within a kind.
	 */
	public static final class Unit
	{
		public final int kind, id;
		public final String name;
		/** Position in pixels: a monster's spot (it wanders about its home), an NPC's or an item's place. */
		public int x, y;
		public final int homeX, homeY;
		/** A monster's template, an NPC's icon, an item's image. */
		public final int image;
		/** A monster's hit points. */
		public int hp;
		/** An item's grade. */
		public int grade;
		/** An NPC: its talk entry ("" none), the frames of its icon, the tiles it takes and its menu (0: talking only sends the id). */
		public String label = "";
		public int frames = 2, width = 1, height = 1, menu = 1;

		public Unit(int kind, int id, String name, int image, int x, int y)
		{
			this.kind = kind;
			this.id = id;
			this.name = name;
			this.image = image;
			this.x = this.homeX = x;
			this.y = this.homeY = y;
		}

		/** The unit as the client reads it when it comes into view (types 81, 83, 84). */
		byte[] spawn() throws IOException
		{
			Body out = new Body();
			if (this.kind == 1)
			{
				out.writeShort(this.id);
				out.writeShort(this.image);
				out.writeShort(this.x);
				out.writeShort(this.y);
				out.writeInt(this.hp);
			}
			else if (this.kind == 2)
			{
				out.writeUTF(this.name);
				out.writeUTF(this.label);
				out.writeByte(this.id);
				out.writeByte(this.image);
				out.writeShort(this.x);
				out.writeShort(this.y);
				out.writeByte(this.width);
				out.writeByte(this.height);
				out.writeByte(this.frames);
				out.writeByte(this.menu);
				out.writeUTF(this.name);
			}
			else
			{
				out.writeShort(this.id);
				out.writeByte(this.kind);
				out.writeUTF(this.name);
				out.writeShort(this.image);
				out.writeByte(this.grade);
				out.writeShort(this.x);
				out.writeShort(this.y);
			}
			return out.toByteArray();
		}

		int spawnType()
		{
			return this.kind == 1 ? 83 : this.kind == 2 ? 81 : 84;
		}

		/** An NPC takes width x height tiles from its position less 24 (as the client places it). */
		boolean takes(int x, int y)
		{
			int col = x / TILE, row = y / TILE;
			return this.kind == 2 && col >= this.x / TILE && col < this.x / TILE + this.width && row >= (this.y - 24) / TILE
					&& row < (this.y - 24) / TILE + this.height;
		}
	}

	/** How far from an item (pixels) the server lets a character pick it up. */
	public static final int PICKUP_RANGE = 200;

	public final java.util.List<Template> templates = new java.util.ArrayList<>();
	/** The world's monsters, NPCs and items on the ground. */
	public final java.util.List<Unit> units = new java.util.ArrayList<>();
	/** The clients whose characters are in the world. */
	private final java.util.List<Session> inWorld = new java.util.ArrayList<>();

	{
		this.templates.add(new Template(1, 0, "Slime", 30, 0));
		this.templates.add(new Template(2, 1, "Wolf", 60, 0));
		this.templates.add(new Template(3, 3, "Bat", 40, 0));
		Unit elder = new Unit(2, 1, "Elder", 1, 14 * TILE, 13 * TILE + 24);
		elder.label = "Talk";
		this.units.add(elder);
		Unit smith = new Unit(2, 2, "Smith", 2, 20 * TILE, 15 * TILE + 24);
		smith.label = "Trade";
		smith.frames = 3;
		this.units.add(smith);
		this.units.add(monster(101, 1, 3 * TILE, 3 * TILE));
		this.units.add(monster(102, 1, 4 * TILE, 8 * TILE));
		this.units.add(monster(103, 2, 17 * TILE, 17 * TILE));
		this.units.add(monster(104, 3, 2 * TILE, 12 * TILE));
		this.units.add(new Unit(3, 201, "Herb", 1, 14 * TILE, 8 * TILE));
		Unit coins = new Unit(5, 202, "Gold Coins", 2, 21 * TILE, 7 * TILE);
		coins.grade = 2;
		this.units.add(coins);
	}

	/** A monster of the template, at full hit points, on its spot (pixels). */
	public Unit monster(int id, int template, int x, int y)
	{
		Unit monster = new Unit(1, id, template(template).name, template, x, y);
		monster.hp = template(template).hp;
		return monster;
	}

	public Template template(int id)
	{
		synchronized (this.templates)
		{
			for (Template template : this.templates)
				if (template.id == id)
					return template;
			return null;
		}
	}

	public Unit unit(int kind, int id)
	{
		synchronized (this.units)
		{
			for (Unit unit : this.units)
				if (unit.kind == kind && unit.id == id)
					return unit;
			return null;
		}
	}

	/** On the map, not a wall and not under an NPC. */
	public boolean walkable(int x, int y)
	{
		if (x < 0 || y < 0 || x >= MAP_WIDTH * TILE || y >= MAP_HEIGHT * TILE || cell(x / TILE, y / TILE) == 1)
			return false;
		synchronized (this.units)
		{
			for (Unit unit : this.units)
				if (unit.takes(x, y))
					return false;
		}
		return true;
	}

	/** Puts a new unit in the world and shows it to everyone there (a monster with its template first). */
	public void spawn(Unit unit) throws IOException
	{
		synchronized (this.units)
		{
			this.units.add(unit);
		}
		if (unit.kind == 1)
			broadcast(null, 82, templates(template(unit.image)));
		broadcast(null, unit.spawnType(), unit.spawn());
	}

	/** Moves a unit (a monster's spot) and tells everyone in the world. */
	public void move(Unit unit, int x, int y) throws IOException
	{
		unit.x = x;
		unit.y = y;
		broadcast(null, 85, moveBody(unit.kind, unit.id, x, y));
	}

	/** Takes a unit out of the world; everyone there but the one who caused it is told. */
	public void remove(Unit unit, Session cause) throws IOException
	{
		synchronized (this.units)
		{
			if (!this.units.remove(unit))
				return;
		}
		broadcast(cause, 86, leaveBody(unit.kind, unit.id));
	}

	/** Every few seconds each monster picks a new spot near its home. */
	private void wander()
	{
		java.util.List<Unit> monsters = new java.util.ArrayList<>();
		synchronized (this.units)
		{
			for (Unit unit : this.units)
				if (unit.kind == 1)
					monsters.add(unit);
		}
		for (Unit monster : monsters)
		{
			int x = monster.homeX + (this.random.nextInt(5) - 2) * TILE, y = monster.homeY + (this.random.nextInt(5) - 2) * TILE;
			if (this.random.nextInt(3) == 0 && walkable(x, y))
			{
				try
				{
					move(monster, x, y);
				}
				catch (IOException e)
				{
					// a client left
				}
			}
		}
	}

	/** Milliseconds between the monsters' moves; 0 keeps them on their spots. */
	public volatile int wanderMillis = 4000;

	private static byte[] moveBody(int kind, int id, int x, int y) throws IOException
	{
		Body out = new Body();
		out.writeByte(kind);
		out.writeInt(id);
		out.writeShort(x);
		out.writeShort(y);
		return out.toByteArray();
	}

	private static byte[] leaveBody(int kind, int id) throws IOException
	{
		Body out = new Body();
		out.writeByte(kind);
		out.writeInt(id);
		return out.toByteArray();
	}

	private static byte[] templates(Template... list) throws IOException
	{
		Body out = new Body();
		out.writeByte(list.length);
		for (Template template : list)
		{
			out.writeShort(template.id);
			out.writeByte(template.category);
			out.writeUTF(template.name);
			out.writeInt(template.hp);
			out.writeByte(template.variant);
		}
		return out.toByteArray();
	}

	/** A player as the others see it (type 80): the character, its position, health and restriction (-1: peaceful). */
	private static byte[] player(Hero hero) throws IOException
	{
		Body out = new Body();
		hero.write(out);
		out.writeShort(hero.x);
		out.writeShort(hero.y);
		out.writeInt(100);
		out.writeInt(100);
		out.writeByte(-1);
		return out.toByteArray();
	}

	/** Sends to everyone in the world but the one given. */
	private void broadcast(Session except, int type, byte[] body) throws IOException
	{
		java.util.List<Session> sessions;
		synchronized (this.inWorld)
		{
			sessions = new java.util.ArrayList<>(this.inWorld);
		}
		for (Session session : sessions)
		{
			if (session == except)
				continue;
			try
			{
				session.link.write(type, body);
			}
			catch (IOException e)
			{
				// that client left; its own thread takes it out of the world
			}
		}
	}

	/** The character is in the world: it sees the players there and they see it. */
	private void joinWorld(Session session, Link link) throws IOException
	{
		leaveWorld(session);
		java.util.List<Session> others;
		synchronized (this.inWorld)
		{
			others = new java.util.ArrayList<>(this.inWorld);
			session.link = link;
			this.inWorld.add(session);
		}
		for (Session other : others)
			link.write(80, player(other.hero));
		broadcast(session, 80, player(session.hero));
	}

	private void leaveWorld(Session session)
	{
		boolean was;
		synchronized (this.inWorld)
		{
			was = this.inWorld.remove(session);
		}
		if (was)
		{
			try
			{
				broadcast(session, 86, leaveBody(0, session.hero.id));
			}
			catch (IOException e)
			{
				// cannot happen: the body is built in memory
			}
		}
	}

	/* world state of later slices goes above this line */

	static final int PART_WIDTH = 16, PART_HEIGHT = 24;

	/** The world's one map, in tiles: a meadow walled round, with a pond, a fence and a closed pen. */
	public static final int MAP_ID = 1, MAP_WIDTH = 24, MAP_HEIGHT = 20, TILE = 16;

	/** The collision code of a cell: 0 free, 1 wall, 2 water. */
	public static int cell(int x, int y)
	{
		if (x == 0 || y == 0 || x == MAP_WIDTH - 1 || y == MAP_HEIGHT - 1)
			return 1;
		if (x >= 15 && x <= 18 && y >= 4 && y <= 6)
			return 2;
		// the fence west of the start, and the pen round the cell (6, 15) that no one can reach
		if (x == 10 && y >= 10 && y <= 13 || x >= 5 && x <= 7 && y >= 14 && y <= 16 && !(x == 6 && y == 15))
			return 1;
		return 0;
	}

	/** Sends the chosen character, the map and the word that the world is ready. */
	private void enterWorld(Link link, Hero hero) throws IOException
	{
		Body player = new Body();
		hero.write(player);
		player.writeShort(hero.x);
		player.writeShort(hero.y);
		player.writeInt(100);
		player.writeInt(100);
		player.writeInt(50);
		player.writeInt(50);
		player.writeLong(1000);
		player.writeLong(10);
		player.writeByte(-1);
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
		// two decorations (effect 1, bundled with the client) by the pond: looping and every 2 s
		map.writeByte(2);
		map.writeUTF("0;1;14;3;0;0;1;0");
		map.writeUTF("0;1;19;7;0;0;2;2");
		link.write(3, map.toByteArray());
		// the monster templates, then the NPCs, monsters and items on the ground
		synchronized (this.templates)
		{
			link.write(82, templates(this.templates.toArray(new Template[0])));
		}
		java.util.List<Unit> units;
		synchronized (this.units)
		{
			units = new java.util.ArrayList<>(this.units);
		}
		for (Unit unit : units)
			link.write(unit.spawnType(), unit.spawn());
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
	public static final class Frame
	{
		public final int type;
		public final byte[] data;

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
	public static final class Link
	{
		private final InputStream in;
		private final OutputStream out;
		public byte[] key;
		private int readPos, writePos;

		public Link(InputStream in, OutputStream out)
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

		public Frame read() throws IOException
		{
			int type = (byte) readByte();
			int length = readByte() << 8 | readByte();
			byte[] data = new byte[length];
			for (int i = 0; i < length; i++)
				data[i] = (byte) readByte();
			return new Frame(type, data);
		}

		public synchronized void write(int type, byte[] data) throws IOException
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
