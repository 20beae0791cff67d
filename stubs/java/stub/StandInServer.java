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
		// run on its own, it changes the weather every minute and a half: rain, leaves, snow, flowers, a storm
		int[][] weathers = { { 0, 1, -1, 60 }, { 1, 1, -2, 60 }, { 2, 1, -2, 60 }, { 3, 1, -2, 60 }, { 4, 0, 3, 30 } };
		for (int i = 0;; i = (i + 1) % weathers.length)
		{
			server.setWeather(weathers[i]);
			Thread.sleep(90000);
		}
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
		Thread fights = new Thread(() -> {
			while (!this.listener.isClosed())
			{
				try
				{
					Thread.sleep(200);
				}
				catch (InterruptedException e)
				{
					return;
				}
				fight();
			}
		}, "stand-in fights");
		fights.setDaemon(true);
		fights.start();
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
			leaveSocial(session);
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
			case 35: // friends: byte sub (0 info on a player, 3 remove a friend, 4 the list), UTF name
			{
				int sub = in.readByte();
				String name = in.readUTF();
				if (session.hero == null)
					return;
				String me = session.hero.name;
				synchronized (this.clans)
				{
					if (sub == 0)
						text(out, info(name));
					else if (sub == 3)
						text(out, friendsOf(me).remove(name) ? name + " is no longer your friend." : name + " is not your friend.");
					else if (sub == 4)
						friendList(out, me, 0);
					else
						return;
				}
				break;
			}
			case 56: // a page of the friend list: byte page
			{
				int page = in.readByte();
				if (session.hero == null)
					return;
				synchronized (this.clans)
				{
					friendList(out, session.hero.name, page);
				}
				break;
			}
			case 36: // byte mode; mode 0: UTF name (add a friend)
			{
				if (in.readByte() != 0 || session.hero == null)
					return;
				String name = in.readUTF();
				String me = session.hero.name;
				synchronized (this.clans)
				{
					java.util.List<String> mine = friendsOf(me);
					if (hero(name) == null || name.equals(me))
						text(out, "No player named " + name + ".");
					else if (mine.contains(name))
						text(out, name + " is your friend already.");
					else
					{
						mine.add(name);
						text(out, name + " is now your friend.");
					}
				}
				break;
			}
			case 49: // a trade invitation: UTF name, byte 0
			{
				String name = in.readUTF();
				synchronized (this.clans)
				{
					text(out, isOnline(name) ? name + " got your trade invitation." : name + " is not online.");
				}
				break;
			}
			case 68: // an invitation: byte 0, UTF name
			{
				in.readByte();
				String name = in.readUTF();
				synchronized (this.clans)
				{
					if (hero(name) == null)
						text(out, "No player named " + name + ".");
					else
					{
						this.invited.add(name);
						text(out, "You invited " + name + ".");
					}
				}
				break;
			}
			case 48: // party: byte sub (1 invite, 3 kick, 4 disband, 5 leave, 15 the clan's panel), UTF name unless 0, 4, 5
			{
				int sub = in.readByte();
				String name = sub == 0 || sub == 4 || sub == 5 ? "" : in.readUTF();
				if (session.hero == null)
					return;
				synchronized (this.clans)
				{
					if (!party(out, session.hero.name, sub, name))
						return;
				}
				break;
			}
			case 69: // clan: byte sub, then 2, 16, 17 UTF text; 4 byte rank, UTF name; 6, 7 int amount;
				// 10, 14, 18 UTF name; 13 int clan id; 21 nothing
			{
				int sub = in.readByte();
				if (session.hero == null)
					return;
				synchronized (this.clans)
				{
					if (!clan(out, session.hero.name, sub, in))
						return;
				}
				break;
			}
			case 73: // a row of the clan list: byte sub (13 apply to join, 15 the panel), short clan id
			{
				int sub = in.readByte();
				Clan clan = clan(in.readShort());
				if (session.hero == null || clan == null || sub != 13 && sub != 15)
					return;
				String me = session.hero.name;
				synchronized (this.clans)
				{
					if (sub == 15)
						panel(out, clan == clanOf(me) ? 0 : 1, clan, me);
					else if (clan == clanOf(me))
						text(out, "You are in " + clan.name + " already.");
					else
						form(out, clan.id, "Apply to " + clan.name, new String[] { "Your message" });
				}
				break;
			}
			case -53: // a form: short action id (the clan applied to), byte n, n x UTF field
			{
				Clan clan = clan(in.readShort());
				String[] fields = new String[in.readByte()];
				for (int i = 0; i < fields.length; i++)
					fields[i] = in.readUTF();
				if (session.hero == null || clan == null)
					return;
				synchronized (this.clans)
				{
					clan.applicants.add(session.hero.name + ": " + String.join(" ", fields));
					text(out, "Your application to " + clan.name + " was sent.");
				}
				break;
			}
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
					Bag bag = bag(hero);
					synchronized (bag)
					{
						Item taken = new Item(GROUND_ITEM_IDS + item.id, 0, item.name, item.image, 0, 4, "", new int[0][]);
						taken.grade = item.grade;
						bag.items.add(taken);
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
				else if (id >= 4000 && id < 5000)
				{
					// an effect's sprite sheet: room for frames up to 96 x 96, at least three of them
					width = 96;
					height = 288;
				}
				byte[] png = blankPng(width, height);
				out.writeShort(id);
				out.writeInt(png.length);
				out.write(png);
				break;
			}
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
			case 9: // attack monsters: skill id, n, n x monster id
			case 6: // a skill on players (oneself for a buff): skill id, n, n x player id
			case 40: // skill id, kind, n, n x id
			{
				int skill = in.readByte();
				int kind = request.type == 9 ? 1 : request.type == 6 ? 0 : in.readByte();
				int[] ids = new int[in.readByte()];
				for (int i = 0; i < ids.length; i++)
					ids[i] = in.readShort();
				if (session.hero == null)
					return;
				attack(session, skill, kind, ids, out);
				break;
			}
			case -28: // special mode: a command code; the monster in special mode loses hit points for each known code
			{
				int code = in.readByte();
				Unit monster = this.special;
				if (session.hero == null)
					return;
				boolean known = false;
				for (byte each : COMMAND_CODES)
					known |= each == code;
				if (monster == null || monster.hp <= 0 || !known)
				{
					out.writeByte(0);
					break;
				}
				out.writeByte(1);
				writeHit(out, monster.id, 1, COMMAND_DAMAGE, wound(monster, COMMAND_DAMAGE, session), false);
				break;
			}
			case 31: // death choices: 1 revive, 0 back to town (only the dead choose)
			{
				int choice = in.readByte();
				if (session.hero == null || bag(session.hero).health > 0)
					return;
				revive(session, link, choice, out);
				return;
			}
			/* requests of later slices go above this line */
			default:
				return;
		}
		link.write(request.type, out.toByteArray());
	}


	/** Quest NPCs the minimaps mark: NPC id to its place (x, y in pixels). */
	public final Map<Integer, int[]> questNpcs = new java.util.LinkedHashMap<>();
	/** Monsters the minimaps follow, by id. */
	public final java.util.List<Integer> trackedMonsters = new java.util.ArrayList<>();
	/** The quest's goal, the minimaps' cursor: tile x, tile y, map id; null for none. */
	public int[] questGoal;
	/* slice 12: friends, party, clan */

	/** Pushes social parts (the party, the own clan, a party member's health); a player appearing. */
	static final int SOCIAL = 90, PLAYER_APPEARS = 80;

	/** Rows of a friend list page. */
	static final int FRIENDS_PAGE = 2;

	static final String[] RANKS = { "Leader", "Deputy", "Elder", "Officer", "Veteran", "Member" };

	/** A clan: its texts, numbers and members (name to rank: 127 the leader down to 122). */
	public static final class Clan
	{
		public final int id;
		public final String name, tag;
		public String description = "", notice = "", motto = "";
		public int level = 1, score, wins;
		public long funds;
		public final Map<String, Integer> ranks = new java.util.LinkedHashMap<>();
		public final java.util.List<String> applicants = new java.util.ArrayList<>();

		Clan(int id, String name, String tag)
		{
			this.id = id;
			this.name = name;
			this.tag = tag;
		}

		String leader()
		{
			for (Map.Entry<String, Integer> member : this.ranks.entrySet())
				if (member.getValue() == 127)
					return member.getKey();
			return "";
		}
	}

	/** Every social field below is guarded by this list. */
	public final java.util.List<Clan> clans = new java.util.ArrayList<>();
	/** Character name to its friends' names; the first entering gives the starter friends. */
	public final Map<String, java.util.List<String>> friends = new HashMap<>();
	/** The parties: member names, the leader first. */
	public final java.util.List<java.util.List<String>> parties = new java.util.ArrayList<>();
	/** The stand-in's own characters that are online without a client. */
	public final java.util.Set<String> awake = new java.util.HashSet<>();
	/** Health of the stand-in's own characters: name to health, maxHealth. */
	public final Map<String, int[]> health = new HashMap<>();
	/** Names invited with type 68. */
	public final java.util.Set<String> invited = new java.util.HashSet<>();
	/** Characters in the world with a client: name to its link. */
	private final Map<String, Link> online = new HashMap<>();

	{
		// other accounts' characters to act on, two clans, and Rival and Brook online
		for (String name : new String[] { "Rival", "Sage", "Brook" })
		{
			this.accounts.put(name.toLowerCase() + "@example.org", "secret");
			create(name.toLowerCase() + "@example.org", name, 1, 1, 3, 1).level = 7;
			this.health.put(name, new int[] { 80, 80 });
		}
		this.awake.add("Rival");
		this.awake.add("Brook");
		Clan wolves = new Clan(1, "Iron Wolves", "IW");
		wolves.description = "Hunters of the Old Forest.";
		wolves.notice = "Meet at the Stone Bridge at dusk.";
		wolves.motto = "Together";
		wolves.score = 12;
		wolves.funds = 500;
		wolves.ranks.put("Rival", 122);
		Clan hawks = new Clan(2, "Silver Hawks", "SH");
		hawks.description = "Traders and travellers.";
		hawks.level = 3;
		hawks.ranks.put("Sage", 127);
		hawks.ranks.put("Brook", 122);
		this.clans.add(wolves);
		this.clans.add(hawks);
	}

	/** Sets a stand-in character's health and tells the party's clients. */
	public void setHealth(String name, int value) throws IOException
	{
		synchronized (this.clans)
		{
			int[] h = this.health.get(name);
			h[0] = value;
			java.util.List<String> party = partyOf(name);
			if (party == null)
				return;
			Body part = new Body();
			member(part, name);
			for (String member : party)
				push(member, part);
		}
	}

	/** Shows a character standing at x, y (pixels) to every client in the world. */
	public void showPlayer(String name, int x, int y) throws IOException
	{
		Body body = new Body();
		hero(name).write(body);
		body.writeShort(x);
		body.writeShort(y);
		synchronized (this.clans)
		{
			int[] h = this.health.getOrDefault(name, new int[] { 100, 100 });
			body.writeInt(h[0]);
			body.writeInt(h[1]);
		}
		body.writeByte(-1);
		synchronized (this.clans)
		{
			for (Link link : this.online.values())
				link.write(PLAYER_APPEARS, body.toByteArray());
		}
	}

	/** On entering: the starter friends and clan the first time, then the own clan and party. */
	private void enterSocial(Link link, Hero hero) throws IOException
	{
		Body parts = new Body();
		synchronized (this.clans)
		{
			if (!this.friends.containsKey(hero.name))
			{
				this.friends.put(hero.name, new java.util.ArrayList<>(java.util.Arrays.asList("Rival", "Sage", "Brook")));
				Clan wolves = this.clans.get(0);
				if (clanOf(hero.name) == null)
					wolves.ranks.put(hero.name, wolves.leader().isEmpty() ? 127 : 122);
			}
			this.online.put(hero.name, link);
			ownClan(parts, hero.name);
			if (partyOf(hero.name) != null)
				partyPart(parts, partyOf(hero.name));
		}
		link.write(SOCIAL, parts.toByteArray());
	}

	private void leaveSocial(Session session)
	{
		synchronized (this.clans)
		{
			if (session.hero != null)
				this.online.remove(session.hero.name);
		}
	}

	/** A party request; false when it is not one. */
	private boolean party(Body out, String me, int sub, String name) throws IOException
	{
		java.util.List<String> party = partyOf(me);
		boolean leader = party != null && party.get(0).equals(me);
		if (sub == 15)
		{
			Clan clan = clanOf(me);
			if (clan == null || !clan.name.equals(name))
				text(out, "You are not in " + name + ".");
			else
			{
				ownClan(out, me);
				panel(out, 0, clan, me);
			}
		}
		else if (sub == 1)
		{
			if (hero(name) == null || name.equals(me))
				text(out, "No player named " + name + ".");
			else if (!isOnline(name))
				text(out, name + " is not online.");
			else if (partyOf(name) != null)
				text(out, name + " is in a party already.");
			else if (party != null && !leader)
				text(out, "Only the leader can invite.");
			else if (party != null && party.size() >= 5)
				text(out, "The party is full.");
			else
			{
				if (party == null)
					this.parties.add(party = new java.util.ArrayList<>(java.util.Arrays.asList(me)));
				party.add(name);
				tellParty(party, me);
				partyPart(out, party);
			}
		}
		else if (sub == 3 || sub == 4 || sub == 5)
		{
			if (party == null)
				text(out, "You are not in a party.");
			else if (sub != 5 && !leader)
				text(out, "Only the leader can do this.");
			else if (sub == 3 && (!party.contains(name) || name.equals(me)))
				text(out, name + " is not in your party.");
			else
			{
				java.util.List<String> before = new java.util.ArrayList<>(party);
				if (sub == 4)
					party.clear();
				else
					party.remove(sub == 3 ? name : me);
				if (party.size() < 2)
					this.parties.remove(party);
				for (String member : before)
					if (!member.equals(me))
						push(member, partyPartOf(member));
				if (sub == 3)
					partyPart(out, partyOf(me));
				else
					partyPart(out, null);
			}
		}
		else
			return false;
		return true;
	}

	/** A clan request; false when it is not one. */
	private boolean clan(Body out, String me, int sub, DataInputStream in) throws IOException
	{
		Clan clan = clanOf(me);
		int myRank = clan == null ? 0 : clan.ranks.get(me);
		if (sub == 21)
		{
			clanList(out, me);
			return true;
		}
		if (sub == 13)
		{
			Clan other = clan(in.readInt());
			if (other == null)
				return false;
			memberList(out, other, other == clan ? 4 : 5);
			return true;
		}
		if (clan == null)
		{
			text(out, "You are not in a clan.");
			return true;
		}
		if (sub == 6 || sub == 7)
		{
			int amount = in.readInt();
			if (sub == 6)
				clan.funds += amount;
			else
				clan.score += amount;
			panel(out, 0, clan, me);
			text(out, "You gave " + amount + (sub == 6 ? " coins" : " gems") + " to " + clan.name + ".");
		}
		else if (sub == 2 || sub == 16 || sub == 17)
		{
			String value = in.readUTF();
			if (myRank != 127)
				text(out, "Only the leader can do this.");
			else if (value.trim().isEmpty())
				text(out, "The text is empty.");
			else
			{
				if (sub == 2)
					clan.motto = value;
				else if (sub == 16)
					clan.description = value;
				else
					clan.notice = value;
				panel(out, 0, clan, me);
				text(out, "Saved.");
			}
		}
		else if (sub == 4 || sub == 10 || sub == 14 || sub == 18)
		{
			int rank = sub == 4 ? in.readByte() : 122;
			String name = in.readUTF();
			Integer theirs = clan.ranks.get(name);
			if (sub == 10)
			{
				if (myRank < 126)
					text(out, "Only the leader and the deputy can invite.");
				else if (hero(name) == null)
					text(out, "No player named " + name + ".");
				else if (clanOf(name) != null)
					text(out, name + " is in a clan already.");
				else
				{
					clan.ranks.put(name, 122);
					push(name, ownClanOf(name));
					text(out, name + " joined " + clan.name + ".");
				}
			}
			else if (name.equals(me))
			{
				// resigning the rank (18) or leaving the clan (14)
				if (myRank == 127)
					text(out, "The leader cannot do this.");
				else
				{
					if (sub == 14)
						clan.ranks.remove(me);
					else
						clan.ranks.put(me, 122);
					ownClan(out, me);
					if (sub == 14)
						panel(out, 0, null, me);
					text(out, sub == 14 ? "You left " + clan.name + "." : "You are a member now.");
				}
			}
			else if (theirs == null)
				text(out, name + " is not in your clan.");
			else if (myRank < (sub == 18 ? 126 : 125) || theirs >= myRank || rank >= myRank || rank < 122)
				text(out, "You cannot do this to " + name + ".");
			else
			{
				if (sub == 14)
					clan.ranks.remove(name);
				else
					clan.ranks.put(name, rank);
				push(name, ownClanOf(name));
				memberList(out, clan, 4);
				text(out, sub == 14 ? name + " was removed from the clan." : name + " is " + RANKS[127 - rank] + " now.");
			}
		}
		else
			return false;
		return true;
	}

	private static void text(Body out, String text) throws IOException
	{
		out.writeByte(0);
		out.writeUTF(text);
	}

	private void partyPart(Body out, java.util.List<String> party) throws IOException
	{
		out.writeByte(1);
		out.writeByte(party == null ? 0 : party.size());
		for (int i = 0; party != null && i < party.size(); i++)
		{
			Hero hero = hero(party.get(i));
			out.writeUTF(hero.name);
			out.writeShort(hero.level);
			out.writeByte(0);
			out.writeByte(0);
			memberState(out, hero.name);
		}
	}

	private Body partyPartOf(String name) throws IOException
	{
		Body part = new Body();
		partyPart(part, partyOf(name));
		return part;
	}

	/** Tells the party's other clients of a change. */
	private void tellParty(java.util.List<String> party, String me) throws IOException
	{
		for (String member : party)
			if (!member.equals(me))
				push(member, partyPartOf(member));
	}

	private void member(Body out, String name) throws IOException
	{
		out.writeByte(6);
		out.writeUTF(name);
		memberState(out, name);
	}

	private void memberState(Body out, String name) throws IOException
	{
		int[] h = this.health.getOrDefault(name, new int[] { 100, 100 });
		out.writeShort(MAP_WIDTH / 2 * TILE);
		out.writeShort(MAP_HEIGHT / 2 * TILE);
		out.writeInt(h[0]);
		out.writeInt(h[1]);
	}

	private void friendList(Body out, String me, int page) throws IOException
	{
		java.util.List<String> mine = friendsOf(me);
		int last = Math.max(0, (mine.size() - 1) / FRIENDS_PAGE);
		page = Math.max(0, Math.min(last, page));
		out.writeByte(2);
		out.writeByte(0);
		out.writeUTF("Friends");
		out.writeByte(last == 0 ? 99 : page == last ? -page : page);
		java.util.List<String> rows = mine.subList(page * FRIENDS_PAGE, Math.min(mine.size(), (page + 1) * FRIENDS_PAGE));
		out.writeShort(rows.size());
		for (String name : rows)
			playerRow(out, name);
	}

	private void memberList(Body out, Clan clan, int mode) throws IOException
	{
		out.writeByte(2);
		out.writeByte(mode);
		out.writeUTF(clan.name);
		out.writeByte(99);
		out.writeShort(clan.ranks.size());
		for (String name : clan.ranks.keySet())
			playerRow(out, name);
	}

	private void clanList(Body out, String me) throws IOException
	{
		out.writeByte(2);
		out.writeByte(3);
		out.writeUTF("Clans");
		out.writeByte(99);
		out.writeShort(this.clans.size());
		for (Clan clan : this.clans)
			clanRecord(out, clan, me);
	}

	private void playerRow(Body out, String name) throws IOException
	{
		hero(name).write(out);
		out.writeByte(isOnline(name) ? 1 : 0);
		out.writeUTF(isOnline(name) ? "Online - Green Village" : "Offline");
		Clan clan = clanOf(name);
		out.writeByte(clan == null ? 0 : 1);
		if (clan != null)
		{
			out.writeShort(clan.id);
			out.writeUTF(clan.tag);
			out.writeByte(clan.ranks.get(name));
		}
	}

	private void panel(Body out, int mode, Clan clan, String me) throws IOException
	{
		out.writeByte(3);
		out.writeByte(mode);
		out.writeByte(clan == null ? 0 : 1);
		if (clan != null)
			clanRecord(out, clan, me);
	}

	private void ownClan(Body out, String name) throws IOException
	{
		Clan clan = clanOf(name);
		out.writeByte(5);
		out.writeByte(clan == null ? 0 : 1);
		if (clan != null)
			clanRecord(out, clan, name);
	}

	private Body ownClanOf(String name) throws IOException
	{
		Body part = new Body();
		ownClan(part, name);
		return part;
	}

	private static void form(Body out, int action, String title, String[] labels) throws IOException
	{
		out.writeByte(4);
		out.writeShort(action);
		out.writeUTF(title);
		out.writeByte(labels.length);
		for (String label : labels)
			out.writeUTF(label);
	}

	private void clanRecord(Body out, Clan clan, String viewer) throws IOException
	{
		out.writeInt(clan.id);
		out.writeShort(clan.id);
		out.writeUTF(clan.name);
		out.writeUTF(clan.tag);
		out.writeUTF(clan.description);
		out.writeUTF(clan.notice);
		out.writeUTF(clan.leader());
		out.writeUTF(clan.motto);
		out.writeByte(clan.level - 1);
		out.writeInt(clan.ranks.size());
		out.writeInt(20);
		out.writeInt(clan.score * 100);
		out.writeLong(clan.funds);
		out.writeUTF("Attack");
		out.writeShort(clan.level * 25);
		out.writeByte(clan.ranks.getOrDefault(viewer, 0));
		out.writeByte(0);
		out.writeByte(2);
		out.writeShort(1);
		out.writeInt(clan.wins);
		out.writeUTF("Wins");
		out.writeShort(2);
		out.writeInt(clan.applicants.size());
		out.writeUTF("Applications");
	}

	private String info(String name)
	{
		Hero hero = hero(name);
		if (hero == null)
			return "No player named " + name + ".";
		Clan clan = clanOf(name);
		return hero.name + ", level " + hero.level + (clan == null ? "" : ", " + clan.name + " [" + clan.tag + "]") + (isOnline(name) ? ", online." : ", offline.");
	}

	private void push(String name, Body parts) throws IOException
	{
		Link link = this.online.get(name);
		if (link != null)
			link.write(SOCIAL, parts.toByteArray());
	}

	private java.util.List<String> friendsOf(String name)
	{
		return this.friends.computeIfAbsent(name, n -> new java.util.ArrayList<>());
	}

	private java.util.List<String> partyOf(String name)
	{
		for (java.util.List<String> party : this.parties)
			if (party.contains(name))
				return party;
		return null;
	}

	public Clan clanOf(String name)
	{
		for (Clan clan : this.clans)
			if (clan.ranks.containsKey(name))
				return clan;
		return null;
	}

	private Clan clan(int id)
	{
		for (Clan clan : this.clans)
			if (clan.id == id)
				return clan;
		return null;
	}

	private boolean isOnline(String name)
	{
		return this.awake.contains(name) || this.online.containsKey(name);
	}

	/** A character of any account, by name. */
	Hero hero(String name)
	{
		synchronized (this.characters)
		{
			for (java.util.List<Hero> list : this.characters.values())
				for (Hero hero : list)
					if (hero.name.equals(name))
						return hero;
			return null;
		}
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
		/** A monster: seconds it stays dead, the client it strikes back at, when it comes back and when it last struck. */
		public int respawnSeconds = 10;
		volatile Session foe;
		long deadUntil, lastStrike;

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
		this.templates.add(new Template(4, 7, "Bomb Imp", 30, 0));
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
		// a bomber in the far corner: it smokes while dead and bursts when it comes back
		Unit imp = monster(105, 4, 35 * TILE, 20 * TILE);
		imp.respawnSeconds = 5;
		this.units.add(imp);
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
		if (unit.kind == 1)
			broadcast(null, RESPAWN, respawnBody(unit));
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
				if (unit.kind == 1 && unit.hp > 0)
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

	/**
	 * A skill of the catalogue: its id, name, description, grade (1 a buff, cast on oneself), the
	 * level characters have (0 not learned), its reach (pixels), damage per level, energy cost
	 * (plus the level; 0 none) and the most units it hits.
	 */
	public static final class Skill
	{
		public final int id, grade;
		public final String name, description;
		public int level, reach, damage, cost, targets = 1;

		public Skill(int id, String name, String description, int grade, int level, int reach, int damage, int cost)
		{
			this.id = id;
			this.name = name;
			this.description = description;
			this.grade = grade;
			this.level = level;
			this.reach = reach;
			this.damage = damage;
			this.cost = cost;
		}
	}

	/** The skill catalogue every character gets. */
	public final java.util.List<Skill> skills = new java.util.ArrayList<>(java.util.Arrays.asList(
			new Skill(0, "Slash", "A quick blow at one foe.", 0, 1, 40, 10, 0), new Skill(1, "Fire Ball", "Hurls a ball of fire.", 0, 0, 120, 15, 5),
			new Skill(2, "Stone Skin", "Hardens the skin for a while.", 1, 1, 0, 0, 5)));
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
		writeSkills(skills, hero);
		link.write(102, skills.toByteArray());
		Body player = new Body();
		bag(hero).writePlayer(player);
		link.write(103, player.toByteArray());
		Body inventory = new Body();
		bag(hero).writeInventory(inventory);
		link.write(104, inventory.toByteArray());
	}

	/** Items picked up from the ground get these ids and up in the bag. */
	static final int GROUND_ITEM_IDS = 1000;

	/* slice 6: combat, effects and weather */

	/**
	 * Pushes: another unit's attack or skill seen by the others (120), a monster strikes (121), the
	 * player's health and energy (122), the weather (123), a monster's respawn time (124), a
	 * monster's stance (125), the action bar (126).
	 */
	static final int HITS = 120, MONSTER_STRIKE = 121, VITALS = 122, WEATHER = 123, RESPAWN = 124, STANCE = 125, ACTION_BAR = 126;

	/** The client's unit types of the skills by the character's class (GameTables.typeTable), and the skill effect of each unit type (GameTables.initIndexMap). */
	static final int[][] CLASS_TYPES = { { 15, 23, 41, 21, 5, 42, 43, 42, 5 }, { 15, 44, 36, 22, 37, 27, 34, 27, 14 }, { 31, 46, 20, 39, 51, 6, 48, 47, 48 },
			{ 31, 19, 18, 24, 40, 49, 50, 52, 53 } };
	static final int[] EFFECTS = new int[54];
	static
	{
		int[] pairs = { 5, 11, 6, 12, 14, 20, 15, 21, 18, 22, 19, 23, 20, 25, 21, 26, 22, 27, 23, 28, 24, 31, 27, 34, 31, 38, 34, 40, 35, 38, 36, 46, 37, 47, 39,
				49, 40, 51, 41, 52, 42, 53, 43, 54, 44, 55, 45, 57, 46, 59, 47, 60, 48, 61, 49, 62, 50, 82, 51, 64, 52, 65, 53, 66 };
		for (int i = 0; i < pairs.length; i += 2)
			EFFECTS[pairs[i]] = pairs[i + 1];
	}

	/** The unit type of a skill for a character (0 when the class has none for it). */
	static int unitType(Hero hero, int skill)
	{
		int[] row = CLASS_TYPES[Math.max(0, Math.min(3, hero.parts[0]))];
		return skill >= 0 && skill < row.length ? row[skill] : 0;
	}

	public Skill skill(int id)
	{
		synchronized (this.skills)
		{
			for (Skill skill : this.skills)
				if (skill.id == id)
					return skill;
			return null;
		}
	}

	/**
	 * The catalogue as the client reads it (type 102): reach, ten levels whose attack and cost grow
	 * with the level, a cooldown of 1000 ms, and the unit type of the skill for the character's class.
	 */
	private void writeSkills(Body out, Hero hero) throws IOException
	{
		synchronized (this.skills)
		{
			out.writeByte(this.skills.size());
			for (Skill skill : this.skills)
			{
				out.writeByte(skill.id);
				out.writeUTF(skill.name);
				out.writeUTF(skill.description);
				out.writeByte(skill.grade);
				out.writeByte(skill.id);
				out.writeByte(skill.grade);
				out.writeShort(skill.reach);
				out.writeShort(1);
				out.writeByte(skill.level);
				out.writeByte(0);
				out.writeByte(unitType(hero, skill.id));
				out.writeByte(10);
				for (int level = 1; level <= 10; level++)
				{
					for (int value : new int[] { skill.damage * level, 2000, 0, 0, 100 * level, 0 })
						out.writeShort(value);
					out.writeInt(1000);
					out.writeInt(skill.grade == 1 ? 30000 : 0);
					out.writeByte(60);
					out.writeByte(0);
					out.writeInt(skill.cost == 0 ? 0 : skill.cost + level);
					out.writeByte(skill.targets);
					out.writeByte(0);
					out.writeByte(0);
				}
			}
		}
	}

	/** Sends the skill catalogue again to the character's client (after the test changed a skill). */
	public void sendSkills(Hero hero) throws IOException
	{
		Body skills = new Body();
		writeSkills(skills, hero);
		Link link = linkOf(hero);
		if (link != null)
			link.write(102, skills.toByteArray());
	}

	/** A character in the world, by id, or null. */
	Hero heroById(int id)
	{
		synchronized (this.inWorld)
		{
			for (Session session : this.inWorld)
				if (session.hero.id == id)
					return session.hero;
			return null;
		}
	}

	/** The link of a character in the world, or null. */
	Link linkOf(Hero hero)
	{
		synchronized (this.inWorld)
		{
			for (Session session : this.inWorld)
				if (session.hero == hero)
					return session.link;
			return null;
		}
	}

	/** The percent of hits that are critical (double damage). */
	public volatile int critPercent = 15;
	/** Milliseconds between a monster's strikes at the character who hit it; 0: monsters never strike back. */
	public volatile int strikeMillis = 2000;
	/** How far (pixels) a monster reaches its foe. */
	public static final int STRIKE_RANGE = 160;
	/** The command codes of special mode (the client sends one per key), and what each takes from the monster. */
	public static final byte[] COMMAND_CODES = { 11, 12, 13, 14, 15, 16 };
	public static final int COMMAND_DAMAGE = 20;
	/** The monster in special mode, or null. */
	public Unit special;
	/** The weather sent on entering: type (0 rain, 1 leaves, 2 snow, 3 flowers, 4 storm), scattered (1), count (-1..-4: by the view), seconds; null: clear. */
	public int[] weather;
	/** Each character's action bar: 2 banks x 5 slots x (state (0 skill, 1 item, -1 empty), id, variant (potion kind)). */
	public final Map<Integer, int[][][]> bars = new HashMap<>();
	private int nextLoot = 300;

	/** A character's action bar; a new one has Stone Skin on 1, Slash on the fire key (5) and the potions on 7 and 9. */
	public int[][][] bar(Hero hero)
	{
		synchronized (this.bars)
		{
			return this.bars.computeIfAbsent(hero.id, id -> new int[][][] { { { 0, 2, 0 }, { -1, 0, 0 }, { 0, 0, 0 }, { 1, 6, 1 }, { 1, 5, 0 } },
					{ { -1, 0, 0 }, { -1, 0, 0 }, { -1, 0, 0 }, { -1, 0, 0 }, { -1, 0, 0 } } });
		}
	}

	/** On entering: the monsters' respawn times, the action bar, the stance of a monster in special mode and the weather. */
	private void enterCombat(Link link, Hero hero) throws IOException
	{
		java.util.List<Unit> units;
		synchronized (this.units)
		{
			units = new java.util.ArrayList<>(this.units);
		}
		for (Unit unit : units)
			if (unit.kind == 1)
				link.write(RESPAWN, respawnBody(unit));
		link.write(ACTION_BAR, barBody(hero));
		Unit special = this.special;
		if (special != null)
			link.write(STANCE, stanceBody(special, 2));
		int[] weather = this.weather;
		if (weather != null)
			link.write(WEATHER, weatherBody(weather));
	}

	/** The action bar: byte active bank (0), then each slot's byte state, short id, byte variant. */
	private byte[] barBody(Hero hero) throws IOException
	{
		Body bar = new Body();
		bar.writeByte(0);
		for (int[][] bank : bar(hero))
			for (int[] slot : bank)
			{
				bar.writeByte(slot[0]);
				bar.writeShort(slot[1]);
				bar.writeByte(slot[2]);
			}
		return bar.toByteArray();
	}

	/** Sends the character's action bar again (after the test changed it). */
	public void sendBar(Hero hero) throws IOException
	{
		Link link = linkOf(hero);
		if (link != null)
			link.write(ACTION_BAR, barBody(hero));
	}

	static byte[] respawnBody(Unit monster) throws IOException
	{
		Body out = new Body();
		out.writeShort(monster.id);
		out.writeShort(monster.respawnSeconds);
		return out.toByteArray();
	}

	static byte[] stanceBody(Unit monster, int stance) throws IOException
	{
		Body out = new Body();
		out.writeShort(monster.id);
		out.writeByte(stance);
		out.write(COMMAND_CODES);
		return out.toByteArray();
	}

	static byte[] weatherBody(int[] weather) throws IOException
	{
		Body out = new Body();
		out.writeByte(weather[0]);
		out.writeByte(weather[1]);
		out.writeShort(weather[2]);
		out.writeShort(weather[3]);
		return out.toByteArray();
	}

	/** Sets the weather and sends it to everyone in the world; null clears it for those who enter later. */
	public void setWeather(int[] weather)
	{
		this.weather = weather;
		if (weather != null)
			toWorld(link -> link.write(WEATHER, weatherBody(weather)));
	}

	/** Puts a monster into special mode (stance 2: it is fought with command codes) or out of it, and tells everyone in the world. */
	public void specialMode(Unit monster, boolean on)
	{
		this.special = on ? monster : null;
		toWorld(link -> link.write(STANCE, stanceBody(monster, on ? 2 : 0)));
	}

	/** A hit: short id, byte kind, int amount, int remaining, byte n, n x (byte extra effect, int value); a critical hit has effect 1. */
	static void writeHit(DataOutputStream out, int id, int kind, int amount, int remaining, boolean critical) throws IOException
	{
		out.writeShort(id);
		out.writeByte(kind);
		out.writeInt(amount);
		out.writeInt(remaining);
		out.writeByte(critical ? 1 : 0);
		if (critical)
		{
			out.writeByte(1);
			out.writeInt(0);
		}
	}

	/**
	 * A character's attack or skill (requests 9, 6, 40) lands on the units named: a monster loses
	 * hit points (at 0 it dies, drops gold and comes back after its respawn time) and strikes back;
	 * another player loses health; a buff on oneself hits nothing. The answer lists the hits; the
	 * others in the world see the attack (120). The skill costs its energy.
	 */
	private void attack(Session session, int skillId, int kind, int[] ids, Body out) throws IOException
	{
		Hero hero = session.hero;
		Bag bag = bag(hero);
		Skill skill = skill(skillId);
		java.util.List<byte[]> hits = new java.util.ArrayList<>();
		if (skill != null && skill.level > 0)
		{
			int damage = skill.damage * skill.level + bag.stats(-1, null)[ATTACK] / 2;
			synchronized (bag)
			{
				if (skill.cost > 0)
					bag.energy = Math.max(0, bag.energy - skill.cost - skill.level);
			}
			for (int id : ids)
			{
				boolean critical = this.random.nextInt(100) < this.critPercent;
				int amount = critical ? 2 * damage : damage;
				Body hit = new Body();
				if (kind == 1)
				{
					Unit monster = unit(1, id);
					if (monster == null || monster.hp <= 0)
						continue;
					writeHit(hit, id, 1, amount, wound(monster, amount, session), critical);
				}
				else if (kind == 0 && id != hero.id)
				{
					Hero other = heroById(id);
					if (other == null)
						continue;
					writeHit(hit, id, 0, amount, hurt(other, amount), critical);
				}
				else
					continue;
				hits.add(hit.toByteArray());
			}
		}
		out.writeByte(hits.size());
		for (byte[] hit : hits)
			out.write(hit);
		if (hits.isEmpty())
			return;
		Body seen = new Body();
		seen.writeByte(0);
		seen.writeInt(hero.id);
		seen.writeByte(EFFECTS[unitType(hero, skillId)]);
		seen.writeByte(0);
		seen.writeInt(0);
		seen.writeByte(hits.size());
		for (byte[] hit : hits)
			seen.write(hit);
		broadcast(session, HITS, seen.toByteArray());
	}

	/** Takes hit points from a monster; it strikes back at its foe, and at 0 it dies and drops gold. The hit points left. */
	int wound(Unit monster, int amount, Session foe) throws IOException
	{
		synchronized (monster)
		{
			monster.hp = Math.max(0, monster.hp - amount);
			monster.foe = foe;
			if (monster.hp > 0)
				return monster.hp;
			monster.foe = null;
			monster.deadUntil = System.currentTimeMillis() + monster.respawnSeconds * 1000L;
		}
		if (monster == this.special)
			specialMode(monster, false);
		Unit gold = new Unit(5, this.nextLoot++, "Gold Coins", 2, monster.x, monster.y);
		gold.grade = 1;
		spawn(gold);
		return 0;
	}

	/** Takes health from a character and tells its client (122). The health left. */
	public int hurt(Hero hero, int amount) throws IOException
	{
		Bag bag = bag(hero);
		synchronized (bag)
		{
			bag.health = Math.max(0, bag.health - amount);
		}
		sendVitals(hero);
		return bag.health;
	}

	/** The character's health and energy (122): int health, max health, energy, max energy. */
	public void sendVitals(Hero hero) throws IOException
	{
		Bag bag = bag(hero);
		Body out = new Body();
		synchronized (bag)
		{
			int[] stats = bag.stats(-1, null);
			out.writeInt(bag.health);
			out.writeInt(stats[HEALTH]);
			out.writeInt(bag.energy);
			out.writeInt(stats[ENERGY]);
		}
		Link link = linkOf(hero);
		if (link != null)
			link.write(VITALS, out.toByteArray());
	}

	/** What a monster's strike takes: a sixth of its template's hit points. */
	int strength(Unit monster)
	{
		Template template = template(monster.image);
		return template == null ? 5 : Math.max(1, template.hp / 6);
	}

	/**
	 * A few times a second: each monster whose foe is alive and near strikes at it every
	 * strikeMillis (121, to everyone in the world), and dead monsters come back after their
	 * respawn time with full hit points (the clients bring them back by themselves).
	 */
	private void fight()
	{
		java.util.List<Unit> monsters = new java.util.ArrayList<>();
		synchronized (this.units)
		{
			for (Unit unit : this.units)
				if (unit.kind == 1)
					monsters.add(unit);
		}
		long now = System.currentTimeMillis();
		for (Unit monster : monsters)
		{
			try
			{
				if (monster.hp <= 0)
				{
					if (now >= monster.deadUntil)
						monster.hp = template(monster.image).hp;
					continue;
				}
				Session foe = monster.foe;
				// a bomber does not strike
				if (foe == null || this.strikeMillis <= 0 || now - monster.lastStrike < this.strikeMillis || template(monster.image).category == 7)
					continue;
				Hero hero = foe.hero;
				boolean inWorld;
				synchronized (this.inWorld)
				{
					inWorld = this.inWorld.contains(foe);
				}
				if (!inWorld || bag(hero).health <= 0 || Math.hypot(monster.x - hero.x, monster.y - hero.y) > STRIKE_RANGE)
				{
					monster.foe = null;
					continue;
				}
				monster.lastStrike = now;
				int amount = strength(monster);
				Body strike = new Body();
				strike.writeShort(monster.id);
				strike.writeByte(28);
				strike.writeByte(0);
				strike.writeShort(600);
				strike.writeByte(1);
				writeHit(strike, hero.id, 0, amount, hurt(hero, amount), false);
				broadcast(null, MONSTER_STRIKE, strike.toByteArray());
			}
			catch (IOException e)
			{
				// a client left
			}
		}
	}

	/** Death choices (request 31): 1 revive here with half health and energy; 0 back to town with all of it, entering the world again there. */
	private void revive(Session session, Link link, int choice, Body out) throws IOException
	{
		Hero hero = session.hero;
		Bag bag = bag(hero);
		int[] stats = bag.stats(-1, null);
		synchronized (bag)
		{
			bag.health = choice == 1 ? Math.max(bag.health, stats[HEALTH] / 2) : stats[HEALTH];
			bag.energy = choice == 1 ? Math.max(bag.energy, stats[ENERGY] / 2) : stats[ENERGY];
			out.writeByte(choice == 1 ? 1 : 0);
			out.writeInt(bag.health);
			out.writeInt(bag.energy);
		}
		link.write(31, out.toByteArray());
		if (choice == 1)
			return;
		hero.x = MAP_WIDTH / 2 * TILE;
		hero.y = MAP_HEIGHT / 2 * TILE;
		broadcast(session, 85, moveBody(0, hero.id, hero.x, hero.y));
		enterWorld(link, hero);
	}

	/* world state of later slices goes above this line */

	static final int PART_WIDTH = 16, PART_HEIGHT = 24;

	/** The world's one map, in tiles: a meadow walled round, with a pond, a fence and a closed pen; larger than the minimap's 25 x 20 window. */
	public static final int MAP_ID = 1, TILE = 16;
	public static int MAP_WIDTH = 40, MAP_HEIGHT = 24;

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
		Bag bag = bag(hero);
		player.writeInt(bag.health);
		player.writeInt(bag.stats(-1, null)[HEALTH]);
		player.writeInt(bag.energy);
		player.writeInt(bag.stats(-1, null)[ENERGY]);
		player.writeLong(1000);
		player.writeLong(10);
		player.writeByte(-1);
		link.write(2, player.toByteArray());
		writeMap(link);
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
		sendMarks(link);
		enterSocial(link, hero);
		sendMenuData(link, hero);
		enterCombat(link, hero);
		/* what later slices send on entering goes above this line */
		link.write(8, new byte[0]);
	}

	/** The map: its id, size, per cell the collision code and the tile image (code + 1), its decorations, and mode 2 (monsters show on the minimaps). */
	private static void writeMap(Link link) throws IOException
	{
		Body map = new Body();
		map.writeShort(MAP_ID);
		map.writeByte(MAP_WIDTH);
		map.writeByte(MAP_HEIGHT);
		for (int y = 0; y < MAP_HEIGHT; y++)
			for (int x = 0; x < MAP_WIDTH; x++)
			{
				map.writeByte(cell(x, y));
				map.writeByte(cell(x, y) + 1);
			}
		// two decorations (effect 1, bundled with the client) by the pond: looping and every 2 s
		map.writeByte(2);
		map.writeUTF("0;1;14;3;0;0;1;0");
		map.writeUTF("0;1;19;7;0;0;2;2");
		map.writeByte(2);
		link.write(3, map.toByteArray());
	}

	private interface Send
	{
		void to(Link link) throws IOException;
	}

	/** Sends to each client in the world; a client that left is dropped. */
	private void toWorld(Send send)
	{
		synchronized (this.inWorld)
		{
			for (java.util.Iterator<Session> i = this.inWorld.iterator(); i.hasNext();)
			{
				try
				{
					send.to(i.next().link);
				}
				catch (IOException e)
				{
					i.remove();
				}
			}
		}
	}

	/** The map's size changes; the clients in the world get the new map. */
	public void changeMap(int width, int height)
	{
		MAP_WIDTH = width;
		MAP_HEIGHT = height;
		toWorld(StandInServer::writeMap);
	}

	/** The marks change; the clients in the world get them again. */
	public void sendMarks()
	{
		toWorld(this::sendMarks);
	}

	/** The minimaps' marks (type 74): the quest NPCs, the followed monsters and the quest's goal. */
	private void sendMarks(Link link) throws IOException
	{
		for (Map.Entry<Integer, int[]> npc : this.questNpcs.entrySet())
		{
			Body mark = new Body();
			mark.writeByte(0);
			mark.writeInt(npc.getKey());
			mark.writeShort(npc.getValue()[0]);
			mark.writeShort(npc.getValue()[1]);
			link.write(74, mark.toByteArray());
		}
		for (int id : this.trackedMonsters)
		{
			Body mark = new Body();
			mark.writeByte(1);
			mark.writeInt(id);
			link.write(74, mark.toByteArray());
		}
		if (this.questGoal != null)
		{
			Body mark = new Body();
			mark.writeByte(2);
			for (int value : this.questGoal)
				mark.writeShort(value);
			link.write(74, mark.toByteArray());
		}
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
