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

	/** The type of every request received, in order. */
	public final java.util.List<Integer> requests = java.util.Collections.synchronizedList(new java.util.ArrayList<>());

	private void answer(Link link, Session session, Frame request) throws IOException
	{
		this.requests.add(request.type);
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
			case -49: // the player's stats (the menu opens): short companion (0 or -1: none)
			{
				in.readShort();
				if (session.hero == null)
					return;
				bag(session.hero).writePlayer(out);
				break;
			}
			case 59: // the inventory (the menu opens)
			{
				if (session.hero == null)
					return;
				bag(session.hero).writeInventory(out);
				break;
			}
			case 21: // an item's details: slot (0 in the bag), item id
			{
				int slot = in.readByte();
				int id = in.readByte();
				if (session.hero == null)
					return;
				Bag bag = bag(session.hero);
				Item item = bag.find(id);
				if (item == null)
					item = bag.worn.get(slot);
				out.writeByte(slot);
				out.writeByte(id);
				out.writeUTF(item == null ? "" : item.description);
				int[] stats = bag.stats(slot, item != null && item.category == 3 ? item : null);
				int[][] pairs = new int[stats.length][];
				for (int i = 0; i < stats.length; i++)
					pairs[i] = new int[] { i, stats[i] };
				writeStats(out, pairs);
				writeSummary(out, stats);
				break;
			}
			case 11: // equip: item id, slot; the item worn there goes back to the bag
			{
				int id = in.readByte();
				int slot = in.readByte();
				if (session.hero == null)
					return;
				Bag bag = bag(session.hero);
				synchronized (bag)
				{
					Item item = bag.find(id);
					if (item != null && item.category == 3 && slot >= 0 && slot < SLOT_KINDS.length)
					{
						bag.items.remove(item);
						Item old = bag.worn.put(slot, item);
						if (old != null)
							bag.items.add(old);
					}
					bag.writeInventory(out);
					bag.writePlayer(out);
				}
				break;
			}
			case 18: // drop (0) or sell (1) a bag item: category, item id, flag
			{
				in.readByte();
				int id = in.readShort();
				int sell = in.readByte();
				if (session.hero == null)
					return;
				Bag bag = bag(session.hero);
				synchronized (bag)
				{
					Item item = bag.find(id);
					if (item != null && item.locked == 0)
					{
						bag.items.remove(item);
						if (sell == 1 && item.sellable == 1)
							bag.gold += (long) Math.max(1, item.amount) * SELL_MULTIPLIER;
					}
					bag.writeInventory(out);
					bag.writePlayer(out);
				}
				break;
			}
			case 32: // use a potion: item id
			{
				int id = in.readShort();
				if (session.hero == null)
					return;
				Bag bag = bag(session.hero);
				synchronized (bag)
				{
					Item item = bag.find(id);
					if (item != null && item.category == 4 && item.amount > 0)
					{
						int[] stats = bag.stats(-1, null);
						if (item.potionKind == 0)
							bag.health = Math.min(stats[HEALTH], bag.health + 50);
						else
							bag.energy = Math.min(stats[ENERGY], bag.energy + 30);
						if (--item.amount == 0)
							bag.items.remove(item);
					}
					bag.writeInventory(out);
					bag.writePlayer(out);
				}
				break;
			}
			case 22: // add attribute points: 0, attribute, points
			{
				in.readByte();
				int attribute = in.readByte();
				int points = in.readShort();
				if (session.hero == null)
					return;
				Bag bag = bag(session.hero);
				synchronized (bag)
				{
					if (attribute >= 0 && attribute < 4 && points > 0 && points <= bag.freePoints)
					{
						bag.attributes[attribute] += points;
						bag.freePoints -= points;
					}
					bag.writePlayer(out);
				}
				break;
			}
			case 71: // a broadcast message: text; it costs gold
			{
				String text = in.readUTF();
				if (session.hero == null)
					return;
				Bag bag = bag(session.hero);
				synchronized (bag)
				{
					if (bag.gold >= BROADCAST_COST)
					{
						bag.gold -= BROADCAST_COST;
						bag.broadcasts.add(text);
						out.writeUTF("Sent: " + text);
					}
					else
						out.writeUTF("Not enough gold.");
					bag.writePlayer(out);
				}
				break;
			}
			/* requests of later slices go above this line */
			default:
				return;
		}
		link.write(request.type, out.toByteArray());
	}

	/** An item in a bag or worn: its wire fields (see writeItem) and its stat amounts (stat id, amount). */
	public static final class Item
	{
		public final int id, category, image, kind, heroClass;
		public final String name, description;
		public int grade, enchant, level, amount, potionKind, sellable = 1, locked;
		public final int[][] stats;

		public Item(int id, int category, String name, int image, int kind, int heroClass, String description, int[][] stats)
		{
			this.id = id;
			this.category = category;
			this.name = name;
			this.image = image;
			this.kind = kind;
			this.heroClass = heroClass;
			this.description = description;
			this.stats = stats;
		}

		void write(DataOutputStream out) throws IOException
		{
			out.writeShort(this.id);
			out.writeByte(this.category);
			out.writeUTF(this.name);
			out.writeShort(this.image);
			out.writeByte(this.grade);
			out.writeByte(this.heroClass);
			out.writeByte(this.kind);
			out.writeByte(this.enchant);
			out.writeShort(this.level);
			out.writeInt(this.amount);
			out.writeByte(this.potionKind);
			out.writeByte(this.sellable);
			out.writeByte(this.locked);
			writeStats(out, this.stats);
		}
	}

	/** The stat table: name, format (1: hundredths of a percent), font. */
	public static final String[] STAT_NAMES = { "Attack", "Defense", "Health", "Energy", "Hit", "Crit", "Dodge", "Speed" };
	static final int[] STAT_FORMATS = { 0, 0, 0, 0, 0, 1, 1, 0 };
	public static final int ATTACK = 0, DEFENSE = 1, HEALTH = 2, ENERGY = 3, HIT = 4, CRIT = 5, DODGE = 6, SPEED = 7;
	/** The item kind each of the 12 equipment slots takes (-2 none, -1 the class's weapon), and the slot of each kind (-1 a ring: slot 3 or 9). */
	static final int[] SLOT_KINDS = { 0, -1, 1, 3, 2, -2, -2, -2, -2, 3, -2, -2 };
	static final int[] KIND_SLOTS = { 0, 2, 4, -1, -2, -2, -2, -2, 1, 1, 1, 1 };
	/** Prices: sell multiplier, base, level divisor, bonus percent, cap; and the cost of a broadcast message. */
	public static final int SELL_MULTIPLIER = 10, BROADCAST_COST = 50;

	/** A character's bag, worn equipment, attributes and stats: what the menu tabs show. */
	public static final class Bag
	{
		public final java.util.List<Item> items = new java.util.ArrayList<>();
		public final Map<Integer, Item> worn = new HashMap<>();
		/** strength, agility, vitality, intellect */
		public final int[] attributes = { 5, 5, 5, 5 };
		public int freePoints = 5, skillPoints = 1, heroClass = 0;
		public int health = 100, energy = 50;
		public long gold = 1000, gems = 10;
		public final java.util.List<String> broadcasts = new java.util.ArrayList<>();

		/** A new character's kit: a cap worn, a weapon, a better cap, a ring and two stacks of potions. */
		Bag()
		{
			this.worn.put(0, new Item(1, 3, "Old Cap", 1, 0, 4, "", new int[][] { { DEFENSE, 2 } }));
			this.items.add(new Item(2, 3, "Iron Sword", 2, 8, 0, "", new int[][] { { ATTACK, 12 }, { CRIT, 150 } }));
			this.items.add(new Item(3, 3, "Leather Cap", 3, 0, 4, "", new int[][] { { DEFENSE, 4 }, { HEALTH, 20 } }));
			this.items.add(new Item(4, 3, "Copper Ring", 4, 3, 4, "", new int[][] { { HIT, 5 } }));
			Item red = new Item(5, 4, "Red Potion", 5, 0, 4, "Restores 50 health.", new int[0][]);
			red.amount = 5;
			this.items.add(red);
			Item blue = new Item(6, 4, "Blue Potion", 6, 0, 4, "Restores 30 energy.", new int[0][]);
			blue.amount = 3;
			blue.potionKind = 1;
			this.items.add(blue);
		}

		public Item find(int id)
		{
			for (Item item : this.items)
				if (item.id == id)
					return item;
			return null;
		}

		/** The stats from the attributes and the worn items, with the item given worn in the slot given instead. */
		public int[] stats(int slot, Item instead)
		{
			int[] a = this.attributes;
			int[] stats = { 10 + 4 * a[0], 5 + 2 * a[2], 50 + 10 * a[2], 20 + 6 * a[3], 50 + 2 * a[1], 100 * a[1], 50 * a[1], 6 };
			Map<Integer, Item> worn = new HashMap<>(this.worn);
			if (instead != null)
				worn.put(slot, instead);
			for (Item item : worn.values())
				for (int[] stat : item.stats)
					stats[stat[0]] += stat[1];
			return stats;
		}

		/** The bag and the worn items, as the client reads them. */
		void writeInventory(DataOutputStream out) throws IOException
		{
			out.writeByte(this.items.size());
			for (Item item : this.items)
				item.write(out);
			out.writeByte(this.worn.size());
			for (Map.Entry<Integer, Item> worn : this.worn.entrySet())
			{
				out.writeByte(worn.getKey());
				worn.getValue().write(out);
			}
		}

		/** The player's stats, as the client reads them. */
		void writePlayer(DataOutputStream out) throws IOException
		{
			int[] stats = stats(-1, null);
			out.writeByte(this.heroClass);
			out.writeInt(0);
			out.writeInt(this.energy);
			out.writeShort(this.freePoints);
			out.writeShort(this.skillPoints);
			for (int i = 0; i < 4; i++)
			{
				out.writeShort(this.attributes[i]);
				out.writeShort(0);
			}
			writeSummary(out, stats);
			int[][] pairs = new int[stats.length][];
			for (int i = 0; i < stats.length; i++)
				pairs[i] = new int[] { i, stats[i] };
			writeStats(out, pairs);
			out.writeInt(this.health);
			out.writeInt(stats[HEALTH]);
			out.writeInt(this.energy);
			out.writeInt(stats[ENERGY]);
			out.writeLong(this.gold);
			out.writeLong(this.gems);
		}
	}

	/** Each character's bag, by character id. */
	public final Map<Integer, Bag> bags = new HashMap<>();

	public Bag bag(Hero hero)
	{
		synchronized (this.bags)
		{
			return this.bags.computeIfAbsent(hero.id, id -> new Bag());
		}
	}

	static void writeStats(DataOutputStream out, int[][] stats) throws IOException
	{
		out.writeByte(stats.length);
		for (int[] stat : stats)
		{
			out.writeByte(stat[0]);
			out.writeInt(stat[1]);
		}
	}

	/** The five summary values of the equipment tab: attack, defense, health, energy, speed. */
	static void writeSummary(DataOutputStream out, int[] stats) throws IOException
	{
		for (int stat : new int[] { ATTACK, DEFENSE, HEALTH, ENERGY, SPEED })
			out.writeUTF(String.valueOf(stats[stat]));
	}

	/** The skills: id, name, description, grade (1 a buff), the level the character has. */
	static final Object[][] SKILLS = { { 0, "Slash", "A quick blow at one foe.", 0, 1 }, { 1, "Fire Ball", "Hurls a ball of fire.", 0, 0 },
			{ 2, "Stone Skin", "Hardens the skin for a while.", 1, 1 } };

	/** Sends the stat table, the equipment definitions and prices, the skills, the player's stats and the inventory. */
	private void sendMenuData(Link link, Hero hero) throws IOException
	{
		Body stats = new Body();
		stats.writeShort(STAT_NAMES.length);
		for (int i = 0; i < STAT_NAMES.length; i++)
		{
			stats.writeUTF(STAT_NAMES[i]);
			stats.writeByte(STAT_FORMATS[i]);
			stats.writeByte(0);
		}
		link.write(100, stats.toByteArray());
		Body definitions = new Body();
		for (int kind : SLOT_KINDS)
			definitions.writeByte(kind);
		definitions.writeByte(KIND_SLOTS.length);
		for (int slot : KIND_SLOTS)
			definitions.writeByte(slot);
		definitions.writeShort(1);
		definitions.writeShort(1);
		definitions.writeUTF("Wolf Card");
		definitions.writeShort(1);
		definitions.writeByte(0);
		definitions.writeByte(2);
		definitions.writeInt(3);
		definitions.writeInt(1);
		for (int price : new int[] { SELL_MULTIPLIER, 100, 10, 10, 5000 })
			definitions.writeShort(price);
		definitions.writeInt(BROADCAST_COST);
		link.write(101, definitions.toByteArray());
		Body skills = new Body();
		skills.writeByte(SKILLS.length);
		for (Object[] skill : SKILLS)
		{
			skills.writeByte((Integer) skill[0]);
			skills.writeUTF((String) skill[1]);
			skills.writeUTF((String) skill[2]);
			skills.writeByte((Integer) skill[3]);
			skills.writeByte((Integer) skill[0]);
			skills.writeByte(0);
			skills.writeShort(10);
			skills.writeShort(1);
			skills.writeByte((Integer) skill[4]);
			skills.writeByte(0);
			skills.writeByte(0);
			// ten levels: attack and cost grow with the level
			skills.writeByte(10);
			for (int level = 1; level <= 10; level++)
			{
				for (int value : new int[] { 10 * level, 2000, 0, 0, 100 * level, 0 })
					skills.writeShort(value);
				skills.writeInt(1000);
				skills.writeInt((Integer) skill[3] == 1 ? 30000 : 0);
				skills.writeByte(60);
				skills.writeByte(0);
				skills.writeInt(5 + level);
				skills.writeByte(1);
				skills.writeByte(0);
				skills.writeByte(0);
			}
		}
		link.write(102, skills.toByteArray());
		Body player = new Body();
		bag(hero).writePlayer(player);
		link.write(103, player.toByteArray());
		Body inventory = new Body();
		bag(hero).writeInventory(inventory);
		link.write(104, inventory.toByteArray());
	}

	/* world state of later slices goes above this line */

	static final int PART_WIDTH = 16, PART_HEIGHT = 24;

	/** The world's one map, in tiles: a meadow walled round, with a pond. */
	public static final int MAP_ID = 1, MAP_WIDTH = 24, MAP_HEIGHT = 20, TILE = 16;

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
		player.writeShort(MAP_WIDTH / 2 * TILE);
		player.writeShort(MAP_HEIGHT / 2 * TILE);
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
		sendMenuData(link, hero);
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
