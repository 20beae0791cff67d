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

	/** Whether a character made on the creation screen starts with the intro and the tutorial (on when run from the command line). */
	public boolean introForNewCharacters;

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
		/** The tutorial's state: mode (-1 none) and step; a new character starts with the intro (0, -5) where the world gives it one. */
		public byte tutorialMode = -1, tutorialStep;
		/** Where the character stands (pixels), kept from the client's moves (type 4). */
		public int x = MAP_WIDTH / 2 * TILE, y = MAP_HEIGHT / 2 * TILE;
		/** The player's mode: -1 none (on entering the world), 0 guild mode, 1-3 the event chosen (type 42). */
		public byte mode = -1;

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
				regenerate();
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
						out.writeUTF(user);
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
				writeNames(out, TASK_ITEMS);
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
			case 49: // a trade: UTF name, byte 0 (invite the player) or 1 (accept the player's invitation)
			{
				String name = in.readUTF();
				int accept = in.readByte();
				if (session.hero == null)
					return;
				String me = session.hero.name;
				synchronized (this.clans)
				{
					if (accept == 1)
					{
						if (this.tradeInvitations.remove(name + ">" + me) && isOnline(name))
						{
							text(out, "You trade with " + name + ".");
							openTrade(me, name);
						}
						else
							text(out, name + " is not inviting you to trade.");
					}
					else if (!isOnline(name) || name.equals(me))
						text(out, name + " is not online.");
					else if (this.online.containsKey(name))
					{
						this.tradeInvitations.add(me + ">" + name);
						Body invitation = new Body();
						invitation.writeUTF(me);
						this.online.get(name).write(TRADE_INVITATION, invitation.toByteArray());
						text(out, name + " got your trade invitation.");
					}
					else
					{
						// the stand-in's own characters agree at once
						text(out, name + " agrees to trade.");
						openTrade(me, name);
					}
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
					// 8: the trade partner inspected
					String partner = this.trades.get(session.hero.name);
					if (sub == 8)
						text(out, partner == null ? "You are not trading." : info(partner));
					else if (!clan(out, session.hero.name, sub, in))
						return;
				}
				break;
			}
			case 73: // byte sub: a row of the clan list (13 apply to join, 15 the panel), short clan id; the
				// fuse pair (0 a card put in or taken out, 1 fuse), short card id (0 for 1)
			{
				int sub = in.readByte();
				if ((sub == 0 || sub == 1) && session.hero != null)
				{
					fuse(out, session.hero, sub == 1, in.readShort());
					break;
				}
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
						// category 7: a material, whose icon the bag draws (it has none for category 0)
						Item taken = new Item(GROUND_ITEM_IDS + item.id, 7, item.name, item.image, 0, 4, "", new int[0][]);
						taken.grade = item.grade;
						bag.items.add(taken);
					}
					questGather(hero, item.name);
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
			case -49: // the player's stats (the menu opens): short, the player's mode (as of type 42)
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
					if (item != null && item.locked == 0 && (sell == 0 || item.sellable == 1))
					{
						bag.items.remove(item);
						if (sell == 1)
							bag.gold += sellPrice(item);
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
			case 27: // say: UTF text; the other players in the world get it as said near the speaker (112)
			{
				String text = in.readUTF();
				if (session.hero == null)
					return;
				Body said = new Body();
				said.writeInt(session.hero.id);
				said.writeUTF(session.hero.name);
				said.writeUTF(text);
				relay(link, 112, said.toByteArray());
				return;
			}
			case 34: // a line in a chat tab: UTF channel or person, UTF text
			{
				String tab = in.readUTF();
				String text = in.readUTF();
				if (session.hero == null)
					return;
				if (CHANNELS.contains(tab))
				{
					// the other players in the world get it in the channel (111)
					relay(link, 111, line(tab, session.hero.name, text));
					return;
				}
				Link to = linkOf(tab);
				if (to == null)
				{
					// answered in the private tab
					out.write(line(tab, "", tab + " is not online."));
					break;
				}
				// a private message, in the tab named after the sender (111)
				to.write(111, line(session.hero.name, session.hero.name, text));
				return;
			}
			case 54: // leave: the player is put back at the map's start point
				if (session.hero == null)
					return;
				out.writeShort(START_X);
				out.writeShort(START_Y);
				break;
			case 23: // talking to an NPC: byte id; the Smith opens his shop (150), the Keeper the storage (151), the Forge the card tabs (140);
				// the others answer with a choice list (part 2) of their wares, or their words (part 1) and the quest lists (part 4), then the quest marks (74)
			{
				int id = in.readByte();
				Hero hero = session.hero;
				if (hero == null)
					return;
				Body opened = new Body();
				if (id == SMITH)
				{
					opened.writeByte(2);
					for (int tab = 1; tab <= 2; tab++)
					{
						opened.writeUTF(tab == 1 ? "Goods" : "Looks");
						opened.writeByte(tab);
						opened.writeByte(tab == 2 ? 1 : 0);
						writeStock(opened, stock(tab), bag(session.hero));
					}
					link.write(SHOP, opened.toByteArray());
				}
				else if (id == KEEPER)
				{
					Bag bag = bag(session.hero);
					opened.writeUTF("Storage");
					synchronized (bag)
					{
						writeItems(opened, bag.stored);
					}
					link.write(STORAGE, opened.toByteArray());
				}
				else if (id == FORGE)
				{
					link.write(CARD_TABS, cardTabs(session.hero));
				}
				else
				{
					Unit npc = unit(2, id);
					if (npc == null)
						text(out, "No one is there.");
					else if (npc.wares != null)
					{
						out.writeByte(2);
						out.writeShort(npc.id);
						out.writeByte(0);
						out.writeUTF(npc.name + ": " + WARES_PRICE + " gold each.");
						out.writeByte(npc.wares.length);
						for (int ware : npc.wares)
							out.writeUTF(ware(ware).name);
					}
					else
					{
						// the character has met the NPC: from now on its quests are marked
						synchronized (bag(hero))
						{
							questLog(hero).met.add(npc.id);
						}
						speak(out, npc.id, talk(hero, npc));
						writeQuests(out, hero);
						link.write(23, out.toByteArray());
						sendQuestMarks(link, hero);
						return;
					}
					break;
				}
				return;
			}
			case 24: // buy: byte tab type (a shop's tab, or TRADE_TAB: the trade partner's goods), short item id, short amount
			{
				int tab = in.readByte();
				int id = in.readShort();
				int amount = in.readShort();
				Hero hero = session.hero;
				if (hero == null || tab != TRADE_TAB && stock(tab) == null)
					return;
				Bag bag = bag(hero);
				if (tab == TRADE_TAB)
				{
					synchronized (this.clans)
					{
						out.writeUTF(buyTraded(hero, id, amount));
						writeAnswer(out, bag);
						out.writeByte(tab);
						String partner = this.trades.get(hero.name);
						writeStock(out, partner == null ? new java.util.ArrayList<>() : goods(hero(partner)), null);
					}
				}
				else
				{
					out.writeUTF(buy(hero, stock(tab), id, amount));
					writeAnswer(out, bag);
					out.writeByte(tab);
					writeStock(out, stock(tab), bag);
				}
				break;
			}
			case 65: // the storage: byte mode (0 take out, 1 deposit), short item id, byte category, short amount
			{
				int mode = in.readByte();
				int id = in.readShort();
				in.readByte();
				int amount = in.readShort();
				if (session.hero == null)
					return;
				Bag bag = bag(session.hero);
				synchronized (bag)
				{
					out.writeUTF(mode == 1 ? bag.move(bag.items, bag.stored, id, amount) : bag.move(bag.stored, bag.items, id, amount));
					writeItems(out, bag.stored);
					bag.writeInventory(out);
				}
				break;
			}
			case 67: // the enhance screen: byte sub (0 put in, 1 take out), short item id, byte category (3 a
				// card, 7 the stone); or sub 2 (enhance), short 0, byte how to pay (0 gold, 1 gems)
			{
				int sub = in.readByte();
				int id = in.readShort();
				int option = in.readByte();
				if (session.hero == null)
					return;
				Bag bag = bag(session.hero);
				Cards cards = cards(session.hero);
				synchronized (bag)
				{
					if (sub == 2)
						enhance(out, bag, cards, option);
					else
					{
						String refusal = putIn(bag, cards, sub == 0, id, option);
						out.writeByte(refusal == null ? 0 : 1);
						if (refusal != null)
							out.writeUTF(refusal);
					}
					writeCards(out, bag, cards);
				}
				break;
			}
			case -30: // a row of a choice list: kind (the NPC), group (0 its wares), row; the ware is bought
			{
				int npcId = in.readShort();
				int group = in.readByte();
				int row = in.readByte();
				Hero hero = session.hero;
				if (hero == null)
					return;
				Unit npc = unit(2, npcId);
				if (npc == null || npc.wares == null || group != 0 || row < 0 || row >= npc.wares.length)
				{
					out.writeByte(0);
					out.writeUTF("That is not on offer.");
					break;
				}
				Bag bag = bag(hero);
				synchronized (bag)
				{
					Item ware = ware(npc.wares[row]);
					if (bag.gold < WARES_PRICE)
						speak(out, npc.id, "You need " + WARES_PRICE + " gold for a " + ware.name + ".");
					else
					{
						bag.gold -= WARES_PRICE;
						Item held = bag.find(ware.id);
						if (held == null)
							bag.items.add(held = ware);
						else
							held.amount++;
						speak(out, npc.id, "Here is your " + ware.name + ". You have " + bag.gold + " gold left.");
					}
					link.write(-30, out.toByteArray());
					sendBag(link, bag);
				}
				return;
			}
			case 52: // a quest answered: number, action (0 take it, 1 hand it in, 2 the quest log's take or drop), take (for 2: 1 take, 0 drop)
			{
				// answer: the quest lists (part 4) and, unless a drop or an unknown quest's log action, a
				// text (part 0: taken, complete with the reward, or why not); then the quest marks (74),
				// the player's stats (103) and the inventory (104)
				int number = in.readShort();
				int action = in.readByte();
				int take = in.readByte();
				Hero hero = session.hero;
				if (hero == null)
					return;
				QuestDef quest = quest(number);
				// a quest the stand-in does not give (one of the client's own) is not its to answer
				if (quest == null)
					return;
				QuestLog log = questLog(hero);
				Bag bag = bag(hero);
				String said = null;
				synchronized (bag)
				{
					log.met.add(quest.npc);
					if (action == 0 || action == 2 && take == 1)
					{
						if (log.done.contains(number))
							said = quest.name + " is done already.";
						else if (log.taken.containsKey(number))
							said = quest.name + " is under way.";
						else
						{
							log.taken.put(number, new int[quest.ids.length]);
							said = "Quest taken: " + quest.name + ". " + quest.description;
						}
					}
					else if (action == 1)
					{
						if (!log.taken.containsKey(number) && (quest.type != 3 || log.done.contains(number)))
							said = quest.name + " is not under way.";
						else if (!quest.full(log.taken.get(number)))
							said = quest.name + " is not finished yet.";
						else
						{
							log.taken.remove(number);
							log.done.add(number);
							bag.gold += quest.reward;
							// the items gathered go to the quest giver
							for (int i = 0; i < quest.ids.length && quest.type == 0; i++)
							{
								int left = quest.needed[i];
								for (java.util.Iterator<Item> items = bag.items.iterator(); left > 0 && items.hasNext();)
									if (items.next().name.equals(TASK_ITEMS[quest.ids[i]]))
									{
										items.remove();
										left--;
									}
							}
							said = quest.name + " is complete. You get " + quest.reward + " gold.";
						}
					}
					else if (action == 2)
						// dropped from the quest log, which closes its box itself
						log.taken.remove(number);
					else
						said = "That cannot be done.";
				}
				writeQuests(out, hero);
				if (said != null)
					text(out, said);
				link.write(52, out.toByteArray());
				sendQuestMarks(link, hero);
				sendBag(link, bag);
				return;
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
			case 42: // the player's mode: byte -1 none (leave the event, guild mode off), 0 guild mode, 1-3 an event; answered with the new mode
				if (session.hero == null)
					return;
				session.hero.mode = in.readByte();
				out.writeByte(session.hero.mode);
				break;
			case 31: // death choices: 1 revive, 0 back to town (only the dead choose)
			{
				int choice = in.readByte();
				if (session.hero == null || bag(session.hero).health > 0)
					return;
				revive(session, link, choice, out);
				return;
			}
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
	/* friends, party, clan */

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
			int[] health = this.health.get(name);
			health[0] = value;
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
			int[] health = this.health.getOrDefault(name, new int[] { 100, 100 });
			body.writeInt(health[0]);
			body.writeInt(health[1]);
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
			{
				this.online.remove(session.hero.name);
				this.trades.remove(this.trades.remove(session.hero.name));
			}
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
			// the gift comes out of the giver's purse, and the giver's client gets its new gold (103)
			int amount = in.readInt();
			Bag bag = bag(hero(me));
			synchronized (bag)
			{
				if (amount > (sub == 6 ? bag.gold : bag.gems))
				{
					text(out, sub == 6 ? "Not enough gold." : "Not enough gems.");
					return true;
				}
				if (sub == 6)
					bag.gold -= amount;
				else
					bag.gems -= amount;
			}
			if (sub == 6)
				clan.funds += amount;
			else
				clan.score += amount;
			panel(out, 0, clan, me);
			text(out, "You gave " + amount + (sub == 6 ? " coins" : " gems") + " to " + clan.name + ".");
			sendBag(this.online.get(me), bag);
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
		int[] health = this.health.getOrDefault(name, new int[] { 100, 100 });
		out.writeShort(MAP_WIDTH / 2 * TILE);
		out.writeShort(MAP_HEIGHT / 2 * TILE);
		out.writeInt(health[0]);
		out.writeInt(health[1]);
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
	public Hero hero(String name)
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
		/** An NPC: the words over its menu, and the wares it sells (bag item ids), or null. */
		public String greeting = "";
		public int[] wares;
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
				out.writeUTF(this.greeting);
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
		elder.greeting = "Good day, traveller.";
		this.units.add(elder);
		Unit smith = new Unit(2, SMITH, "Smith", 2, 20 * TILE, 15 * TILE + 24);
		smith.label = "Trade";
		smith.frames = 3;
		this.units.add(smith);
		// talking to the Peddler only sends its id: it answers with its wares
		Unit peddler = new Unit(2, 5, "Peddler", 2, 8 * TILE, 4 * TILE + 24);
		peddler.menu = 0;
		peddler.wares = new int[] { 5, 6 };
		this.units.add(peddler);
		Unit keeper = new Unit(2, KEEPER, "Keeper", 3, 26 * TILE, 15 * TILE + 24);
		keeper.label = "Storage";
		this.units.add(keeper);
		this.units.add(monster(101, 1, 3 * TILE, 3 * TILE));
		this.units.add(monster(102, 1, 4 * TILE, 8 * TILE));
		this.units.add(monster(103, 2, 17 * TILE, 17 * TILE));
		this.units.add(monster(104, 3, 2 * TILE, 12 * TILE));
		// a bomber in the far corner: it smokes while dead and bursts when it comes back
		Unit imp = monster(105, 4, 35 * TILE, 20 * TILE);
		imp.respawnSeconds = 5;
		this.units.add(imp);
		this.units.add(new Unit(3, 201, "Herb", 1, 14 * TILE, 8 * TILE));
		this.units.add(new Unit(3, 203, "Herb", 1, 24 * TILE, 18 * TILE));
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
			link.write(PLAYER_APPEARS, player(other.hero));
		broadcast(session, PLAYER_APPEARS, player(session.hero));
		relay(null, 111, line("System", "", session.hero.name + " has entered the world."));
	}

	private void leaveWorld(Session session)
	{
		boolean wasInWorld;
		synchronized (this.inWorld)
		{
			wasInWorld = this.inWorld.remove(session);
		}
		if (wasInWorld)
		{
			try
			{
				broadcast(session, 86, leaveBody(0, session.hero.id));
				relay(session.link, 111, line("System", "", session.hero.name + " has left the world."));
			}
			catch (IOException e)
			{
				// cannot happen: the body is built in memory
			}
		}
	}

	/** An item in a bag or worn: its wire fields (see write) and its stat amounts (stat id, amount). */
	public static final class Item
	{
		public final int id, category, image, kind, heroClass;
		public final String name, description;
		public int grade, enchant, level, amount, potionKind, sellable = 1, locked;
		public final int[][] stats;
		/** On sale (a shop's stock, a trade's goods): the price of one, and its currency (0 gold, 1 gems). */
		public int price, currency;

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

		/** The same item under another id, n of it. */
		public Item copy(int id, int n)
		{
			Item copy = new Item(id, this.category, this.name, this.image, this.kind, this.heroClass, this.description, this.stats);
			copy.grade = this.grade;
			copy.enchant = this.enchant;
			copy.level = this.level;
			copy.amount = n;
			copy.potionKind = this.potionKind;
			copy.sellable = this.sellable;
			copy.locked = this.locked;
			copy.price = this.price;
			copy.currency = this.currency;
			return copy;
		}

		/** Potions (4) and map items (7) come in counts. */
		public boolean stacks()
		{
			return this.category == 4 || this.category == 7;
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
	public static final int SELL_MULTIPLIER = 10, PRICE_BASE = 100, LEVEL_DIVISOR = 10, BONUS_PERCENT = 10, PRICE_CAP = 5000, BROADCAST_COST = 50;

	/** What the shop pays for an item: equipment by its level and grade, the rest by its number (as the client shows it). */
	public static long sellPrice(Item item)
	{
		if (item.category == 3)
			return Math.min(PRICE_CAP, (item.level / LEVEL_DIVISOR + 1) * PRICE_BASE * (100 + item.grade * BONUS_PERCENT) / 100);
		return (long) Math.max(1, item.amount) * SELL_MULTIPLIER;
	}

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
		/** The storage's items, and the looks (weapon parts) the character owns. */
		public final java.util.List<Item> stored = new java.util.ArrayList<>();
		public final java.util.Set<Integer> looks = new java.util.HashSet<>();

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
			this.stored.add(new Item(7, 3, "Wooden Shield", 7, 1, 4, "", new int[][] { { DEFENSE, 5 } }));
			this.stored.add(red.copy(5, 10));
		}

		/** An id no item of the bag, the storage or the worn ones has (below the picked-up items' ids). */
		public int nextId()
		{
			int id = 1;
			java.util.List<Item> all = new java.util.ArrayList<>(this.items);
			all.addAll(this.stored);
			all.addAll(this.worn.values());
			for (Item item : all)
				if (item.id < GROUND_ITEM_IDS)
					id = Math.max(id, item.id + 1);
			return id;
		}

		/** Adds n of the item: a count joins the stack of its id, anything else comes in under an id of its own. */
		public void give(Item item, int n)
		{
			Item stack = item.stacks() ? findIn(this.items, item.id) : null;
			if (stack != null)
				stack.amount += n;
			else
				this.items.add(item.copy(item.stacks() || findIn(this.items, item.id) == null && findIn(this.stored, item.id) == null ? item.id : nextId(), item.stacks() ? n : item.amount));
		}

		/** Moves n of an item (all of it when it does not come in counts) between the bag and the storage; "" when done, else why not. */
		public String move(java.util.List<Item> from, java.util.List<Item> to, int id, int n)
		{
			Item item = findIn(from, id);
			if (item == null)
				return "There is no such item.";
			if (!item.stacks())
				n = item.amount;
			else if (n < 1 || n > item.amount)
				return "Choose from 1 to " + item.amount + ".";
			Item stack = item.stacks() ? findIn(to, id) : null;
			if (stack != null)
				stack.amount += n;
			else
				to.add(item.copy(id, n));
			item.amount -= n;
			if (!item.stacks() || item.amount == 0)
				from.remove(item);
			return "";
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
		for (int price : new int[] { SELL_MULTIPLIER, PRICE_BASE, LEVEL_DIVISOR, BONUS_PERCENT, PRICE_CAP })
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

	/**
	 * The channels whose lines go to the other players in the world: the world, a party and a
	 * clan (the stand-in has one map and keeps no parties or clans, so all share them).
	 */
	static final java.util.Set<String> CHANNELS = new java.util.HashSet<>(java.util.Arrays.asList("World", "Party", "Clan"));

	/** A notice for players entering the world (none by default); a client shows it once loaded. */
	public volatile String notice;

	/** A chat line (types 34, 111): UTF tab, UTF sender ("" for the server), UTF text. */
	static byte[] line(String tab, String sender, String text) throws IOException
	{
		Body line = new Body();
		line.writeUTF(tab);
		line.writeUTF(sender);
		line.writeUTF(text);
		return line.toByteArray();
	}

	/** Sends a frame to every player in the world but the one on the given link. */
	private void relay(Link from, int type, byte[] body)
	{
		java.util.List<Session> sessions;
		synchronized (this.inWorld)
		{
			sessions = new java.util.ArrayList<>(this.inWorld);
		}
		for (Session session : sessions)
		{
			if (session.link == from)
				continue;
			try
			{
				session.link.write(type, body);
			}
			catch (IOException e)
			{
				// that player is leaving
			}
		}
	}

	private Link linkOf(String name)
	{
		synchronized (this.inWorld)
		{
			for (Session session : this.inWorld)
				if (session.hero.name.equals(name))
					return session.link;
			return null;
		}
	}

	/* combat, effects and weather */

	/**
	 * Pushes: another unit's attack or skill seen by the others (120), a monster strikes (121), the
	 * player's health and energy (122), the weather (123), a monster's respawn time (124), a
	 * monster's stance (125), the action bar (126).
	 */
	static final int HITS = 120, MONSTER_STRIKE = 121, VITALS = 122, WEATHER = 123, RESPAWN = 124, STANCE = 125, ACTION_BAR = 126;

	/** The client's unit types of the skills by the character's class (GameTables.typeTable), and the skill effect of each unit type (GameTables.initEffectIds). */
	static final int[][] CLASS_TYPES = { { 15, 23, 41, 21, 5, 42, 43, 42, 5 }, { 15, 44, 36, 22, 37, 27, 34, 27, 14 }, { 31, 46, 20, 39, 51, 6, 48, 47, 48 },
			{ 31, 19, 18, 24, 40, 49, 50, 52, 53 } };
	static final int[] EFFECTS = new int[54];
	static
	{
		int[] pairs = { 5, 11, 6, 12, 14, 20, 15, 21, 18, 22, 19, 23, 20, 25, 21, 26, 22, 27, 23, 28, 24, 31, 27, 34, 31, 38, 34, 40, 35, 38, 36, 46, 37, 47, 39,
				49, 40, 51, 41, 52, 42, 53, 43, 54, 44, 55, 45, 57, 46, 59, 47, 60, 48, 61, 49, 62, 50, 63, 51, 64, 52, 65, 53, 66 };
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

	/** The player on this link leaves the world. */
	private void leave(Link link)
	{
		Session leaving = null;
		synchronized (this.inWorld)
		{
			for (Session session : this.inWorld)
				if (session.link == link)
					leaving = session;
		}
		if (leaving != null)
			leaveWorld(leaving);
	}

	/**
	 * Another player in the world with no client of its own, for trying what other players see:
	 * its requests are answered as a client's are, and the frames it is sent are kept.
	 */
	public final class Bystander
	{
		private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
		private final Link link = new Link(new java.io.ByteArrayInputStream(new byte[0]), this.sent);
		private final Session session = new Session();
		public final Hero hero;

		Bystander(Hero hero)
		{
			this.hero = hero;
		}

		/** Sends a request: each String is written as UTF, each Byte as a byte, each Integer as an int. */
		public void request(int type, Object... values) throws IOException
		{
			Body body = new Body();
			for (Object value : values)
				if (value instanceof String)
					body.writeUTF((String) value);
				else if (value instanceof Byte)
					body.writeByte((Byte) value);
				else
					body.writeInt((Integer) value);
			answer(this.link, this.session, new Frame(type, body.toByteArray()));
		}

		/** The bodies of the frames of this type it was sent, oldest first. */
		public java.util.List<DataInputStream> received(int type) throws IOException
		{
			java.util.List<DataInputStream> frames = new java.util.ArrayList<>();
			DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(this.sent.toByteArray()));
			while (in.available() > 0)
			{
				int frameType = in.readByte();
				byte[] data = new byte[in.readUnsignedShort()];
				in.readFully(data);
				if (frameType == type)
					frames.add(new Frame(frameType, data).body());
			}
			return frames;
		}

		/** It leaves the world. */
		public void leave()
		{
			StandInServer.this.leave(this.link);
		}
	}

	/** An account with a character signs in and enters the world, as a client does (type 1). */
	public Bystander join(String account, String name) throws IOException
	{
		synchronized (this.accounts)
		{
			this.accounts.put(account, "secret");
		}
		Bystander player = new Bystander(create(account, name, 0, 0, 0, 0));
		player.request(1, account, "secret", "", "", "", "", (byte) 0, (byte) 0, player.hero.id);
		return player;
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

	/* shops, storage, trade */

	/** Pushes: a shop opens, the storage opens, a trade invitation, a trade opens, goods bought in a trade, a player's look. */
	static final int SHOP = 150, STORAGE = 151, TRADE_INVITATION = 152, TRADE = 153, SOLD = 154, LOOK = 155;
	/** The NPCs that open the shop and the storage. */
	public static final int SMITH = 2, KEEPER = 3;
	/** The tab type of a trade partner's goods; the Smith's tabs are 1 (goods) and 2 (looks). */
	public static final int TRADE_TAB = 10;

	/** The Smith's goods, and his looks (category 6: the image is the weapon part it puts on). */
	public final java.util.List<Item> goods = new java.util.ArrayList<>(), looks = new java.util.ArrayList<>();
	/** Open trades, each trading character's name to its partner's; and invitations not yet answered ("inviter>invited"). Guarded by clans. */
	public final Map<String, String> trades = new HashMap<>();
	public final java.util.Set<String> tradeInvitations = new java.util.HashSet<>();

	{
		Item red = new Item(5, 4, "Red Potion", 5, 0, 4, "Restores 50 health.", new int[0][]);
		Item blue = new Item(6, 4, "Blue Potion", 6, 0, 4, "Restores 30 energy.", new int[0][]);
		blue.potionKind = 1;
		Item sword = new Item(22, 3, "Steel Sword", 8, 8, 0, "A sword of good steel.", new int[][] { { ATTACK, 20 }, { CRIT, 200 } });
		sword.level = 10;
		Item helm = new Item(23, 3, "Iron Helm", 9, 0, 4, "A plain iron helm.", new int[][] { { DEFENSE, 6 } });
		Item flame = new Item(30, 6, "Flame Blade", 1, 0, 4, "A blade wreathed in fire.", new int[0][]);
		Item frost = new Item(31, 6, "Frost Blade", 2, 0, 4, "A blade of blue ice.", new int[0][]);
		int[][] prices = { { 20, 0 }, { 25, 0 }, { 1200, 0 }, { 150, 0 }, { 400, 0 }, { 8, 1 } };
		Item[] all = { red, blue, sword, helm, flame, frost };
		for (int i = 0; i < all.length; i++)
		{
			all[i].price = prices[i][0];
			all[i].currency = prices[i][1];
			(i < 4 ? this.goods : this.looks).add(all[i]);
		}
	}

	/** A tab of the Smith's shop; null for no such tab. */
	java.util.List<Item> stock(int tab)
	{
		return tab == 1 ? this.goods : tab == 2 ? this.looks : null;
	}

	static Item findIn(java.util.List<Item> items, int id)
	{
		for (Item item : items)
			if (item.id == id)
				return item;
		return null;
	}

	/** Items: byte n, n x item. */
	static void writeItems(DataOutputStream out, java.util.List<Item> items) throws IOException
	{
		out.writeByte(items.size());
		for (Item item : items)
			item.write(out);
	}

	/** A stock: short n, n x (the item, UTF description, int price (0: a look the buyer owns), byte currency). */
	static void writeStock(DataOutputStream out, java.util.List<Item> stock, Bag buyer) throws IOException
	{
		out.writeShort(stock.size());
		for (Item item : stock)
		{
			item.write(out);
			out.writeUTF(item.description);
			out.writeInt(buyer != null && item.category == 6 && buyer.looks.contains(item.image) ? 0 : item.price);
			out.writeByte(item.currency);
		}
	}

	/** The inventory and the player's stats. */
	static void writeAnswer(DataOutputStream out, Bag bag) throws IOException
	{
		synchronized (bag)
		{
			bag.writeInventory(out);
			bag.writePlayer(out);
		}
	}

	/** Buys n from the shop's stock (one of what does not come in counts), or puts on a look owned; says what happened. */
	private String buy(Hero hero, java.util.List<Item> stock, int id, int n) throws IOException
	{
		Item offer = findIn(stock, id);
		Bag bag = bag(hero);
		synchronized (bag)
		{
			if (offer == null)
				return "That is not for sale.";
			if (!offer.stacks())
				n = 1;
			if (n < 1)
				return "Choose at least one.";
			long cost = offer.category == 6 && bag.looks.contains(offer.image) ? 0 : (long) offer.price * n;
			if ((offer.currency == 1 ? bag.gems : bag.gold) < cost)
				return offer.currency == 1 ? "Not enough gems." : "Not enough gold.";
			if (offer.currency == 1)
				bag.gems -= cost;
			else
				bag.gold -= cost;
			if (offer.category == 6)
				bag.looks.add(offer.image);
			else
				bag.give(offer, n);
		}
		if (offer.category == 6)
		{
			wear(hero, offer.image);
			return "You wear the " + offer.name + ".";
		}
		return "You bought " + n + " " + offer.name + ".";
	}

	/** Puts the look (a weapon part) on the character and shows it to everyone in the world. */
	private void wear(Hero hero, int part) throws IOException
	{
		hero.parts[5] = (byte) part;
		Body look = new Body();
		look.writeInt(hero.id);
		look.writeByte(part);
		broadcast(null, LOOK, look.toByteArray());
	}

	/** The price of one of an item in a trade: what the shop pays for it. */
	static long unitPrice(Item item)
	{
		return item.category == 3 ? sellPrice(item) : SELL_MULTIPLIER;
	}

	/** A character's goods in a trade: the bag's items that may be sold, at the shop's prices. */
	java.util.List<Item> goods(Hero hero)
	{
		java.util.List<Item> goods = new java.util.ArrayList<>();
		Bag bag = bag(hero);
		synchronized (bag)
		{
			for (Item item : bag.items)
				if (item.sellable == 1 && item.locked == 0)
				{
					Item offer = item.copy(item.id, item.amount);
					offer.price = (int) unitPrice(item);
					offer.currency = 0;
					goods.add(offer);
				}
		}
		return goods;
	}

	/** Both get the trade's window with the other's goods. */
	private void openTrade(String me, String partner) throws IOException
	{
		this.trades.put(me, partner);
		this.trades.put(partner, me);
		sendTrade(me, partner);
		sendTrade(partner, me);
	}

	private void sendTrade(String to, String partner) throws IOException
	{
		Link link = this.online.get(to);
		if (link == null)
			return;
		Body trade = new Body();
		trade.writeUTF(partner);
		trade.writeByte(TRADE_TAB);
		writeStock(trade, goods(hero(partner)), null);
		link.write(TRADE, trade.toByteArray());
	}

	/** Buys n of the trade partner's item (one of what does not come in counts); the partner is paid and told. */
	private String buyTraded(Hero buyer, int id, int n) throws IOException
	{
		String name = this.trades.get(buyer.name);
		if (name == null)
			return "You are not trading.";
		Hero partner = hero(name);
		Bag from = bag(partner), to = bag(buyer);
		Item item;
		long cost;
		synchronized (from)
		{
			synchronized (to)
			{
				item = from.find(id);
				if (item == null || item.sellable != 1 || item.locked != 0)
					return "That is not offered any more.";
				if (!item.stacks())
					n = 1;
				else if (n < 1 || n > item.amount)
					return "Choose from 1 to " + item.amount + ".";
				cost = unitPrice(item) * n;
				if (to.gold < cost)
					return "Not enough gold.";
				to.gold -= cost;
				from.gold += cost;
				to.give(item, n);
				item.amount -= n;
				if (!item.stacks() || item.amount == 0)
					from.items.remove(item);
			}
		}
		Link link = this.online.get(name);
		if (link != null)
		{
			Body sold = new Body();
			sold.writeUTF(buyer.name + " bought " + n + " " + item.name + " for " + cost + " gold.");
			writeAnswer(sold, from);
			link.write(SOLD, sold.toByteArray());
		}
		return "You bought " + n + " " + item.name + " from " + name + " for " + cost + " gold.";
	}

	/* the Forge, card enhance and fuse */

	/** The Forge: an NPC whose talk opens the card tabs (push 140), enhance and fuse. */
	public static final int FORGE = 4, CARD_TABS = 140;

	{
		Unit forge = new Unit(2, FORGE, "Forge", 3, 30 * TILE, 18 * TILE + 24);
		forge.label = "Enhance";
		this.units.add(forge);
	}

	/** The materials (id, name, image, kind): the levels need the first four; the stone (kind 11) keeps a failed card's level. */
	static final Object[][] MATERIALS = { { 50, "Iron Ore", 50, 0 }, { 51, "Silver Ore", 51, 0 }, { 52, "Gold Ore", 52, 0 },
			{ 53, "Star Dust", 53, 0 }, { 54, "Lucky Stone", 54, 11 } };
	public static final int STONE = 54, TOP_LEVEL = 15;

	/** What raising a card from the level costs: gold, gems (either pays), then each of the four materials. */
	public static int[] cost(int level)
	{
		return new int[] { 100 * (level + 1), level + 1, 1 + level / 3, level / 3, level >= 6 ? 1 : 0, level >= 9 ? 1 : 0 };
	}

	/** The chance (percent) that an enhancement works; -1: 100 less 10 a level. */
	public int enhanceChance = -1;

	/** A character's card slots, by bag item id (-1 none): the enhance screen's centre card and stone, the fuse pair. */
	public static final class Cards
	{
		public int centre = -1, left = -1, right = -1;
		public boolean stone;
		/** The first visit to the Forge gives a few materials. */
		boolean given;
	}

	public final Map<Integer, Cards> cards = new HashMap<>();

	public Cards cards(Hero hero)
	{
		synchronized (this.cards)
		{
			return this.cards.computeIfAbsent(hero.id, id -> new Cards());
		}
	}

	/** Adds (or takes, with a negative amount) a material in the bag; a stack used up leaves it. */
	public static void give(Bag bag, int id, int amount)
	{
		Item item = bag.find(id);
		if (item == null)
		{
			for (Object[] material : MATERIALS)
				if ((Integer) material[0] == id)
					item = new Item(id, 7, (String) material[1], (Integer) material[2], (Integer) material[3], 4, "Used at the Forge.", new int[0][]);
			bag.items.add(item);
		}
		item.amount += amount;
		if (item.amount <= 0)
			bag.items.remove(item);
	}

	static int held(Bag bag, int id)
	{
		Item item = bag.find(id);
		return item == null ? 0 : item.amount;
	}

	/** A card (category 3) in the bag, or null. */
	static Item card(Bag bag, int id)
	{
		Item item = bag.find(id);
		return item != null && item.category == 3 ? item : null;
	}

	/** The card tabs: the materials, the level costs, the card slots, the layouts (0 enhance, 1 fuse). */
	private byte[] cardTabs(Hero hero) throws IOException
	{
		Bag bag = bag(hero);
		Cards cards = cards(hero);
		Body out = new Body();
		synchronized (bag)
		{
			if (!cards.given)
			{
				cards.given = true;
				give(bag, 50, 5);
				give(bag, 51, 2);
				give(bag, STONE, 2);
			}
			out.writeByte(MATERIALS.length);
			for (Object[] material : MATERIALS)
			{
				out.writeShort((Integer) material[0]);
				out.writeUTF((String) material[1]);
				out.writeShort((Integer) material[2]);
				out.writeByte((Integer) material[3]);
			}
			out.writeByte(TOP_LEVEL);
			for (int level = 0; level < TOP_LEVEL; level++)
			{
				int[] cost = cost(level);
				out.writeInt(cost[0]);
				out.writeInt(cost[1]);
				out.writeByte(4);
				for (int i = 2; i < 6; i++)
					out.writeByte(cost[i]);
			}
			writeCards(out, bag, cards);
			out.writeByte(2);
			out.writeByte(0);
			out.writeByte(1);
		}
		return out.toByteArray();
	}

	/** The card slots as the client reads them, after the bag and the player's stats (a card no longer in the bag, or at the top level, leaves its slot). */
	static void writeCards(DataOutputStream out, Bag bag, Cards cards) throws IOException
	{
		Item centre = card(bag, cards.centre);
		if (centre == null || centre.enchant >= TOP_LEVEL)
			cards.centre = -1;
		if (card(bag, cards.left) == null)
			cards.left = -1;
		if (card(bag, cards.right) == null)
			cards.right = -1;
		cards.stone &= held(bag, STONE) > 0;
		bag.writeInventory(out);
		bag.writePlayer(out);
		out.writeShort(cards.centre);
		out.writeByte(cards.stone ? 1 : 0);
		out.writeShort(cards.left);
		out.writeShort(cards.right);
		out.writeByte(4);
		for (int i = 0; i < 4; i++)
			out.writeShort(held(bag, (Integer) MATERIALS[i][0]));
	}

	/** Puts a card or the stone in the enhance screen, or takes it out; the reason when refused. */
	static String putIn(Bag bag, Cards cards, boolean in, int id, int category)
	{
		if (category == 7)
		{
			if (id != STONE || held(bag, STONE) == 0)
				return "Only a Lucky Stone goes there.";
			cards.stone = in;
			return null;
		}
		Item card = card(bag, id);
		if (card == null)
			return "That card is not in your bag.";
		if (!in)
		{
			if (cards.centre == id)
				cards.centre = -1;
			return null;
		}
		if (card.enchant >= TOP_LEVEL)
			return card.name + " cannot be raised any further.";
		cards.centre = id;
		return null;
	}

	/** Enhances the centre card: pays, uses the materials (and the stone), then raises it or, failing, lowers it unless the stone was in. */
	private void enhance(Body out, Bag bag, Cards cards, int currency) throws IOException
	{
		Item card = card(bag, cards.centre);
		String refusal = null;
		int[] cost = card == null ? null : cost(card.enchant);
		if (card == null || card.enchant >= TOP_LEVEL)
			refusal = "Put a card in first.";
		else if (currency == 0 ? bag.gold < cost[0] : bag.gems < cost[1])
			refusal = currency == 0 ? "Not enough gold." : "Not enough gems.";
		for (int i = 0; refusal == null && i < 4; i++)
			if (held(bag, (Integer) MATERIALS[i][0]) < cost[2 + i])
				refusal = "Not enough " + MATERIALS[i][1] + ".";
		if (refusal != null)
		{
			out.writeByte(1);
			out.writeUTF(refusal);
			return;
		}
		if (currency == 0)
			bag.gold -= cost[0];
		else
			bag.gems -= cost[1];
		for (int i = 0; i < 4; i++)
			if (cost[2 + i] > 0)
				give(bag, (Integer) MATERIALS[i][0], -cost[2 + i]);
		boolean stone = cards.stone;
		if (stone)
		{
			// the stone is used up; the client puts the next one in
			give(bag, STONE, -1);
			cards.stone = false;
		}
		int chance = this.enhanceChance >= 0 ? this.enhanceChance : 100 - 10 * card.enchant;
		boolean success = this.random.nextInt(100) < chance;
		if (success)
			card.enchant++;
		else if (!stone)
			card.enchant = Math.max(0, card.enchant - 1);
		out.writeByte(success ? 3 : 4);
		out.writeUTF((success ? "Success: +" : "Failed: +") + card.enchant);
		out.writeUTF(success ? card.name + " is now +" + card.enchant + "."
				: stone ? "The enhancement failed; the stone kept " + card.name + " at +" + card.enchant + "."
						: "The enhancement failed: " + card.name + " fell to +" + card.enchant + ".");
	}

	/** The fuse pair: puts a card in (left, then right; a third takes the right's place) or takes it out; fusing raises the left card two levels and uses the right one up. */
	private void fuse(Body out, Hero hero, boolean fuse, int id) throws IOException
	{
		Bag bag = bag(hero);
		Cards cards = cards(hero);
		synchronized (bag)
		{
			Item left = card(bag, cards.left), right = card(bag, cards.right);
			if (!fuse)
			{
				if (card(bag, id) == null)
				{
					text(out, "That card is not in your bag.");
					return;
				}
				if (cards.left == id)
					cards.left = -1;
				else if (cards.right == id)
					cards.right = -1;
				else if (left == null)
					cards.left = id;
				else
					cards.right = id;
				out.writeByte(7);
			}
			else if (left == null || right == null)
			{
				text(out, "Put two cards in first.");
				return;
			}
			else if (left.enchant + 2 > TOP_LEVEL)
			{
				text(out, left.name + " cannot go any higher.");
				return;
			}
			else
			{
				left.enchant += 2;
				bag.items.remove(right);
				cards.left = cards.right = -1;
				out.writeByte(8);
				out.writeUTF("Fused: " + left.name + " +" + left.enchant + ".");
			}
			writeCards(out, bag, cards);
		}
	}

	/* NPC talk and quests */

	/**
	 * A quest an NPC gives. Type 0 gathers task items and type 1 hunts monsters (ids: task items or
	 * monster templates, with the number needed of each); type 3 is done by talking it through.
	 * Steps are the talk, separated by '>', each starting with its speaker (0 the player, 1 the NPC).
	 */
	public static final class QuestDef
	{
		public final int number, npc, type, reward;
		public final String name, steps, request, reminder, description, handInSteps, handInText;
		public final int[] ids, needed;

		public QuestDef(int number, int npc, int type, String name, String steps, String request, String reminder, String description,
				String handInSteps, String handInText, int[] ids, int[] needed, int reward)
		{
			this.number = number;
			this.npc = npc;
			this.type = type;
			this.name = name;
			this.steps = steps;
			this.request = request;
			this.reminder = reminder;
			this.description = description;
			this.handInSteps = handInSteps;
			this.handInText = handInText;
			this.ids = ids;
			this.needed = needed;
			this.reward = reward;
		}

		/** Whether the counts reach what is needed. */
		boolean full(int[] counts)
		{
			for (int i = 0; i < this.ids.length; i++)
				if (counts[i] < this.needed[i])
					return false;
			return true;
		}
	}

	/** Task item names (the name tables, 61): an item picked up under one of these names counts for gathering quests. */
	static final String[] TASK_ITEMS = { "Wolf Fang", "Herb", "Iron Ore" };

	public final java.util.List<QuestDef> quests = new java.util.ArrayList<>();

	{
		this.quests.add(new QuestDef(1, 1, 3, "Village News", "1Welcome to our village, traveller.>0Thank you. Is it safe here?>1Mostly. Mind the slimes by the pond.",
				"", "", "Hear the Elder's news.", "", "", new int[0], new int[0], 10));
		this.quests.add(new QuestDef(2, 1, 1, "Slime Trouble", "1Slimes have crept out of the pond and are eating my garden.>0Can I help?>1Slay two of them and I will pay you.",
				"Hunt two slimes for the Elder? Reward: 100 gold.", "Two slimes, no fewer!", "The Elder wants two slimes slain.",
				"0The slimes are dealt with.>1Splendid! Here is your reward.", "Tell the Elder the slimes are gone and take 100 gold.",
				new int[] { 1 }, new int[] { 2 }, 100));
		this.quests.add(new QuestDef(3, 1, 0, "Herbs for the Elder", "1My old bones ache.>0Is there a cure?>1Two herbs from the meadow would do.",
				"Bring the Elder two herbs? Reward: 50 gold.", "Two herbs, if you please.", "The Elder needs two herbs.",
				"0Here are your herbs.>1Bless you! Take this.", "Give the Elder the herbs and take 50 gold.", new int[] { 1 }, new int[] { 2 }, 50));
	}

	public QuestDef quest(int number)
	{
		for (QuestDef quest : this.quests)
			if (quest.number == number)
				return quest;
		return null;
	}

	/** A character's quests: those under way with their counts (by number), those done, and the NPCs met (talked to). */
	public static final class QuestLog
	{
		public final Map<Integer, int[]> taken = new java.util.LinkedHashMap<>();
		public final java.util.Set<Integer> done = new java.util.LinkedHashSet<>();
		public final java.util.Set<Integer> met = new java.util.LinkedHashSet<>();
	}

	public final Map<Integer, QuestLog> questLogs = new HashMap<>();

	public QuestLog questLog(Hero hero)
	{
		synchronized (this.questLogs)
		{
			return this.questLogs.computeIfAbsent(hero.id, id -> new QuestLog());
		}
	}

	/** The price of each ware an NPC sells. */
	public static final int WARES_PRICE = 20;

	/** A ware (the bag's potions) as a new bag item: its id and name. */
	static Item ware(int id)
	{
		Item potion = new Item(id, 4, id == 5 ? "Red Potion" : "Blue Potion", id, 0, 4, id == 5 ? "Restores 50 health." : "Restores 30 energy.",
				new int[0][]);
		potion.amount = 1;
		potion.potionKind = id == 5 ? 0 : 1;
		return potion;
	}

	/** What an NPC with quests says when talked to, from the character's quests. */
	String talk(Hero hero, Unit npc)
	{
		QuestLog log = questLog(hero);
		synchronized (bag(hero))
		{
			for (QuestDef quest : this.quests)
				if (quest.npc == npc.id && log.taken.containsKey(quest.number))
					return quest.full(log.taken.get(quest.number)) ? "You are back! Tell me about " + quest.name + "." : quest.reminder;
			for (QuestDef quest : this.quests)
				if (quest.npc == npc.id && !log.done.contains(quest.number))
					return "I have work for you. Ask me about my quests.";
		}
		return "All is quiet, thanks to you.";
	}

	static void speak(Body out, int npc, String text) throws IOException
	{
		out.writeByte(1);
		out.writeByte(npc);
		out.writeUTF(text);
	}

	/** The quest lists part: the offers, the hand-ins, the quests under way and those done. */
	void writeQuests(Body out, Hero hero) throws IOException
	{
		QuestLog log = questLog(hero);
		java.util.List<QuestDef> offers = new java.util.ArrayList<>(), handIns = new java.util.ArrayList<>(), underWay = new java.util.ArrayList<>(),
				done = new java.util.ArrayList<>();
		synchronized (bag(hero))
		{
			for (QuestDef quest : this.quests)
			{
				if (log.done.contains(quest.number))
					done.add(quest);
				else if (!log.taken.containsKey(quest.number))
					offers.add(quest);
				else if (quest.full(log.taken.get(quest.number)))
					handIns.add(quest);
				else
					underWay.add(quest);
			}
			out.writeByte(4);
			out.writeByte(offers.size());
			for (QuestDef quest : offers)
			{
				out.writeShort(quest.number);
				out.writeByte(0);
				out.writeUTF(quest.name);
				out.writeByte(quest.npc);
				out.writeUTF(quest.steps);
				out.writeByte(quest.type);
				out.writeUTF(quest.request);
			}
			out.writeByte(handIns.size());
			for (QuestDef quest : handIns)
			{
				out.writeShort(quest.number);
				out.writeByte(0);
				out.writeUTF(quest.name);
				out.writeByte(quest.npc);
				out.writeUTF(quest.handInSteps);
				out.writeUTF(quest.handInText);
			}
			writeTasks(out, underWay, log, true);
			writeTasks(out, done, log, false);
		}
	}

	private static void writeTasks(Body out, java.util.List<QuestDef> tasks, QuestLog log, boolean active) throws IOException
	{
		out.writeByte(tasks.size());
		for (QuestDef quest : tasks)
		{
			out.writeShort(quest.number);
			out.writeByte(active ? 1 : 0);
			out.writeUTF(quest.name);
			out.writeUTF(quest.reminder);
			out.writeByte(quest.type);
			out.writeUTF(quest.description);
			out.writeByte(quest.npc);
			out.writeByte(quest.ids.length);
			int[] counts = log.taken.get(quest.number);
			for (int i = 0; i < quest.ids.length; i++)
			{
				out.writeShort(quest.ids[i]);
				out.writeShort(quest.needed[i]);
				out.writeShort(counts == null ? quest.needed[i] : counts[i]);
			}
		}
	}

	/**
	 * The marks (74) of the NPCs the character has met that have a quest for it (on offer, under way
	 * or to hand in): over the NPC and on the minimaps.
	 */
	void sendQuestMarks(Link link, Hero hero) throws IOException
	{
		QuestLog log = questLog(hero);
		java.util.Set<Integer> npcs = new java.util.LinkedHashSet<>();
		synchronized (bag(hero))
		{
			for (QuestDef quest : this.quests)
				if (!log.done.contains(quest.number) && log.met.contains(quest.npc))
					npcs.add(quest.npc);
		}
		for (int id : npcs)
		{
			Unit npc = unit(2, id);
			if (npc == null)
				continue;
			Body mark = new Body();
			mark.writeByte(0);
			mark.writeInt(npc.id);
			mark.writeShort(npc.x + 12);
			mark.writeShort(npc.y);
			link.write(74, mark.toByteArray());
		}
	}

	/** The character's quest lists and marks, to its client in the world. */
	public void sendQuests(Hero hero) throws IOException
	{
		Link link = linkOf(hero);
		if (link != null)
			sendQuests(link, hero);
	}

	/** The quest lists (push 130) and the quest marks. */
	void sendQuests(Link link, Hero hero) throws IOException
	{
		Body lists = new Body();
		writeQuests(lists, hero);
		link.write(QUESTS, lists.toByteArray());
		sendQuestMarks(link, hero);
	}

	/** The push of NPC and quest parts (the layouts of the answers to 23, -30 and 52). */
	static final int QUESTS = 130;

	/** The player's stats (103) and the inventory (104), as on entering: the gold and the bag have changed. */
	private void sendBag(Link link, Bag bag) throws IOException
	{
		synchronized (bag)
		{
			Body player = new Body();
			bag.writePlayer(player);
			link.write(103, player.toByteArray());
			Body inventory = new Body();
			bag.writeInventory(inventory);
			link.write(104, inventory.toByteArray());
		}
	}

	/** The link of the character's client in the world, or null. */
	private Link linkOf(Hero hero)
	{
		synchronized (this.inWorld)
		{
			for (Session session : this.inWorld)
				if (session.hero == hero)
					return session.link;
		}
		return null;
	}

	/**
	 * The character killed the monster (call it before the monster leaves the world): hunting
	 * quests under way count it; the client is told (part 5), and given the lists when a quest is
	 * full.
	 */
	public void questKill(Hero hero, Unit monster) throws IOException
	{
		count(hero, 1, monster.image, 5, monster.id, null);
	}

	/**
	 * The character took an item: gathering quests under way that need its name count it (part 6);
	 * if none does, a gathering quest on offer from an NPC the character has met that needs it is
	 * asked for (a request, part 3).
	 */
	void questGather(Hero hero, String name) throws IOException
	{
		int id = java.util.Arrays.asList(TASK_ITEMS).indexOf(name);
		if (id < 0 || count(hero, 0, id, 6, id, name))
			return;
		QuestLog log = questLog(hero);
		Link link = linkOf(hero);
		for (QuestDef quest : this.quests)
		{
			synchronized (bag(hero))
			{
				if (quest.type != 0 || quest.ids[0] != id || log.taken.containsKey(quest.number) || log.done.contains(quest.number)
						|| !log.met.contains(quest.npc) || link == null)
					continue;
			}
			Body body = new Body();
			body.writeByte(3);
			body.writeUTF(quest.request);
			body.writeUTF(quest.name);
			body.writeShort(quest.number);
			body.writeByte(0);
			body.writeByte(1);
			link.write(QUESTS, body.toByteArray());
			return;
		}
	}

	/** Counts the thing for the quests under way of the type; whether any counted it. */
	private boolean count(Hero hero, int type, int id, int part, int shown, String name) throws IOException
	{
		QuestLog log = questLog(hero);
		boolean counted = false, filled = false;
		synchronized (bag(hero))
		{
			for (QuestDef quest : this.quests)
			{
				int[] counts = log.taken.get(quest.number);
				for (int i = 0; counts != null && quest.type == type && i < quest.ids.length; i++)
					if (quest.ids[i] == id && counts[i] < quest.needed[i])
					{
						counts[i]++;
						counted = true;
						filled |= quest.full(counts);
					}
			}
		}
		Link link = linkOf(hero);
		if (!counted || link == null)
			return counted;
		Body body = new Body();
		body.writeByte(part);
		body.writeShort(shown);
		if (name != null)
			body.writeUTF(name);
		link.write(QUESTS, body.toByteArray());
		if (filled)
			sendQuests(link, hero);
		return true;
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

	/** The percent of hits that are critical (double damage). */
	public volatile int critPercent = 15;
	/** Milliseconds between a monster's strikes at the character who hit it; 0: monsters never strike back. */
	public volatile int strikeMillis = 2000;
	/** Milliseconds between the health and energy that living characters get back; 0: none. */
	public volatile int regenMillis = 1000;
	private long lastRegen;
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
		if (foe != null && foe.hero != null)
			questKill(foe.hero, monster);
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

	/**
	 * Every regenMillis: each living character in the world gets back a fiftieth of its health and a
	 * tenth of its energy (at least 1 each, up to the full values), and its client is told (122).
	 * That is more than auto-fight spends on the bar's Stone Skin (6 every other second).
	 */
	private void regenerate()
	{
		long now = System.currentTimeMillis();
		if (this.regenMillis <= 0 || now - this.lastRegen < this.regenMillis)
			return;
		this.lastRegen = now;
		java.util.List<Session> sessions;
		synchronized (this.inWorld)
		{
			sessions = new java.util.ArrayList<>(this.inWorld);
		}
		for (Session session : sessions)
		{
			Bag bag = bag(session.hero);
			int[] stats = bag.stats(-1, null);
			synchronized (bag)
			{
				if (bag.health <= 0 || bag.health >= stats[HEALTH] && bag.energy >= stats[ENERGY])
					continue;
				bag.health = Math.min(stats[HEALTH], bag.health + Math.max(1, stats[HEALTH] / 50));
				bag.energy = Math.min(stats[ENERGY], bag.energy + Math.max(1, stats[ENERGY] / 10));
			}
			try
			{
				sendVitals(session.hero);
			}
			catch (IOException e)
			{
				// that client left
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

	static final int PART_WIDTH = 16, PART_HEIGHT = 24;

	/** The world's one map, in tiles: a meadow walled round, with a pond, a fence and a closed pen; larger than the minimap's 25 x 20 window. */
	public static final int MAP_ID = 1, TILE = 16;
	public static int MAP_WIDTH = 40, MAP_HEIGHT = 24;

	/** Where a character enters the map, in pixels. */
	public static final int START_X = MAP_WIDTH / 2 * TILE, START_Y = MAP_HEIGHT / 2 * TILE;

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

	/** Set by a test: entering clients get the world's data but never hear that it is ready (8). */
	public volatile boolean holdWorld;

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
		// the player's mode (42): none on entering
		hero.mode = -1;
		link.write(42, new byte[] { hero.mode });
		// the tutorial's state (75): byte mode, byte step
		link.write(75, new byte[] { hero.tutorialMode, hero.tutorialStep });
		if (this.notice != null)
		{
			// the notice (113): UTF text
			Body notice = new Body();
			notice.writeUTF(this.notice);
			link.write(113, notice.toByteArray());
		}
		sendQuests(link, hero);
		enterCombat(link, hero);
		if (!this.holdWorld)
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
