package unnamed;

import static org.junit.Assert.*;

import com.dorverio.knight.Bitmap;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stub.StandInServer;

/**
 * The corner minimap (tiles, layers, the star key, scrolling), the marks the stand-in
 * sends (type 74), the big minimap and the locked world map. The art is blank, so the tests give
 * the minimap sheets one colour per tile code and per icon frame, and look at the pixels.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniMapTest
{
	/**
	 * One colour per tile code, in the order sheet() stacks them: code 0 is grass, 1 is wall and 2
	 * is water.
	 */
	private static final int GRASS = 0xFF00A000, WALL = 0xFF808080, WATER = 0xFF0000FF;

	/**
	 * One server and one world serve the whole class. The tests run by name, and each one starts
	 * from the state the one before it left, such as the wolf's move or the player's walk.
	 */
	private static StandInServer server;

	@BeforeClass
	public static void start() throws Exception
	{
		server = new StandInServer();
		server.start();
		Emulator.enterWorld(server);
		Config.tileSheet = sheet(new int[] { GRASS, WALL, WATER });
		// There are 13 icon frames, 0 to 12, each in its own colour. The world map image below
		// takes icon(13), so its cursor is never confused with an icon.
		int[] icons = new int[13];
		for (int i = 0; i < icons.length; i++)
			icons[i] = icon(i);
		ButtonBar.mapIcons = new MapImage(sheet(icons), (short) 3, (short) 3);
		// Set by hand to the number of frames stacked in the sheet, 13.
		ButtonBar.mapIcons.frameCount = icons.length;
		WorldMapScreen.mapImage = new MapImage(sheet(new int[] { icon(13) }), (short) 3, (short) 3);
		// the map again, so that the minimap image is drawn with these tiles
		final Bitmap before = MiniMapRenderer.mapImage;
		// The minimap image was already drawn with the blank art. A new 40 x 24 map redraws it
		// with the sheets set above, and the wait ends once the image object has been replaced.
		server.changeMap(40, 24);
		Emulator.waitFor(() -> MiniMapRenderer.mapImage != before);
		Emulator.frames(10);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}

	@Test
	public void a_theCornerMinimapShowsTheMapAroundThePlayer()
	{
		MiniMapRenderer minimap = Game.miniMap;
		assertEquals(2, MiniMapRenderer.scale);
		assertEquals(25, minimap.width);
		assertEquals(20, minimap.height);
		// centred on the player's tile (20, 12): tiles 8 to 32 and 2 to 21 show
		assertEquals(16, minimap.viewport.x);
		assertEquals(4, minimap.viewport.y);
		int[] screen = screen();
		assertEquals(WATER, corner(screen, 15, 5));
		assertEquals(GRASS, corner(screen, 11, 10));
		// The player's tile shows the icon frame whose number is its facing.
		assertEquals(icon(GameWorld.player.facing), corner(screen, 20, 12));
	}

	@Test
	public void b_markersQuestNpcsMonstersPartyAndTheCursorShow()
	{
		// an NPC and two monsters in view (their spawns are WorldTest's), a party member on this map
		GameWorld.addUnit(new Creature2("Elder", "", (byte) 7, (byte) 0, (short) (22 * 16), (short) (8 * 16), (byte) 1, (byte) 1, (byte) 1));
		GameWorld.addUnit(new Creature(9, (byte) 1, "Wolf", 26 * 16, 14 * 16));
		GameWorld.addUnit(new Creature(10, (byte) 1, "Wolf", 12 * 16, 16 * 16));
		Hero.party = new EntryRegistry(GameWorld.player.name, (short) 0, (byte) StandInServer.MAP_ID, (byte) 0);
		Hero.party.addEntry("Friend", (short) 0, (byte) StandInServer.MAP_ID, (byte) 0);
		Hero.party.updateEntry("Friend", 14 * 16, 6 * 16, 10, 10);
		server.questNpcs.put(7, new int[] { 22 * 16 + 12, 8 * 16 });
		server.trackedMonsters.add(9);
		server.questGoal = new int[] { 30, 6, StandInServer.MAP_ID };
		server.sendMarks();
		// The marks arrive after sendMarks returns, so the test waits for both. The two extra
		// frames then let them be drawn.
		Emulator.waitFor(() -> MiniMapRenderer.markers.size() == 2);
		Emulator.frames(2);
		int[] screen = screen();
		assertEquals(icon(4), corner(screen, 22, 8)); // the quest NPC, frame 4 + its quest icon (none)
		assertEquals(icon(12), corner(screen, 26, 14)); // the followed monster's mark
		assertEquals(icon(11), corner(screen, 12, 16)); // a monster (the map's mode is 2)
		assertEquals(icon(10), corner(screen, 14, 6)); // the party member
		// The cursor is checked one pixel above and left of the tile's corner, at (59, 11) in the
		// map image.
		assertEquals(icon(13), minimap(screen, 30 * 2 - 1, 6 * 2 - 1)); // the cursor at the quest's goal, tile (30, 6)
		// Cleared so that the party member's mark is not drawn in the later tests.
		Hero.party = null;
	}

	@Test
	public void c_aMonsterMarkMovesInPlace()
	{
		Creature wolf = Creature.findByIdKind(9, (byte) 1);
		wolf.posX = 28 * 16;
		server.questNpcs.clear();
		server.sendMarks();
		// Mark 1 is the followed wolf's. Its x changes in place and the count stays 2, even with
		// the quest NPCs cleared.
		Emulator.waitFor(() -> ((Marker) MiniMapRenderer.markers.get(1)).x == 28 * 16);
		assertEquals(2, MiniMapRenderer.markers.size());
	}

	@Test
	public void d_theStarKeyHidesAndShowsTheMinimap()
	{
		Emulator.key(Canvas.KEY_STAR);
		assertFalse(MiniMapRenderer.visible);
		// With the minimap hidden, grass no longer shows where the tile was.
		assertNotEquals(GRASS, corner(screen(), 11, 10));
		Emulator.key(Canvas.KEY_STAR);
		assertEquals(GRASS, corner(screen(), 11, 10));
	}

	@Test
	public void e_theMinimapScrollsWithThePlayer()
	{
		Game.instance.keyPressed(Canvas.KEY_NUM6);
		Emulator.waitFor(() -> GameWorld.player.posX >= 28 * 16);
		Game.instance.keyReleased(Canvas.KEY_NUM6);
		// the window follows to its right end: tiles 15 to 39
		Emulator.waitFor(() -> Game.miniMap.viewport.x == 30);
		assertEquals(WALL, corner(screen(), 39, 10));
	}

	@Test
	public void f_theBigMinimapGrowsToTheMapAndAKeyOrATouchClosesIt()
	{
		// opened as the system tab's Mini-map item opens it (GameMenu command 15; the tab is MenuTest's)
		MiniMapPopup popup = MiniMapPopup.getInstance();
		popup.activate();
		Emulator.frames(6);
		assertSame(popup, Game.activeScreen);
		// the whole map at 3 pixels a tile, in the top right corner
		assertEquals(40, Emulator.value(popup, "currentWidth"));
		assertEquals(24, Emulator.value(popup, "currentHeight"));
		int[] screen = screen();
		// Pixel index = x + y * 240, with x = 120 + tileX * 3 and y = tileY * 3.
		assertEquals(WATER, screen[(120 + 16 * 3) + 5 * 3 * 240]);
		assertEquals(WALL, screen[(120 + 39 * 3) + 10 * 3 * 240]);
		assertEquals(icon(11), screen[(120 + 12 * 3) + 16 * 3 * 240]);
		Emulator.fire();
		Emulator.waitFor(() -> Game.activeScreen instanceof GameWorld);
		popup.activate();
		Emulator.frames(6);
		// (200, 30) lies inside the big minimap, which spans 120 to 240 across and 0 to 72 down.
		Emulator.tap(200, 30);
		Emulator.waitFor(() -> Game.activeScreen instanceof GameWorld);
	}

	@Test
	public void g_onAMapNoLargerThanTheCornerTheBigMinimapStillCloses()
	{
		// At 24 x 20 the map is no larger than the 25 x 20 corner, so the popup has nothing to
		// grow to.
		server.changeMap(24, 20);
		Emulator.waitFor(() -> Game.miniMap.width == 24);
		MiniMapPopup.getInstance().activate();
		Emulator.frames(3);
		assertEquals(24, Emulator.value(MiniMapPopup.getInstance(), "currentWidth"));
		Emulator.fire();
		Emulator.waitFor(() -> Game.activeScreen instanceof GameWorld);
	}

	@Test
	public void h_theWorldMapIsLocked()
	{
		Screen scene = Game.activeScreen;
		new WorldMapScreen().activateFrom(scene);
		Emulator.frames(1);
		// The current screen stays, and only a message opens.
		assertSame(scene, Game.activeScreen);
		assertEquals("Chức năng bản đồ đang tạm khóa.", LoginScreenTest.message());
	}

	/** A sheet of 3 x 3 frames stacked in one column, one colour each. */
	private static Bitmap sheet(int[] colours)
	{
		// Each frame is 9 pixels, and frame i covers pixels 9i to 9i + 8. With 3 colours that
		// gives 27 pixels, a 3 x 9 image.
		int[] pixels = new int[9 * colours.length];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = colours[i / 9];
		Bitmap bitmap = new Bitmap();
		bitmap.image = Image.createRGBImage(pixels, 3, 3 * colours.length, true);
		return bitmap;
	}

	private static int icon(int frame)
	{
		// Red is 40 + 15 * frame, from 40 for frame 0 to 235 for frame 13. It stays below 256, and
		// so distinct, only up to frame 14.
		return 0xFF000000 | (40 + frame * 15) << 16 | 0x30;
	}

	/** What the player sees, painted between two frames. */
	private static int[] screen()
	{
		Emulator.frames(1);
		Emulator.sleep(15);
		// The size must be 240 x 320, since the pixel indexing in this class uses a row stride of
		// 240.
		Image image = Image.createImage(240, 320);
		Game.instance.paint(image.getGraphics());
		int[] pixels = new int[240 * 320];
		image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
		return pixels;
	}

	/** The corner minimap's pixel at a tile. */
	private static int corner(int[] screen, int tileX, int tileY)
	{
		return minimap(screen, tileX * 2, tileY * 2);
	}

	/** The corner minimap's pixel at a point of its map image (the box's top-left is at 190, 0). */
	private static int minimap(int[] screen, int x, int y)
	{
		// The box is 50 pixels wide (25 tiles at 2 pixels), so 190 puts its right edge at 240. The
		// viewport offset turns map image pixels into box pixels.
		return screen[190 + x - Game.miniMap.viewport.x + (y - Game.miniMap.viewport.y) * 240];
	}
}
