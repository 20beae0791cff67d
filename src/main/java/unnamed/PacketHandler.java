package unnamed;

import com.dorverio.knight.Bitmap;
import com.dorverio.knight.ObjectList;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The game's incoming dispatcher: the reader hands it each packet, and the frame loop dispatches
 * them, one case per type, each filling the state the screens read. An answer reuses the type
 * byte of the request it answers.
 */
public final class PacketHandler
{
	/** Stands in the queue for a lost link. */
	private static final PacketStream LOST = new PacketStream();

	/**
	 * Only the reader thread adds and only the frame loop removes. Vector's methods are
	 * synchronized, so taking element 0 after size() > 0 holds.
	 */
	private final Vector inbox = new Vector();

	/** Called by the reader thread. */
	public final void onPacket(PacketStream packet)
	{
		this.inbox.addElement(packet);
	}

	/** Called when the link is lost or cannot be made. */
	public final void onConnectionLost()
	{
		this.inbox.addElement(LOST);
	}

	/** Called once a frame by the game loop. */
	public final void dispatch()
	{
		while (this.inbox.size() > 0)
		{
			// First in, first out: packets are handled in the order they arrived.
			PacketStream packet = (PacketStream) this.inbox.elementAt(0);
			this.inbox.removeElementAt(0);
			// A packet that fails to read is printed and dropped, and the rest of the queue still
			// runs. The state it had filled before the failure stays.
			try
			{
				if (packet == LOST)
					connectionLost();
				else
					handle(packet.type, packet.getDIS());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs from the frame loop like any packet, so the screens change on the game's thread.
	 */
	private static void connectionLost()
	{
		Game.session = null;
		Game.startScreen.activate();
		Game.showMessage(Codes.connectionLost);
	}

	/**
	 * A type without a case is ignored.
	 */
	private static void handle(byte type, DataInputStream in) throws Exception
	{
		switch (type)
		{
			case 1:
				// login: byte 0, UTF reason (refused); byte 1, UTF account name, byte n, n characters
				// (the list); byte 2, UTF account name (entering the world with the chosen character)
				byte result = in.readByte();
				// Any result other than 0 or 1 counts as entering the world.
				if (result == 0)
				{
					Game.showMessage(in.readUTF());
				}
				else if (result == 1)
				{
					Game.session = in.readUTF();
					// The credentials are saved only once the server has accepted them.
					LoginScreen.saveCredentials();
					// The list is replaced, not added to.
					BattleScreen.characters.clear();
					for (int n = in.readByte(); n > 0; n--)
						BattleScreen.characters.add(readCharacter(in));
					showCharacters();
				}
				else
				{
					Game.session = in.readUTF();
					Game.closeDialog();
					Game.loadingScreen.activate();
				}
				break;
			case 14:
				// character created: byte 1 and the character, or byte 0 and UTF reason
				if (in.readByte() == 1)
				{
					// A new character is added to the list, which is then shown again.
					BattleScreen.characters.add(readCharacter(in));
					showCharacters();
				}
				else
				{
					Game.showMessage(in.readUTF());
				}
				break;
			case 2:
				// the player's character: the character as in the list, then short x, short y (pixels),
				// int health, int maxHealth, int energy, int maxEnergy, long gold, long gems, byte
				// restriction (-1 peaceful; 0 and 10 may be attacked)
				Monster unit = readCharacter(in);
				// Arguments are evaluated left to right, so x is read before y, after the
				// character record.
				Hero hero = new Hero(unit.id, (byte) 0, unit.name, in.readShort(), in.readShort());
				hero.level = unit.level;
				hero.type = unit.type;
				hero.headId = unit.headId;
				hero.legsId = unit.legsId;
				hero.setSprites(unit.torsoId, unit.animPhase, unit.weaponId);
				hero.cloakId = unit.cloakId;
				hero.shieldId = unit.shieldId;
				hero.health = in.readInt();
				hero.maxHealth = in.readInt();
				hero.energy = in.readInt();
				hero.maxEnergy = in.readInt();
				hero.primaryCurrency = in.readLong();
				hero.secondaryCurrency = in.readLong();
				hero.restriction = in.readByte();
				// The scene restarts with the hero alone, dropping the units of the last map.
				GameWorld.player = hero;
				GameWorld.units.clear();
				GameWorld.units.add(hero);
				break;
			case 3:
				// the map: short id, byte width, byte height (tiles), then per cell, row by row, the
				// collision code (0 free, 1 wall, 2 water) and the tile image (0 = none); then byte n,
				// n decorations as UTF "group;effectId;tileX;tileY;offsetX;offsetY;playMode;loops";
				// then byte mode (2 shows the monsters on the minimaps)
				GameMap map = new GameMap();
				map.id = in.readShort();
				map.widthTiles = in.readByte();
				map.heightTiles = in.readByte();
				// Cells are stored row by row: with a width of 20, cell (3, 2) is at 2 * 20 + 3 =
				// 43.
				map.collision = new int[map.widthTiles * map.heightTiles];
				map.tiles = new int[map.collision.length];
				for (int i = 0; i < map.collision.length; i++)
				{
					map.collision[i] = in.readByte();
					map.tiles[i] = in.readByte();
				}
				map.grid = new byte[map.widthTiles][map.heightTiles];
				// The last map's decorations are replaced; a count of 0 leaves none.
				Config.sceneEntities = new Entity[in.readByte()];
				for (int i = 0; i < Config.sceneEntities.length; i++)
					Config.sceneEntities[i] = GameWorld.createEffect("", in.readUTF());
				Config.mode = in.readByte();
				// Game.map changes only after the whole map has been read, so a failed read keeps
				// the old map.
				Game.map = map;
				// The scroll range is the map's size in pixels minus the view. With tiles of 16
				// pixels, 40 tiles give 640, and a 240-wide view scrolls up to 400.
				Screen.sceneLayer.setBounds(map.widthTiles * Config.tileSize - Game.viewWidth, map.heightTiles * Config.tileSize - Game.viewHeight, 0, 0);
				Game.miniMap.layout();
				break;
			case 8:
				// the world is ready: the loading screen goes on to the scene
				GameScreen.worldLoaded = true;
				((GameScreen) Game.loadingScreen).skillFlag = true;
				ChatState.ready = true;
				break;
			case 5:
				// a player's appearance: short id, then the byte part ids as in a character
				Creature player = Creature.findByIdKind(in.readShort(), (byte) 0);
				if (player != null)
				{
					player.type = in.readByte();
					player.headId = in.readByte();
					player.legsId = in.readByte();
					// The two bytes are torso and face. The weapon byte follows and is stored on
					// the next line.
					player.setSprites(in.readByte(), in.readByte(), player.weaponId);
					player.weaponId = in.readByte();
					player.cloakId = in.readByte();
					player.shieldId = in.readByte();
				}
				break;
			case -52:
				// a body part: byte kind, short variant, int n, n bytes of PNG, short m, m bytes of
				// frame table (3 rows x columns x (x, y, w, h), then 4 x 6 offset pairs)
				String key = in.readByte() + "_" + in.readShort();
				// A negative length throws, and dispatch drops the packet.
				byte[] png = new byte[in.readInt()];
				in.readFully(png);
				byte[] table = new byte[in.readShort()];
				in.readFully(table);
				PartSprite.cache.put(key, new PacketData(Bitmap.fromBytes(png), table));
				break;
			case 74:
				// a mark on the minimaps: byte 0, int NPC id, short x, short y (pixels): a quest NPC;
				// byte 1, int monster id: a monster, at its place; byte 2, short x, short y (tiles),
				// short map id: the cursor
				byte mark = in.readByte();
				// Any mark other than 0 or 1 sets the cursor.
				if (mark == 0)
					MiniMapRenderer.addMarker(new Marker(in.readInt(), in.readShort(), in.readShort()));
				else if (mark == 1)
					MiniMapRenderer.addMarkerById(in.readInt(), (byte) 0);
				else
					MiniMapRenderer.setCursor(in.readShort(), in.readShort(), in.readShort());
				break;
			case 35:
			case 36:
			case 48:
			case 49:
			case 56:
			case 68:
			case 69:
			case 73:
			case -53:
			case 90:
				// answers to the friend (35, 36, 56), party (48), invitation (49, 68), clan (69, 73)
				// and form (-53) requests, and their push 90: parts up to the end of the body, each a
				// byte kind and its layout:
				// 0 text: UTF, shown in a message box
				// 1 party: byte n (0: no party), n members, the leader first: UTF name, short level,
				//   byte map point, byte channel, short x, short y, int health, int maxHealth
				// 2 list: byte mode (0 friends, 3 clans, 4 the own clan's members, 5 another clan's),
				//   UTF title, byte page (99: a single page; negative: the last), short n, n rows
				//   (mode 3: a clan; else a player)
				// 3 clan panel: byte mode (0 the own clan, 1 another), byte 1 and a clan, or byte 0
				//   (closes the panel)
				// 4 form: short action id, UTF title, byte n, n x UTF field label
				// 5 the player's own clan: byte 1 and a clan, or byte 0
				// 6 a party member: UTF name, short x, short y, int health, int maxHealth
				// 7 the fuse pair changed (73 sub 0): the card slots (see readCards)
				// 8 fused (73 sub 1): UTF notice, then the card slots; the fuse screen's animation
				//   shows the new card
				while (in.available() > 0)
					readPart(in);
				break;
			case 80:
				// a player comes into view: the character as in the list, short x, short y (pixels),
				// int health, int maxHealth, byte restriction (-1 peaceful; 0 and 10 may be attacked)
				Monster other = readCharacter(in);
				other.posX = other.homeX = in.readShort();
				other.posY = other.homeY = in.readShort();
				other.health = in.readInt();
				other.maxHealth = in.readInt();
				other.restriction = in.readByte();
				// A party member who comes into view gets a health bar.
				if (Hero.party != null)
					Hero.party.markTarget(other);
				// An earlier copy of the same player is removed first, so a repeated packet does
				// not add it twice.
				leave(0, other.id);
				GameWorld.addUnit(other);
				break;
			case 81:
				// an NPC: UTF name, UTF talk entry ("" none), byte id, byte icon (NPC image), short x,
				// short y (pixels: it is drawn 12 to the right, its feet at y), byte width, byte height
				// (the tiles it takes, from y - 24), byte frames (its icon's, stacked), byte menu (0:
				// talking only sends its id), UTF menu title
				Creature2 npc = new Creature2(in.readUTF(), in.readUTF(), in.readByte(), in.readByte(), in.readShort(), in.readShort(), in.readByte(), in.readByte(), in.readByte());
				npc.menuMode = in.readByte();
				npc.menuType = in.readUTF();
				leave(2, npc.id);
				GameWorld.addUnit(npc);
				break;
			case 82:
				// monster templates: byte n, n x (short id, byte category (0-10: the monster's class),
				// UTF name, int hit points, byte variant); a template of a known id replaces it
				for (int n = in.readByte(); n > 0; n--)
				{
					ItemTemplate template = new ItemTemplate();
					template.id = in.readShort();
					template.category = in.readByte();
					template.name = in.readUTF();
					template.hitPoints = in.readInt();
					template.spriteVariant = in.readByte();
					// Removing the old template first keeps one template per id.
					Monster2.templates.remove(Monster2.findTemplate(template.id));
					Monster2.templates.add(template);
				}
				break;
			case 83:
				// a monster comes into view: short id, short template, short x, short y (its spot,
				// pixels), int hit points
				int monsterId = in.readShort();
				int templateId = in.readShort();
				int spotX = in.readShort();
				int spotY = in.readShort();
				// Removing first means a monster seen again is not doubled.
				leave(1, monsterId);
				Monster2.spawnMonster(monsterId, spotX, spotY, templateId);
				// spawnMonster returns no unit, so it is looked up to set its hit points. Those
				// are read only when the unit exists, and they are the body's last field.
				Creature monster = Creature.findByIdKind(monsterId, (byte) 1);
				if (monster != null)
					monster.health = in.readInt();
				break;
			case 84:
				// an item on the ground: short id, byte kind (3, 4, 5 or 7), UTF name, short image (item
				// image), byte grade, short x, short y (pixels)
				GroundItem item = new GroundItem(in.readShort(), in.readByte(), in.readUTF(), in.readShort(), in.readByte(), in.readShort(), in.readShort());
				// The old item of the same kind and id is removed before the new one is added.
				leave(item.kind, item.id);
				GameWorld.addUnit(item);
				break;
			case 85:
				// a unit moves: byte kind, int id, short x, short y (pixels); a player walks there, a
				// monster takes it as its spot
				byte movedKind = in.readByte();
				Creature moved = Creature.findByIdKind(in.readInt(), movedKind);
				short toX = in.readShort();
				short toY = in.readShort();
				if (moved instanceof Monster2)
				{
					((Monster2) moved).targetX = toX;
					((Monster2) moved).targetY = toY;
				}
				else if (moved != null && movedKind == 0)
				{
					moved.setTarget(toX, toY);
				}
				break;
			case 86:
				// a unit leaves the view: byte kind, int id
				leave(in.readByte(), in.readInt());
				break;
			case 4:
				// the server refused the position sent and keeps this one: short x, short y
				Hero self = GameWorld.player;
				// Position and previous position both take the server's place.
				self.posX = self.prevX = in.readShort();
				self.posY = self.prevY = in.readShort();
				// The path is dropped so the player does not walk on from the refused spot.
				self.pathData = null;
				self.stopMoving();
				break;
			case 7:
				// a monster asked about: short id, byte 1 and short x, short y (its spot), int hit
				// points; or byte 0: it is gone
				Creature asked = Creature.findByIdKind(in.readShort(), (byte) 1);
				// The spot and hit points are read only for a Monster2, after byte 1.
				if (in.readByte() == 0)
				{
					if (asked != null)
						asked.removed = true;
				}
				else if (asked instanceof Monster2)
				{
					((Monster2) asked).targetX = in.readShort();
					((Monster2) asked).targetY = in.readShort();
					asked.health = in.readInt();
				}
				break;
			case 20:
				// a pick-up: short id, byte kind, byte 1 (taken: the item leaves the ground), or byte 0
				// and UTF reason (it stays and may be asked for again)
				Creature picked = Creature.findByIdKind(in.readShort(), in.readByte());
				if (in.readByte() == 1)
				{
					if (picked != null)
						picked.removed = true;
				}
				else
				{
					if (picked != null)
						picked.actionSent = false;
					Game.showMessage(in.readUTF());
				}
				break;
			case -51:
				// an image: short id (with its range's offset), int n, n bytes of PNG; ids kept in the
				// record store are saved there too
				short imageId = in.readShort();
				byte[] image = new byte[in.readInt()];
				in.readFully(image);
				storeImage(imageId, image);
				break;
			case 100:
				// stat definitions (on entering): short n, n x (UTF name, byte format (1: hundredths
				// of a percent), byte font)
				ShopItem.statNames = new String[in.readShort()];
				ShopItem.statFormats = new byte[ShopItem.statNames.length];
				ShopItem.statFonts = new byte[ShopItem.statNames.length];
				for (int i = 0; i < ShopItem.statNames.length; i++)
				{
					ShopItem.statNames[i] = in.readUTF();
					ShopItem.statFormats[i] = in.readByte();
					ShopItem.statFonts[i] = in.readByte();
				}
				break;
			// Exactly slotTypes.length slot bytes are read, so the array's fixed length must match
			// the 12 the server sends.
			case 101:
				// equipment definitions and prices (on entering): 12 x byte item kind of the slot (-2
				// none, -1 the class's weapon); byte n, n x byte slot of the item kind (-1 ring: 3 or
				// 9); short m cards x (short id, UTF name, short image, byte kind, byte k, k x int
				// stat amount); short sell multiplier, price base, level divisor, bonus percent,
				// price cap; int the cost of a broadcast message
				for (int i = 0; i < CardRegistry.slotTypes.length; i++)
					CardRegistry.slotTypes[i] = in.readByte();
				CardRegistry.kindSlots = new int[in.readByte()];
				for (int i = 0; i < CardRegistry.kindSlots.length; i++)
					CardRegistry.kindSlots[i] = in.readByte();
				for (int n = in.readShort(); n > 0; n--)
				{
					CardRegistry card = CardRegistry.find(in.readShort());
					card.name = in.readUTF();
					card.imageId = in.readShort();
					card.kind = in.readByte();
					card.statAmounts = new int[in.readByte()];
					for (int i = 0; i < card.statAmounts.length; i++)
						card.statAmounts[i] = in.readInt();
				}
				InventoryTab.sellMultiplier = in.readShort();
				InventoryTab.priceBase = in.readShort();
				// a level divisor of 0 would fail the equipment's sell price: it counts as 1
				InventoryTab.levelDivisor = (short) Math.max(1, in.readShort());
				InventoryTab.bonusPercent = in.readShort();
				InventoryTab.priceCap = in.readShort();
				InventoryTab.broadcastCost = in.readInt();
				break;
			case 102:
				// skill catalogue (on entering): byte n, n x (byte id, UTF name, UTF description, byte
				// grade (1: a buff), byte icon, byte quality, short value, short required level, byte
				// the hero's level in it, byte level offset, byte damage type, byte r, r levels x
				// (short attack, cooldown, crit, dodge, next cost, spare; int speed, duration; byte
				// range, mode; int energy cost; byte targets, sockets; byte k, k x (byte stat, int)))
				Quit.itemInfos.clear();
				for (int n = in.readByte(); n > 0; n--)
				{
					ItemInfo skill = new ItemInfo();
					skill.id = in.readByte();
					skill.name = in.readUTF();
					skill.description = in.readUTF();
					skill.grade = in.readByte();
					skill.iconId = in.readByte();
					skill.quality = in.readByte();
					skill.reach = in.readShort();
					skill.requiredLevel = in.readShort();
					// These tables are indexed by skill id, so every id must fit within them.
					Hero.unitLevels[skill.id] = in.readByte();
					Hero.unitTierOffsets[skill.id] = in.readByte();
					Hero.unitTypeIds[skill.id] = in.readByte();
					skill.effects = new FrameData[in.readByte()];
					for (int i = 0; i < skill.effects.length; i++)
					{
						FrameData level = skill.effects[i] = new FrameData();
						level.attack = in.readShort();
						level.cooldown = in.readShort();
						level.crit = in.readShort();
						level.dodge = in.readShort();
						level.nextCost = in.readShort();
						level.spare = in.readShort();
						level.speed = in.readInt();
						level.duration = in.readInt();
						level.range = in.readByte();
						level.mode = in.readByte();
						level.cost = in.readInt();
						level.maxTargets = in.readByte();
						level.socketCount = in.readByte();
						level.parts = readStats(in);
					}
					Quit.itemInfos.add(skill);
				}
				Quit.refresh();
				break;
			case 59:
			case 104:
				// the bag and the worn equipment (answer to 59, and on entering): see readInventory
				readInventory(in);
				break;
			case -49:
			case 22:
			case 103:
				// the player's stats (answer to -49 and to 22 (points added), and on entering): see
				// readStats
				readPlayerStats(in);
				break;
			case 11:
			case 18:
			case 32:
				// an item equipped (11), dropped or sold (18), used (32): the inventory, then the
				// player's stats
				readInventory(in);
				readPlayerStats(in);
				break;
			case 21:
				// an item's details (answer to 21): byte slot, byte item id, UTF description, the
				// player's stats with the item worn in that slot (byte n, n x (byte stat, int)), 5 x
				// UTF the summary values with it
				in.readByte();
				int itemId = in.readByte();
				String text = in.readUTF();
				for (int i = 0; i < ShopItem.registry.size(); i++)
				{
					ShopItem bagItem = (ShopItem) ShopItem.registry.get(i);
					// Every bag item with that id gets the text, but only if it is not wrapped
					// yet, so a repeated answer does not wrap it again.
					if (bagItem.id == itemId && bagItem.tooltipLines == null)
						bagItem.wrapText(text);
				}
				InventoryScreen.pendingStats = readStats(in);
				for (int i = 0; i < InventoryScreen.statValues.length; i++)
					InventoryScreen.statValues[i] = in.readUTF();
				// Set only after the summary values are read, so a failed read leaves the
				// comparison unchanged.
				InventoryScreen.compareStats = InventoryScreen.pendingStats;
				break;
			case 71:
				// broadcast message sent (answer to 71): UTF text, then the player's stats
				Game.showMessage(in.readUTF());
				readPlayerStats(in);
				break;
			case 34:
			case 111:
				// a chat line, answering a line sent (34) or another's (111): UTF tab (a channel, or
				// the other person of a private message), UTF sender ("" for the server), UTF text;
				// the System channel and the say log only show lines, the other tabs take an answer
				String tab = in.readUTF();
				String sender = in.readUTF();
				String line = in.readUTF();
				// A sender of "" (the server) gets no "name: " prefix. compareTo == 0 is string
				// equality: the System channel and the say log get 1.
				ChatRegistry.open(tab, sender.length() > 0 ? sender + ": " : "", line,
						(byte) (tab.compareTo(Codes.CHANNEL_SYSTEM) == 0 || tab.compareTo(Codes.chatTitle) == 0 ? 1 : 0), false);
				break;
			case 112:
				// said near a unit: int id of the speaking player, UTF name, UTF text; a bubble over
				// it and a line in the say log
				Creature speaker = Creature.findByIdKind(in.readInt(), (byte) 0);
				String name = in.readUTF();
				String said = in.readUTF();
				// The bubble needs the unit to be in view; the log line is added either way.
				if (speaker != null)
					speaker.pendingSpeech = said;
				ChatRegistry.open(Codes.chatTitle, name + ": ", said, (byte) 1, false);
				break;
			case 113:
				// a notice, shown once loading ends: UTF text
				ChatState.text = in.readUTF();
				ChatState.pending = true;
				break;
			case 75:
				// the tutorial's state, on entering the world: byte mode (-1 none), byte step
				GameWorld.camera.mode = in.readByte();
				GameWorld.camera.step = in.readByte();
				GameWorld.camera.reset();
				break;
			case 42:
				// the player's mode (answer to 42, and on entering): byte -1 none, 0 guild mode, 1-3 the
				// event chosen; the wait of a mode asked for ends, and an open menu shows the mode
				GameWorld.player.mode = in.readByte();
				// The wait for the mode is a dialog, so it closes here.
				if (Game.activeDialog != null)
					Game.closeDialog();
				// The menu reopens over the same previous screen, so Back still leads to it.
				if (Game.activeScreen == Game.navigator)
					Game.navigator.activateFrom(Game.navigator.previous);
				break;
			case 54:
				// the leave request's answer: short x, short y (pixels), the place the player is put back at
				GameWorld.dialogOpen = false;
				GameWorld.player.posX = in.readShort();
				GameWorld.player.posY = in.readShort();
				GameWorld.player.stopMoving();
				break;
			// Types above 127 arrive as negative bytes; casting the label makes the case match.
			case (byte) 150:
			{
				// a shop opens (after talking to its NPC): byte n tabs, n x (UTF title, byte tab type
				// (sent back with a purchase, 24), byte 1 when the tab previews looks on the player,
				// then its stock: short m, m x stock item); the bag follows, offering to sell
				ObjectList tabs = new ObjectList();
				for (int n = in.readByte(); n > 0; n--)
				{
					String title = in.readUTF();
					byte tabType = in.readByte();
					byte mode = in.readByte() == 1 ? InventoryTab.MODE_PANEL : InventoryTab.MODE_DEFAULT;
					// The tab holds the list kept in stocks for its type, so a purchase answer
					// (24) refreshes it in place.
					tabs.add(new InventoryTab(readStock(in, tabType), (byte) 8, title, tabType, mode));
				}
				Game.openTabs(tabs, InventoryTab.MODE_DEFAULT, true);
				break;
			}
			case 24:
			{
				// a purchase (answer to 24): UTF text ("" none), the inventory, the player's stats, then
				// the tab's stock anew: byte tab type, short m, m x stock item
				String answer = in.readUTF();
				readInventory(in);
				readPlayerStats(in);
				// The return value is not needed: the list the tab shows is refilled in place.
				readStock(in, in.readByte());
				if (answer.length() > 0)
					Game.showMessage(answer);
				break;
			}
			case (byte) 151:
			{
				// the storage opens (after talking to its keeper): UTF title, the stored items (byte n,
				// n x item as in the bag); the bag follows, offering to deposit
				String title = in.readUTF();
				// slotRegistry is filled in place, and the tab shows that same list; a deposit
				// answer (65) refreshes it.
				readItems(in, ShopItem.slotRegistry);
				ObjectList tabs = new ObjectList();
				tabs.add(new InventoryTab(ShopItem.slotRegistry, (byte) 9, title, -1, InventoryTab.MODE_DEFAULT));
				Game.openTabs(tabs, InventoryTab.MODE_STORAGE, false);
				break;
			}
			case 65:
			{
				// a deposit or a withdrawal (answer to 65): UTF text ("" none), the stored items (byte
				// n, n x item), the inventory
				String stored = in.readUTF();
				readItems(in, ShopItem.slotRegistry);
				readInventory(in);
				if (stored.length() > 0)
					Game.showMessage(stored);
				break;
			}
			case (byte) 152:
			{
				// a trade invitation: UTF the inviting player's name; accepting sends 49 (name, 1)
				final String inviter = in.readUTF();
				Game.showConfirm(inviter + Codes.tradeInvitation, new Widget(Codes.acceptLabel, new WidgetAction()
				{
					public void perform(Widget button)
					{
						Game.closeDialog();
						PacketSender.getInstance().sendStringByte(inviter, (byte) 1);
					}
				}));
				break;
			}
			case (byte) 153:
			{
				// a trade opens: UTF the partner's name, byte tab type (sent back with a purchase, 24),
				// the partner's goods (short m, m x stock item); the bag follows
				String partner = in.readUTF();
				byte tabType = in.readByte();
				ObjectList tabs = new ObjectList();
				tabs.add(new InventoryTab(readStock(in, tabType), (byte) 8, partner, tabType, InventoryTab.MODE_TRADE));
				Game.openTabs(tabs, InventoryTab.MODE_DEFAULT, false);
				break;
			}
			case (byte) 154:
				// the player's goods were bought in a trade: UTF text, the inventory, the player's
				// stats
				Game.showMessage(in.readUTF());
				readInventory(in);
				readPlayerStats(in);
				break;
			case (byte) 155:
			{
				// a player's look (the weapon part) changes: int id, byte part
				Creature wearer = Creature.findByIdKind(in.readInt(), (byte) 0);
				byte look = in.readByte();
				if (wearer != null)
					wearer.weaponId = look;
				break;
			}
			case (byte) 140:
			{
				// the card tabs open (the Forge): byte m materials, m x (short id, UTF name, short image,
				// byte kind (11: the stone that keeps a failed card's level)): the ones the levels need
				// (four), then the stone; byte k levels, k x (int gold, int gems, byte j, j x byte of
				// each material needed): the costs of raising a card from that level; the card slots
				// (see readCards); byte n, n x byte layout (0 enhance: the bag putting a card and the
				// stone in, and the enhance screen; 1 fuse: the bag choosing two cards, and the fuse
				// screen)
				FusionScreen.cardIds = new short[in.readByte()];
				// The last material is the stone, so there is one name fewer than ids: 5 ids give
				// 4 names. A count of 0 throws here and drops the packet.
				FusionScreen.statNames = new String[FusionScreen.cardIds.length - 1];
				for (int i = 0; i < FusionScreen.cardIds.length; i++)
				{
					short id = FusionScreen.cardIds[i] = in.readShort();
					String material = in.readUTF();
					if (i < FusionScreen.statNames.length)
						FusionScreen.statNames[i] = material;
					// Keyed by the id as a string, replacing a material of the same id. The image
					// is read before the kind, following argument order.
					CardRegistry.materials.put(String.valueOf(id), ShopItem.create(id, material, in.readShort(), 7, 0, (byte) 0, material, (short) 0,
							in.readByte(), (short) 0, (byte) 0, (byte) 0));
				}
				FusionScreen.cardStats = new DataChunk[in.readByte()];
				for (int i = 0; i < FusionScreen.cardStats.length; i++)
				{
					DataChunk cost = FusionScreen.cardStats[i] = new DataChunk();
					cost.gold = in.readInt();
					cost.gems = in.readInt();
					cost.materials = new byte[in.readByte()];
					in.readFully(cost.materials);
				}
				// Read with keep false, so the slots show what the server sent.
				readCards(in, false);
				ObjectList tabs = new ObjectList();
				// Each layout adds two tabs, the bag then its screen, so n layouts make 2n tabs.
				for (int n = in.readByte(); n > 0; n--)
				{
					byte layout = in.readByte();
					boolean pair = layout == FusionScreen.MODE_PAIR;
					tabs.add(new InventoryTab(ShopItem.registry, (byte) 0, Codes.MENU_BAG, -1, pair ? InventoryTab.MODE_CRAFT : InventoryTab.MODE_EQUIP));
					tabs.add(new FusionScreen(pair ? Codes.fuseLabel : Codes.enhanceLabel, layout));
				}
				// The constructor makes this Navigator Game.tabScreen.
				new Navigator(tabs).activateFrom(Game.activeScreen);
				break;
			}
			case 67:
				// a card or the stone put in or taken out (67 sub 0, 1), an enhancement (sub 2): byte
				// result (0 the slots changed; 1 refused: UTF reason; 3 enhanced, 4 failed: UTF result
				// line, UTF notice), then the card slots (see readCards); with a result the enhance
				// screen's animation shows it
				byte outcome = in.readByte();
				// The texts come before the card slots in the body, so they are read first.
				if (outcome == 1)
					Game.showMessage(in.readUTF());
				else if (outcome > 1)
				{
					// Every outcome above 1, including 2, reads two lines and starts the
					// animation.
					Game.closeDialog();
					FusionScreen.savedMessage = in.readUTF();
					FusionScreen.pendingNotice = in.readUTF();
					FusionScreen.subPhase = outcome;
					FusionScreen.phase = 1;
				}
				// keep is true with a result, so the shown slots wait for the animation.
				readCards(in, outcome > 1);
				break;
			case 23:
			case -30:
			case 52:
			case (byte) 130:
				// answers to talking to an NPC (23), a row chosen from a list (-30) and a quest answered
				// (52), and their push 130: parts up to the end of the body, each a byte kind and its
				// layout:
				// 0 text: UTF, shown in a message box
				// 1 an NPC speaks: byte NPC id, UTF text (its message box: icon, name, text, close)
				// 2 a choice list: short kind, byte group, UTF title, byte n, n x UTF row; the row
				//   chosen goes back as -30 (kind, group, row)
				// 3 a request: UTF text, UTF title, short level, byte type (1: an OK only), byte flag
				//   (1: it may be declined); accepted, it goes back as 52 (level, type, flag)
				// 4 the quest lists, each replaced: byte n, n offers (short number, byte active, UTF
				//   name, byte NPC, UTF steps, byte type (3: the talk itself completes it), UTF request
				//   text); byte n, n hand-ins (short number, byte active, UTF name, byte NPC, UTF steps,
				//   UTF text); byte n under way, byte m completed, each a task (short number, byte
				//   active, UTF name, UTF the NPC's reminder, byte type (0 items, 1 monsters), UTF
				//   description, byte NPC, byte k, k x (short item or monster template, short needed,
				//   short done)). Steps are separated by '>' and start with the speaker: 0 the player,
				//   else the NPC. The NPCs' quest marks are cleared: the marks (74) follow
				// 5 a monster of a hunting task killed: short monster id (sent before it leaves)
				// 6 an item of a gathering task taken: short item id (task item names), UTF name
				while (in.available() > 0)
					readQuestPart(in);
				break;
			case 9:
			case 6:
			case 40:
			case -28:
				// the hits of the player's own attack, skill or command (answer to 9, 6, 40 and -28):
				// byte n, n hits (see readHit); the effect the player's client plays has no result, so
				// the results show here
				for (int n = in.readByte(); n > 0; n--)
				{
					AttackOrder hit = readHit(in);
					// Hits on units no longer in view are skipped.
					Creature struck = Creature.findByIdAndKind(hit.id, hit.kind);
					if (struck != null)
						SkillEffect.showHit(hit, struck, GameWorld.player, 0, 0);
				}
				break;
			case 120:
				// another unit's attack or skill: byte caster kind, int caster id, byte effect type
				// (SkillEffect), byte variant, int lifespan (ms), byte n, n hits, the first on its target
				byte casterKind = in.readByte();
				int casterId = in.readInt();
				int effect = in.readByte();
				byte variant = in.readByte();
				int lifespan = in.readInt();
				GameWorld.queueSkillWithLife(effect, casterId, casterKind, readHits(in), lifespan, variant);
				break;
			case 121:
				// a monster strikes: short id, byte effect type, byte variant, short delay (ms), byte n,
				// n hits; it goes for the unit of the first hit and strikes in reach, or once the delay
				// is over
				Creature striker = Creature.findByIdKind(in.readShort(), (byte) 1);
				AttackOrder strike = new AttackOrder((short) 0, (byte) 0);
				strike.targetId = in.readByte();
				strike.targetKind = in.readByte();
				int delay = in.readShort();
				ObjectList hits = readHits(in);
				// Every field is read before this check. A monster in state 4, or a strike with no
				// hits, changes nothing.
				if (striker instanceof Monster2 && striker.state != 4 && hits.size() > 0)
				{
					Monster2 attacker = (Monster2) striker;
					AttackOrder first = (AttackOrder) hits.get(0);
					// The first hit's unit becomes the one the monster goes for.
					first.targetId = first.id;
					first.targetKind = first.kind;
					first.source = attacker.sourceRef = strike;
					attacker.targets = hits;
					attacker.lastTargetTime = Game.currentTime;
					attacker.aggroDelay = delay;
					attacker.chasing = true;
				}
				break;
			case 122:
				// the player's health and energy: int health, int maxHealth, int energy, int maxEnergy;
				// at 0 health the player dies (Hero.onTick)
				GameWorld.player.health = in.readInt();
				GameWorld.player.maxHealth = in.readInt();
				GameWorld.player.energy = in.readInt();
				GameWorld.player.maxEnergy = in.readInt();
				break;
			case 31:
				// a death choice taken (answer to 31): byte 1 revived here, or 0 back in town (the world
				// is entered again there), then int health, int energy
				byte choice = in.readByte();
				// Both values are read before the choice is applied, so both branches keep them.
				GameWorld.player.health = in.readInt();
				GameWorld.player.energy = in.readInt();
				Game.closeDialog();
				if (choice == 1)
				{
					GameWorld.player.state = 0;
					GameWorld.queueSkillAt(58, GameWorld.player.id, GameWorld.player.kind, GameWorld.player.id, GameWorld.player.kind, 0, GameWorld.player.health);
				}
				else
				{
					((GameScreen) Game.loadingScreen).skillFlag = false;
					Game.loadingScreen.activate();
				}
				break;
			case 123:
				// the weather: byte type (0 rain, 1 leaves, 2 snow, 3 flowers, 4 storm), byte 1
				// scattered over the view at once, short count (-1 to -4: by the view's size), short
				// seconds (0: for good)
				GameWorld.queueWeather(in.readByte(), in.readByte() == 1, in.readShort(), in.readShort());
				break;
			case 124:
				// a monster's respawn time: short id, short seconds it stays dead (-1: until the server
				// sends it again)
				Creature respawning = Creature.findByIdKind(in.readShort(), (byte) 1);
				short seconds = in.readShort();
				if (respawning instanceof Monster2)
					((Monster2) respawning).respawnSeconds = seconds;
				break;
			case 125:
				// a monster's stance: short id, byte stance (2: special mode, fought with the command
				// codes the action keys send), 6 x byte command code
				Creature fought = Creature.findByIdKind(in.readShort(), (byte) 1);
				byte stance = in.readByte();
				if (fought != null)
					fought.stance = stance;
				// The command codes are shared rather than per monster: they are read even when
				// the monster is not found, and the latest stance packet sets them.
				for (int i = 0; i < Resources.commandCodes.length; i++)
					Resources.commandCodes[i] = in.readByte();
				break;
			case 126:
				// the action bar: byte active bank, 2 banks x 5 slots x (byte state (0 a skill, 1 an
				// item, -1 empty), short skill or item id, byte potion kind)
				Hero.activeBank = in.readByte();
				// The array sizes define the wire layout: 2 banks of 5 slots.
				for (int bank = 0; bank < Hero.actionSlots.length; bank++)
					for (int slot = 0; slot < Hero.actionSlots[bank].length; slot++)
					{
						// State and id go into locals because assign takes them in the other
						// order; the potion kind is the next byte.
						byte state = in.readByte();
						short id = in.readShort();
						if (Hero.actionSlots[bank][slot] == null)
							Hero.actionSlots[bank][slot] = new ActionSlot();
						Hero.actionSlots[bank][slot].assign(id, state, in.readByte());
					}
				Quit.refresh();
				break;
			case 39:
				// sign-up: UTF text
				Game.showMessage(in.readUTF());
				break;
			case 61:
				// name tables: short n, n x UTF map point name; short m, m x UTF task item name
				WorldMapScreen.pointNames = readNames(in);
				TaskListScreen.itemNames = readNames(in);
				break;
		}
	}

	/** One part of an NPC or quest answer; the layouts are at case 23. */
	private static void readQuestPart(DataInputStream in) throws Exception
	{
		switch (in.readByte())
		{
			case 0:
				Game.showMessage(in.readUTF());
				break;
			case 1:
			{
				byte npc = in.readByte();
				Game.popup.open(null, in.readUTF(), npc, (byte) 2, false, 0);
				break;
			}
			case 2:
			{
				short kind = in.readShort();
				byte group = in.readByte();
				String title = in.readUTF();
				ObjectList rows = new ObjectList();
				for (int n = in.readByte(); n > 0; n--)
					rows.add(new Widget(in.readUTF(), 0));
				Game.popup.open(rows, 0, group, kind, title);
				break;
			}
			case 3:
				Game.respondToQuest(in.readUTF(), in.readUTF(), in.readShort(), in.readByte(), in.readByte());
				break;
			case 4:
				Quest.activeQuests.clear();
				// Arguments are read left to right, in the offer layout's order.
				for (int n = in.readByte(); n > 0; n--)
					Quest.activeQuests.add(new Quest(in.readShort(), in.readByte() == 1, in.readUTF(), in.readByte(), in.readUTF(), in.readByte(), in.readUTF()));
				// the hand-ins' text is wrapped to the menu's width: the menu is laid out first
				if (Game.screenList.size() == 0)
					Hero.buildMenuTabs();
				Quest.pendingQuests.clear();
				for (int n = in.readByte(); n > 0; n--)
					Quest.pendingQuests.add(new Quest(in.readShort(), in.readByte() == 1, in.readUTF(), in.readByte(), in.readUTF(), in.readUTF()));
				readTasks(in, Quest.questRegistry);
				readTasks(in, Quest.completedQuests);
				// Every NPC's quest mark is cleared; the marks (74) that follow set them again.
				for (int i = 0; i < GameWorld.units.size(); i++)
					if (((Creature) GameWorld.units.get(i)).kind == 2)
						((Creature) GameWorld.units.get(i)).iconFrame = 0;
				// Minimap markers are dropped too, except monsters (kind 8).
				for (int i = MiniMapRenderer.markers.size() - 1; i >= 0; i--)
					if (((Marker) MiniMapRenderer.markers.get(i)).kind != 8)
						MiniMapRenderer.markers.removeAt(i);
				break;
			case 5:
				Quest.onMonsterKilled(in.readShort());
				break;
			case 6:
				Quest.onItemCollected(in.readShort(), in.readUTF());
				break;
		}
	}

	/** Tasks (quests with counts) into the list; the layout is at case 23. */
	private static void readTasks(DataInputStream in, ObjectList list) throws Exception
	{
		// The list is cleared in place, so screens holding it see the new tasks.
		list.clear();
		for (int n = in.readByte(); n > 0; n--)
		{
			short number = in.readShort();
			boolean active = in.readByte() == 1;
			String name = in.readUTF();
			String reminder = in.readUTF();
			byte type = in.readByte();
			String description = in.readUTF();
			byte npc = in.readByte();
			short[] ids = new short[in.readByte()];
			short[] needed = new short[ids.length];
			short[] done = new short[ids.length];
			for (int i = 0; i < ids.length; i++)
			{
				ids[i] = in.readShort();
				needed[i] = in.readShort();
				done[i] = in.readShort();
			}
			list.add(new Quest(number, active, name, reminder, type, description, npc, ids, needed, done));
		}
	}

	/** Takes the unit of this kind and id out of the scene, if it is there. */
	private static void leave(int kind, int id)
	{
		// Units are matched by kind as well as id, so the same id in different kinds stays apart.
		Creature unit = Creature.findByIdKind(id, (byte) kind);
		if (unit != null)
			unit.removed = true;
	}

	/** Puts an image asked for by id into the ImageCache table of its range. */
	private static void storeImage(short id, byte[] data)
	{
		Bitmap bitmap = Bitmap.fromBytes(data);
		// 9999 is the speech bubble, which is kept apart from the tables.
		if (id == 9999)
		{
			Creature.bubbleImage = bitmap;
			return;
		}
		// The bases run from highest to lowest. The first base not above the id picks the table,
		// and the offset is the key: 7012 gives petImages key "12", and 42 gives itemImages key
		// "42".
		int[] bases = { 8500, 7000, 6000, 5500, 5000, 4000, 3000, 2000, 1000, 0 };
		Hashtable[] tables = { ShopItem.uiImages, ShopItem.petImages, ItemInfo.registry, ShopItem.mapImages, ShopItem.buffImages,
				ShopItem.effectImages, GameWorld.npcImages, ShopItem.playerImages, Monster2.monsterImages, GameWorld.itemImages };
		int range = 0;
		// A negative id runs past the last base and throws, and dispatch drops the packet.
		while (id < bases[range])
			range++;
		String key = String.valueOf(id - bases[range]);
		ImageEntry entry = (ImageEntry) tables[range].get(key);
		// An entry already waiting keeps its miss count and receives the image.
		if (entry == null)
		{
			entry = new ImageEntry();
			tables[range].put(key, entry);
		}
		entry.image = bitmap;
		// Marked as used now, in seconds, so it is not purged at once.
		entry.lastUsed = (int) (Game.currentTime / 1000L);
		if (ImageCache.isImageIdValid(id))
		{
			// The write is queued for an EventPump thread, so the frame loop does not wait on the
			// record store.
			EventPump.queue.add(new Message(id, data));
			new EventPump().startThread();
		}
	}

	/** The character list, or the creation screen when the account has none. */
	private static void showCharacters()
	{
		Game.closeDialog();
		// An account with no characters goes straight to creation.
		if (BattleScreen.characters.size() == 0)
			new TeamSelectScreen().setMode((byte) 0);
		else
			Game.home.activateFrom(Game.startScreen);
	}

	/**
	 * A character: int id, UTF name, short level, then the byte part ids: body type, head, legs,
	 * torso, face (animation phase), weapon, cloak, shield.
	 */
	private static Monster readCharacter(DataInputStream in) throws Exception
	{
		Monster unit = new Monster(in.readInt(), (byte) 0, in.readUTF(), 0, 0);
		unit.level = in.readShort();
		unit.type = in.readByte();
		unit.headId = in.readByte();
		unit.legsId = in.readByte();
		unit.torsoId = in.readByte();
		// The face byte goes through setSprites with the torso; the weapon byte follows it.
		unit.setSprites(unit.torsoId, in.readByte(), unit.weaponId);
		unit.weaponId = in.readByte();
		unit.cloakId = in.readByte();
		unit.shieldId = in.readByte();
		return unit;
	}

	/** Whether the screen is among the successors of the open screen. */
	private static boolean isUnder(Screen screen, Screen open)
	{
		// At most 20 steps down the chain, so a loop of previous screens cannot hang it. The open
		// screen itself does not count.
		for (int i = 0; open != null && i < 20; i++, open = open.previous)
			if (open.previous == screen)
				return true;
		return false;
	}

	/** One part of a social answer; the layouts are at case 35. */
	private static void readPart(DataInputStream in) throws Exception
	{
		switch (in.readByte())
		{
			case 0:
				Game.showMessage(in.readUTF());
				break;
			case 1:
				// The party is rebuilt from scratch; a count of 0 leaves no party.
				Hero.party = null;
				for (int n = in.readByte(); n > 0; n--)
				{
					String name = in.readUTF();
					short level = in.readShort();
					byte map = in.readByte();
					byte channel = in.readByte();
					// The first member, the leader, creates the party.
					if (Hero.party == null)
						Hero.party = new EntryRegistry(name, level, map, channel);
					else
						Hero.party.addEntry(name, level, map, channel);
					Hero.party.updateEntry(name, in.readShort(), in.readShort(), in.readInt(), in.readInt());
				}
				// party members get health bars in the scene
				for (int i = 0; Hero.party != null && i < GameWorld.units.size(); i++)
					Hero.party.markTarget((Creature) GameWorld.units.get(i));
				break;
			case 2:
			{
				byte mode = in.readByte();
				// the open list takes the rows; a list under the open screen is not reused, so that no
				// screen comes back as its own previous screen
				ItemListScreen list = ItemListScreen.getInstance();
				if (Game.activeScreen instanceof ItemListScreen)
					list = (ItemListScreen) Game.activeScreen;
				else if (isUnder(list, Game.activeScreen))
					list = new ItemListScreen();
				list.title = in.readUTF();
				list.page = in.readByte();
				ObjectList rows = new ObjectList();
				for (int n = in.readShort(); n > 0; n--)
					rows.add(mode == 3 ? (Object) readClan(in) : readPlayer(in));
				// The friend list is also kept as the shared list and marked loaded.
				if (mode == 0)
				{
					ItemListScreen.sharedItems = rows;
					ItemListScreen.loaded = true;
				}
				list.items = rows;
				list.open(mode);
				// An open list is not activated from itself.
				if (Game.activeScreen != list)
					list.activateFrom(Game.activeScreen);
				else
					Game.clearOverlays();
				break;
			}
			case 3:
			{
				byte mode = in.readByte();
				ItemDefinition clan = in.readByte() == 1 ? readClan(in) : null;
				// the open panel shows the clan, or closes with none; else a new panel opens over the
				// open screen
				if (Game.activeScreen instanceof CharacterInfoScreen)
				{
					((CharacterInfoScreen) Game.activeScreen).setClan(clan, mode);
					Game.clearOverlays();
				}
				else if (clan != null)
				{
					CharacterInfoScreen panel = new CharacterInfoScreen();
					panel.setClan(clan, mode);
					panel.activateFrom(Game.activeScreen);
				}
				break;
			}
			case 4:
			{
				short action = in.readShort();
				String title = in.readUTF();
				String[] labels = new String[in.readByte()];
				for (int i = 0; i < labels.length; i++)
					labels[i] = in.readUTF();
				DialogBox form = new DialogBox();
				form.showOptions(labels, new Widget(Codes.confirmLabel, 0), action, title);
				Game.activeDialog = form;
				break;
			}
			case 5:
				// Byte 0 clears the player's clan.
				GameWorld.player.clan = in.readByte() == 1 ? readClan(in) : null;
				break;
			case 6:
			{
				String name = in.readUTF();
				int x = in.readShort();
				int y = in.readShort();
				int health = in.readInt();
				int maxHealth = in.readInt();
				if (Hero.party != null)
					Hero.party.updateEntry(name, x, y, health, maxHealth);
				break;
			}
			case 7:
				readCards(in, false);
				break;
			case 8:
				Game.closeDialog();
				// Phase 1 starts the fuse animation. keep holds the old slots until it has shown
				// the result.
				FusionScreen.pendingNotice = in.readUTF();
				FusionScreen.phase = 1;
				readCards(in, true);
				break;
		}
	}

	/**
	 * A player row: the character as in the list, byte 1 online (0 offline), UTF status line, then
	 * byte 1 and the clan badge (short emblem, UTF tag, byte rank), or byte 0.
	 */
	private static Monster readPlayer(DataInputStream in) throws Exception
	{
		Monster player = readCharacter(in);
		player.category = in.readByte();
		player.label = in.readUTF();
		if (in.readByte() == 1)
		{
			player.clan = new ItemDefinition();
			// The emblem fills both ids, and the tag goes to both the badge and the player.
			player.clan.typeId = player.clan.id = in.readShort();
			player.clan.tag = player.tag = in.readUTF();
			player.clan.rank = in.readByte();
		}
		return player;
	}

	/**
	 * A clan: int id, short emblem, UTF name, UTF tag, UTF description, UTF notice, UTF leader, UTF
	 * motto, byte level, int members, int maxMembers, int score, long funds, UTF bonus, short bonus
	 * (tenths of a percent), byte rank (the player's in it: 127 leader down to 122; 0 none), byte 1
	 * locked, byte n, n stats (short icon, int amount, UTF label).
	 */
	private static ItemDefinition readClan(DataInputStream in) throws Exception
	{
		ItemDefinition clan = new ItemDefinition();
		clan.clanId = in.readInt();
		clan.typeId = clan.id = in.readShort();
		clan.name = in.readUTF();
		clan.tag = in.readUTF();
		clan.description = in.readUTF();
		clan.notice = in.readUTF();
		clan.leader = in.readUTF();
		clan.motto = in.readUTF();
		clan.level = in.readByte();
		clan.members = in.readInt();
		clan.maxMembers = in.readInt();
		clan.score = in.readInt();
		clan.funds = in.readLong();
		clan.bonusName = in.readUTF();
		clan.bonus = in.readShort();
		clan.rank = in.readByte();
		clan.locked = in.readByte() == 1;
		clan.stats = new ItemDefinition.Stat[in.readByte()];
		for (int i = 0; i < clan.stats.length; i++)
		{
			clan.stats[i] = new ItemDefinition.Stat();
			clan.stats[i].id = in.readShort();
			clan.stats[i].amount = in.readInt();
			clan.stats[i].label = in.readUTF();
		}
		return clan;
	}

	/**
	 * The bag and the worn equipment: byte n, n x item; byte m, m x (byte slot, item). An item:
	 * short id, byte category (3 equipment, 4 potion, 7 material), UTF name, short image, byte grade,
	 * byte class (4 any), byte kind (a material's: 11 the stone), byte enchant, short required
	 * level, int amount (the number on its cell), byte potion kind (0 health, 1 energy), byte
	 * sellable, byte locked, then its stats (byte k, k x (byte stat, int)).
	 */
	private static void readInventory(DataInputStream in) throws Exception
	{
		readItems(in, ShopItem.registry);
		// The worn slots are replaced as a whole.
		ShopItem.byId.clear();
		for (int n = in.readByte(); n > 0; n--)
		{
			// Hashtable needs object keys, so the slot byte is boxed.
			Byte slot = new Byte(in.readByte());
			ShopItem.byId.put(slot, readItem(in));
		}
		BattleHud.hoverTicks = 0;
	}

	/** Items: byte n, n x item (see readInventory); they replace the list's. */
	private static void readItems(DataInputStream in, ObjectList list) throws Exception
	{
		// The list is cleared in place, so screens holding it see the new items.
		list.clear();
		for (int n = in.readByte(); n > 0; n--)
			list.add(readItem(in));
	}

	/** The stock lists of the open shop's and trade's tabs, by tab type. */
	private static final Hashtable stocks = new Hashtable();

	/**
	 * A tab's stock: short m, m x stock item; it replaces the stock of the tab of that type. A stock
	 * item: the item as in the bag (its amount the number on its cell), UTF description, int price,
	 * byte currency (0 gold, 1 gems).
	 */
	private static ObjectList readStock(DataInputStream in, byte tabType) throws Exception
	{
		Byte key = new Byte(tabType);
		ObjectList stock = (ObjectList) stocks.get(key);
		// One list per tab type, so the tab and the later refills of its stock share it.
		if (stock == null)
			stocks.put(key, stock = new ObjectList());
		stock.clear();
		for (int n = in.readShort(); n > 0; n--)
		{
			ShopItem item = readItem(in);
			// Calls read left to right: the description, then the price, then the currency,
			// matching the wire.
			ShopItem offer = new ShopItem(item.id, item.imageId, item.displayName, in.readUTF(), item.amount, item.category, in.readInt(),
					item.potionKind, in.readByte(), item.sellable, item.locked);
			offer.grade = item.grade;
			offer.heroClass = item.heroClass;
			offer.kind = item.kind;
			offer.level = item.level;
			offer.components = item.components;
			// equipment shows its stats, as in the bag, rather than the description
			if (item.tooltipLines != null)
			{
				offer.tooltipLines = item.tooltipLines;
				offer.lineTypes = item.lineTypes;
				offer.panelWidth = item.panelWidth;
			}
			stock.add(offer);
		}
		return stock;
	}

	/**
	 * The card slots of the enhance and fuse screens: the bag (as in 59), the player's stats (as in
	 * -49), short the card in the centre, byte 1 the stone is in, short the left card, short the
	 * right card (cards by their id in the bag, -1 none), byte n, n x short of each material held.
	 * With keep, the slots stay as shown until the animation has shown the result (it takes the
	 * cards from the bag again and puts the next stone in).
	 */
	private static void readCards(DataInputStream in, boolean keep) throws Exception
	{
		// The cards below are looked up in the bag, so the inventory must be read first.
		readInventory(in);
		readPlayerStats(in);
		ShopItem centre = ShopItem.find(3, in.readShort());
		boolean stone = in.readByte() == 1;
		ShopItem left = ShopItem.find(3, in.readShort());
		ShopItem right = ShopItem.find(3, in.readShort());
		// The held materials update even while keep holds the slots.
		FusionScreen.maxStats = new int[in.readByte()];
		for (int i = 0; i < FusionScreen.maxStats.length; i++)
			FusionScreen.maxStats[i] = in.readShort();
		if (!keep)
		{
			FusionScreen.heroCard = centre;
			FusionScreen.confirmed = stone;
			FusionScreen.leftCard = left;
			FusionScreen.rightCard = right;
		}
	}

	private static ShopItem readItem(DataInputStream in) throws Exception
	{
		short id = in.readShort();
		byte category = in.readByte();
		String name = in.readUTF();
		short image = in.readShort();
		byte grade = in.readByte();
		byte heroClass = in.readByte();
		byte kind = in.readByte();
		byte enchant = in.readByte();
		short level = in.readShort();
		int amount = in.readInt();
		byte potionKind = in.readByte();
		byte sellable = in.readByte();
		byte locked = in.readByte();
		// a bag item has no price (a shop's stock sets it): its tooltip shows none
		ShopItem item = new ShopItem(id, name, image, enchant, grade, heroClass, category, readStats(in), kind, false, (short) 0, 0,
				(short) 0, sellable, locked);
		item.amount = amount;
		item.potionKind = potionKind;
		item.level = level;
		// The kind byte is stored both as the item's kind and as its material kind.
		item.materialKind = kind;
		return item;
	}

	/** Stat amounts: byte n, n x (byte stat, int amount). */
	private static ByteIntPair[] readStats(DataInputStream in) throws Exception
	{
		ByteIntPair[] stats = new ByteIntPair[in.readByte()];
		for (int i = 0; i < stats.length; i++)
			stats[i] = new ByteIntPair(in.readByte(), in.readInt());
		return stats;
	}

	/**
	 * The player's stats: byte class, int PK points, int mana, short free points, short skill
	 * points, 4 x (short attribute, short bonus), 5 x UTF summary values, the stats (byte n, n x
	 * (byte stat, int)), int health, max health, energy, max energy, long gold, long gems.
	 */
	private static void readPlayerStats(DataInputStream in) throws Exception
	{
		Hero hero = GameWorld.player;
		hero.heroClass = in.readByte();
		hero.power = in.readInt();
		Hero.mana = in.readInt();
		// One short sets both counts.
		Hero.freePoints = Badges.secondTabCount = in.readShort();
		Badges.thirdTabCount = in.readShort();
		// Row 0 takes each attribute, row 1 its bonus.
		for (int i = 0; i < Hero.cooldownGrid[0].length; i++)
		{
			Hero.cooldownGrid[0][i] = in.readShort();
			Hero.cooldownGrid[1][i] = in.readShort();
		}
		// The number of summary strings read is the length of labels.
		for (int i = 0; i < hero.labels.length; i++)
			hero.labels[i] = in.readUTF();
		hero.decorations = readStats(in);
		hero.health = in.readInt();
		hero.maxHealth = in.readInt();
		hero.energy = in.readInt();
		hero.maxEnergy = in.readInt();
		hero.primaryCurrency = in.readLong();
		hero.secondaryCurrency = in.readLong();
	}

	/** Hits: byte n, n hits (see readHit). */
	private static ObjectList readHits(DataInputStream in) throws Exception
	{
		ObjectList hits = new ObjectList();
		for (int n = in.readByte(); n > 0; n--)
			hits.add(readHit(in));
		return hits;
	}

	/**
	 * A hit: short id, byte kind, int amount, int remaining (hit points left), byte n, n x (byte
	 * extra effect (SkillEffect.applyHitEffects: 1 critical), int value).
	 */
	private static AttackOrder readHit(DataInputStream in) throws Exception
	{
		AttackOrder hit = new AttackOrder(in.readShort(), in.readByte());
		hit.setOffset(in.readInt(), in.readInt());
		hit.hitType = new int[in.readByte()];
		hit.hitParam = new int[hit.hitType.length];
		for (int i = 0; i < hit.hitType.length; i++)
		{
			hit.hitType[i] = in.readByte();
			hit.hitParam[i] = in.readInt();
		}
		return hit;
	}

	private static String[] readNames(DataInputStream in) throws Exception
	{
		String[] names = new String[in.readShort()];
		for (int i = 0; i < names.length; i++)
			names[i] = in.readUTF();
		return names;
	}
}
