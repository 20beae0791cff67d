/*
 * Signs in with an account that has no characters, creates one and enters the world, all against
 * one local server. The tests run in name order on shared client state. Besides creation, they
 * cover the character list's part images, going back to login, time-outs on the loading screen and
 * on a wait box, decoration frames, images kept in the record store, and the image-cache sweep.
 * Time-outs are forced by writing private timers through reflection rather than by waiting the
 * real time.
 */
package unnamed;

import static org.junit.Assert.*;

import com.dorverio.knight.TextBox;
import java.lang.reflect.Field;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stub.StandInServer;

/**
 * An account with no characters gets the creation screen; a created character shows in
 * the list, drawn with its parts; choosing it enters the loading screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CharacterTest
{
	private static StandInServer server;

	@BeforeClass
	public static void start() throws Exception
	{
		server = new StandInServer();
		// The account is registered before the server starts, so the login in this setup succeeds;
		// the form's fields are filled straight through LoginScreen's static fields.
		server.accounts.put("player@example.org", "secret");
		server.start();
		Emulator.start();
		Emulator.tapButton(Codes.signIn);
		LoginScreen.userField.setText("player@example.org");
		LoginScreen.passField.setText("secret");
		Emulator.tapButton(Codes.login);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}

	static void waitForScreen(final Class type)
	{
		// Polls until the active screen is an instance of the given class.
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return type.isInstance(Game.activeScreen);
			}
		});
	}

	@Test
	public void a_anAccountWithoutCharactersOpensTheCreationScreen()
	{
		// An account without characters lands on TeamSelectScreen rather than the character list.
		waitForScreen(TeamSelectScreen.class);
		assertEquals(0, BattleScreen.characters.size());
	}

	@Test
	public void b_aShortNameIsRefusedAndAGoodOneCreatesTheCharacter()
	{
		// browse: the next figure by its name button, the next body by the keys
		TeamSelectScreen screen = (TeamSelectScreen) Game.activeScreen;
		int member = ((Integer) Emulator.value(screen, "selectedIndex")).intValue();
		// The name button moves the selection to the next of four figures and wraps: from 3 it
		// goes to 0.
		Emulator.tapButton(Codes.classNames[member]);
		assertEquals((member + 1) % 4, ((Integer) Emulator.value(screen, "selectedIndex")).intValue());
		// Key 8 moves down a row and key 6 moves across, which leaves the cursor on row 1.
		Emulator.key(javax.microedition.lcdui.Canvas.KEY_NUM8);
		Emulator.key(javax.microedition.lcdui.Canvas.KEY_NUM6);
		assertEquals(1, ((Integer) Emulator.value(screen, "cursorRow")).intValue());
		TextBox name = (TextBox) Emulator.value(Game.activeScreen, "nameField");
		Emulator.tap(name.x + 5, name.y + 5);
		// Three letters are refused as too short.
		Emulator.type("Kim");
		Emulator.tapButton(Codes.createLabel);
		assertEquals(Codes.nameTooShort, LoginScreenTest.message());
		Emulator.tapButton(Codes.closeLabel);
		Emulator.tap(name.x + 5, name.y + 5);
		// The field keeps the earlier text, so this appends to it and makes the full name the
		// assertions below expect.
		Emulator.type("berly");
		Emulator.tapButton(Codes.createLabel);
		waitForScreen(BattleScreen.class);
		assertEquals(1, BattleScreen.characters.size());
		Creature hero = (Creature) BattleScreen.characters.get(0);
		assertEquals("Kimberly", hero.name);
		// The server stored the character under the account as well.
		assertEquals("Kimberly", server.characters.get("player@example.org").get(0).name);
		assertTrue(hero.torsoId >= 0 && hero.headId >= 0);
	}

	@Test
	public void bb_theListDrawsThePartsTheServerSends()
	{
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				// The part cache is keyed by "2_" plus the torso id; the wait ends once that entry
				// has an image source.
				PacketData part = (PacketData) PartSprite.cache.get("2_" + ((Creature) BattleScreen.characters.get(0)).torsoId);
				return part != null && part.source != null;
			}
		});
	}

	@Test
	public void c_backFromTheListReturnsToLoginAndSignsInAgain()
	{
		Emulator.tapButton(Codes.backLabel);
		assertSame(Game.startScreen, Game.activeScreen);
		// Going back to login also drops the connection. The next login reuses the fields filled
		// in during setup.
		assertFalse(NetworkClient.getInstance().isConnected());
		Emulator.tapButton(Codes.login);
		waitForScreen(BattleScreen.class);
	}

	@Test
	public void cc_theLoadingScreenTimesOutAfter180sAndItsRetryReturnsToLogin() throws Exception
	{
		// holdWorld keeps the server from sending the world, so the loading screen stays up.
		server.holdWorld = true;
		Emulator.tapButton(Codes.enterLabel);
		waitForScreen(GameScreen.class);
		Emulator.frames(20);
		assertSame(Game.loadingScreen, Game.activeScreen);
		Field start = GameScreen.class.getDeclaredField("startTime");
		start.setAccessible(true);
		// Setting startTime 181 seconds into the past crosses the 180-second limit without
		// waiting.
		start.setLong(Game.loadingScreen, Game.currentTime - 181000L);
		Emulator.waitFor(() -> Game.activeDialog != null && Codes.timeoutTitle.equals(LoginScreenTest.message()));
		Emulator.tapButton(Codes.timeoutRetryLabel);
		assertSame(Game.startScreen, Game.activeScreen);
		// with the link gone the session is gone too, and the loading screen gives way to login
		Emulator.tapButton(Codes.login);
		waitForScreen(BattleScreen.class);
		Emulator.tapButton(Codes.enterLabel);
		waitForScreen(GameScreen.class);
		// Stopping the server during loading loses the link, and losing the link clears the
		// session.
		server.stop();
		Emulator.waitForLostLink();
		assertNull(Game.session);
		Emulator.tapButton(Codes.closeLabel);
		// The server is restored so the later tests can enter the world.
		server.holdWorld = false;
		server.start();
		Emulator.tapButton(Codes.login);
		waitForScreen(BattleScreen.class);
	}

	@Test
	public void d_choosingTheCharacterLoadsTheWorldWithItsMapAndPlayer()
	{
		Creature chosen = (Creature) BattleScreen.characters.get(0);
		Emulator.fire(); // Play
		waitForScreen(GameWorld.class);
		assertEquals(chosen.id, BattleScreen.lastSelected);
		assertEquals(chosen.id, GameWorld.player.id);
		assertEquals(StandInServer.MAP_WIDTH, Game.map.widthTiles);
		assertEquals(1, Game.map.tileAt(0, 0));
		// The player starts on the middle column of the map, counted in tiles and converted to
		// pixels.
		assertEquals(StandInServer.MAP_WIDTH / 2 * StandInServer.TILE, GameWorld.player.posX);
		assertTrue(GameWorld.units.contains(GameWorld.player));
	}

	@Test
	public void e_theMapsDecorationsPlay()
	{
		// The map brings two decorations. The wait ends when the first one's frame index moves on.
		assertEquals(2, Config.sceneEntities.length);
		final AnimatedEffect loop = (AnimatedEffect) Config.sceneEntities[0];
		final int frame = ((Integer) Emulator.value(loop, "frameIndex")).intValue();
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return ((Integer) Emulator.value(loop, "frameIndex")).intValue() != frame;
			}
		});
	}

	@Test
	public void f_imagesComeFromTheServerAndAreKeptInTheRecordStore()
	{
		// the Elder's icon (NPC image 1, asked for as 3001) arrives and is saved
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return MathUtil.loadRecord("image3001") != null;
			}
		});
		// at the next start the record store answers instead of the server
		GameWorld.npcImages.clear();
		assertNotNull(ImageCache.getNpcImage((short) 1).image);
	}

	@Test
	public void g_monsterImagesUnusedFor300sAreDroppedOnTheTwoMinuteSweep()
	{
		ImageEntry stale = new ImageEntry(), fresh = new ImageEntry();
		// lastUsed counts seconds; 301 seconds old is past the 300-second limit, while the fresh
		// entry is current.
		stale.lastUsed = (int) (Game.currentTime / 1000L) - 301;
		fresh.lastUsed = (int) (Game.currentTime / 1000L);
		GameWorld.npcImages.put("stale", stale);
		GameWorld.npcImages.put("fresh", fresh);
		// Setting the frame counter just short of the sweep's frame lets the sweep run within a
		// few frames instead of after two minutes.
		Game.frameCounter = 2398;
		Emulator.waitFor(() -> !GameWorld.npcImages.containsKey("stale"));
		assertSame(fresh, GameWorld.npcImages.get("fresh"));
	}

	/** The client drops a link that hangs (as its connect watchdog does) while a request waits, and the wait times out. */
	private static void timeOutWithoutALink() throws Exception
	{
		// Drops the link, opens a wait box, and pushes its tick count to 1200 so the box counts as
		// timed out.
		NetworkClient.getInstance().disconnect();
		Game.showLoading();
		Field ticks = ModalScreen.class.getDeclaredField("tickCount");
		ticks.setAccessible(true);
		ticks.setInt(Game.activeDialog, 1200);
		Emulator.waitFor(() -> Codes.timeoutTitle.equals(LoginScreenTest.message()));
	}

	@Test
	public void h_aWaitBoxLeftWithoutALinkTimesOutItsBackGoesToLoginAndItsRetrySignsInAgain() throws Exception
	{
		timeOutWithoutALink();
		// Back from the time-out goes to login and leaves no dialog open.
		Emulator.tapButton(Codes.backLabel);
		assertSame(Game.startScreen, Game.activeScreen);
		assertNull(Game.activeDialog);
		Emulator.tapButton(Codes.login);
		waitForScreen(BattleScreen.class);
		Emulator.tapButton(Codes.enterLabel);
		waitForScreen(GameWorld.class);
		timeOutWithoutALink();
		// Retry signs in again with the kept session and builds a new Hero, which the wait below
		// detects by identity.
		final Hero before = GameWorld.player;
		Emulator.tapButton(Codes.retryLabel);
		Emulator.waitFor(() -> Game.activeScreen instanceof GameWorld && GameWorld.player != before);
		assertEquals("player@example.org", Game.session);
		assertTrue(NetworkClient.getInstance().isConnected());
	}
}
