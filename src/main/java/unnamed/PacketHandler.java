package unnamed;

import com.dorverio.knight.Bitmap;
import java.io.DataInputStream;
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
			PacketStream packet = (PacketStream) this.inbox.elementAt(0);
			this.inbox.removeElementAt(0);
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

	private static void connectionLost()
	{
		Game.session = null;
		Game.startScreen.activate();
		Game.showMessage(Codes.connectionLost);
	}

	private static void handle(byte type, DataInputStream in) throws Exception
	{
		switch (type)
		{
			case 1:
				// login: byte 0, UTF reason (refused); byte 1, UTF account name, byte n, n characters
				// (the list); byte 2 (entering the world with the chosen character)
				byte result = in.readByte();
				if (result == 0)
				{
					Game.showMessage(in.readUTF());
				}
				else if (result == 1)
				{
					Game.session = in.readUTF();
					LoginScreen.saveCredentials();
					BattleScreen.units.clear();
					for (int n = in.readByte(); n > 0; n--)
						BattleScreen.units.add(readCharacter(in));
					showCharacters();
				}
				else
				{
					Game.closeDialog();
					Game.loadingScreen.activate();
				}
				break;
			case 14:
				// character created: byte 1 and the character, or byte 0 and UTF reason
				if (in.readByte() == 1)
				{
					BattleScreen.units.add(readCharacter(in));
					showCharacters();
				}
				else
				{
					Game.showMessage(in.readUTF());
				}
				break;
			case 2:
				// the player's character: the character as in the list, then short x, short y (pixels),
				// int health, int maxHealth, int energy, int maxEnergy, long gold, long gems
				Monster unit = readCharacter(in);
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
				GameWorld.player = hero;
				GameWorld.units.clear();
				GameWorld.units.add(hero);
				break;
			case 3:
				// the map: short id, byte width, byte height (tiles), then per cell, row by row, the
				// collision code (0 free, 1 wall, 2 water) and the tile image (0 = none)
				GameMap map = new GameMap();
				map.id = in.readShort();
				map.widthTiles = in.readByte();
				map.heightTiles = in.readByte();
				map.tileIds = new int[map.widthTiles * map.heightTiles];
				map.tiles = new int[map.tileIds.length];
				for (int i = 0; i < map.tileIds.length; i++)
				{
					map.tileIds[i] = in.readByte();
					map.tiles[i] = in.readByte();
				}
				map.grid = new byte[map.widthTiles][map.heightTiles];
				Game.map = map;
				Screen.sceneLayer.setBounds(map.widthTiles * Config.tileSize - Game.viewWidth, map.heightTiles * Config.tileSize - Game.viewHeight, 0, 0);
				Game.playerMarker.layout();
				break;
			case 8:
				// the world is ready: the loading screen goes on to the scene
				GameScreen.debugFlag = true;
				((GameScreen) Game.loadingScreen).skillFlag = true;
				ChatState.ready = true;
				break;
			case -52:
				// a body part: byte kind, short variant, int n, n bytes of PNG, short m, m bytes of
				// frame table (3 rows x columns x (x, y, w, h), then 4 x 6 offset pairs)
				String key = in.readByte() + "_" + in.readShort();
				byte[] png = new byte[in.readInt()];
				in.readFully(png);
				byte[] table = new byte[in.readShort()];
				in.readFully(table);
				PartSprite.cache.put(key, new PacketData(Bitmap.fromBytes(png), table));
				break;
			case 100:
				// stat definitions (on entering): short n, n x (UTF name, byte format (1: hundredths
				// of a percent), byte font)
				ShopItem.names = new String[in.readShort()];
				ShopItem.formats = new byte[ShopItem.names.length];
				ShopItem.values = new byte[ShopItem.names.length];
				for (int i = 0; i < ShopItem.names.length; i++)
				{
					ShopItem.names[i] = in.readUTF();
					ShopItem.formats[i] = in.readByte();
					ShopItem.values[i] = in.readByte();
				}
				break;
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
					card.category = in.readShort();
					card.power = in.readByte();
					card.levels = new int[in.readByte()];
					for (int i = 0; i < card.levels.length; i++)
						card.levels[i] = in.readInt();
				}
				InventoryTab.sellMultiplier = in.readShort();
				InventoryTab.priceBase = in.readShort();
				InventoryTab.levelDivisor = in.readShort();
				InventoryTab.bonusPercent = in.readShort();
				InventoryTab.priceCap = in.readShort();
				InventoryTab.value = in.readInt();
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
					skill.tier = in.readByte();
					skill.name = in.readUTF();
					skill.description = in.readUTF();
					skill.slot = in.readByte();
					skill.iconId = in.readByte();
					skill.quality = in.readByte();
					skill.value = in.readShort();
					skill.requiredLevel = in.readShort();
					Hero.unitLevels[skill.tier] = in.readByte();
					Hero.unitTierOffsets[skill.tier] = in.readByte();
					Hero.unitTypeIds[skill.tier] = in.readByte();
					skill.effects = new FrameData[in.readByte()];
					for (int i = 0; i < skill.effects.length; i++)
					{
						FrameData level = skill.effects[i] = new FrameData();
						level.left = in.readShort();
						level.top = in.readShort();
						level.right = in.readShort();
						level.bottom = in.readShort();
						level.offsetX = in.readShort();
						level.offsetY = in.readShort();
						level.width = in.readInt();
						level.height = in.readInt();
						level.flags = in.readByte();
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
				readPlayer(in);
				break;
			case 11:
			case 18:
			case 32:
				// an item equipped (11), dropped or sold (18), used (32): the inventory, then the
				// player's stats
				readInventory(in);
				readPlayer(in);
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
					ShopItem item = (ShopItem) ShopItem.registry.get(i);
					if (item.id == itemId && item.tooltipLines == null)
						item.wrapText(text);
				}
				InventoryScreen.pendingStats = readStats(in);
				for (int i = 0; i < InventoryScreen.statValues.length; i++)
					InventoryScreen.statValues[i] = in.readUTF();
				InventoryScreen.compareStats = InventoryScreen.pendingStats;
				break;
			case 71:
				// broadcast message sent (answer to 71): UTF text, then the player's stats
				Game.showMessage(in.readUTF());
				readPlayer(in);
				break;
			/* cases of later slices go above this line */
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

	/** The character list, or the creation screen when the account has none. */
	private static void showCharacters()
	{
		Game.closeDialog();
		if (BattleScreen.units.size() == 0)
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
		unit.setSprites(unit.torsoId, in.readByte(), unit.weaponId);
		unit.weaponId = in.readByte();
		unit.cloakId = in.readByte();
		unit.shieldId = in.readByte();
		return unit;
	}

	/**
	 * The bag and the worn equipment: byte n, n x item; byte m, m x (byte slot, item). An item:
	 * short id, byte category (3 equipment, 4 potion), UTF name, short image, byte grade, byte
	 * class (4 any), byte kind, byte enchant, short required level, int amount (the number on its
	 * cell), byte potion kind (0 health, 1 energy), byte sellable, byte locked, then its stats
	 * (byte k, k x (byte stat, int)).
	 */
	private static void readInventory(DataInputStream in) throws Exception
	{
		ShopItem.registry.clear();
		for (int n = in.readByte(); n > 0; n--)
			ShopItem.registry.add(readItem(in));
		ShopItem.byId.clear();
		for (int n = in.readByte(); n > 0; n--)
		{
			Byte slot = new Byte(in.readByte());
			ShopItem.byId.put(slot, readItem(in));
		}
		BattleHud.counter = 0;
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
		ShopItem item = new ShopItem(id, name, image, enchant, grade, heroClass, category, readStats(in), kind, false, (short) 0, level,
				(short) 0, sellable, locked);
		item.sellPrice = amount;
		item.slotType = potionKind;
		item.level = level;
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
	private static void readPlayer(DataInputStream in) throws Exception
	{
		Hero hero = GameWorld.player;
		hero.heroClass = in.readByte();
		hero.power = in.readInt();
		Hero.mana = in.readInt();
		Hero.freePoints = Badges.secondTabCount = in.readShort();
		Badges.thirdTabCount = in.readShort();
		for (int i = 0; i < Hero.cooldownGrid[0].length; i++)
		{
			Hero.cooldownGrid[0][i] = in.readShort();
			Hero.cooldownGrid[1][i] = in.readShort();
		}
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

	private static String[] readNames(DataInputStream in) throws Exception
	{
		String[] names = new String[in.readShort()];
		for (int i = 0; i < names.length; i++)
			names[i] = in.readUTF();
		return names;
	}
}
