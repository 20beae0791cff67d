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
			case 74:
				// the tutorial's state, on entering the world: byte mode (-1 none), byte step
				GameWorld.camera.mode = in.readByte();
				GameWorld.camera.step = in.readByte();
				GameWorld.camera.reset();
				break;
			case 54:
				// the leave request's answer: short x, short y (pixels), the place the player is put back at
				GameWorld.dialogOpen = false;
				GameWorld.player.posX = in.readShort();
				GameWorld.player.posY = in.readShort();
				GameWorld.player.stopMoving();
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

	private static String[] readNames(DataInputStream in) throws Exception
	{
		String[] names = new String[in.readShort()];
		for (int i = 0; i < names.length; i++)
			names[i] = in.readUTF();
		return names;
	}
}
