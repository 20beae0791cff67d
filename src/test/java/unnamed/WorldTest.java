/*
 * Tests the client's world scene against a StandInServer that is started once and entered before
 * any test. The tests run in name order because each one relies on the state the earlier ones
 * leave behind: the wolf removed in g, the herb taken in k, and wherever the player was last
 * placed. Emulator helpers drive the client through keys, taps and placing. Each check compares
 * the client's units and player with the server's Unit list and Hero.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.hero;
import static unnamed.Emulator.unit;
import static unnamed.Emulator.place;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;
import javax.microedition.lcdui.Canvas;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stub.StandInServer;

/**
 * Walking by keys and taps, the position kept by the server; the players, NPCs, monsters
 * and items the stand-in sends appear, move and leave; target cycling; picking items up.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest
{
	/**
	 * Tile size in pixels (16), so 12 * T is the pixel edge of column 12.
	 */
	private static final int T = StandInServer.TILE;
	private static StandInServer server;

	@BeforeClass
	public static void start() throws Exception
	{
		server = new StandInServer();
		// With 0 the server never moves a monster by itself, so in f the only server move is the
		// test's own.
		server.wanderMillis = 0;
		server.start();
		Emulator.enterWorld(server);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}

	/** Taps the scene at a point of the map. */
	private static void tapAt(int x, int y)
	{
		// Emulator.tap takes a point on the screen, so the scene layer's position is subtracted
		// from the map point.
		Emulator.tap(x - Screen.sceneLayer.x, y - Screen.sceneLayer.y);
	}

	@Test
	public void a_theUnitsSentOnEnteringAppearAsTheirClasses()
	{
		assertEquals("Elder", unit(2, 1).name);
		assertTrue(unit(2, 1) instanceof Creature2);
		assertTrue(unit(1, 101) instanceof BattleSprite);
		assertEquals("Slime", unit(1, 101).name);
		assertTrue(unit(1, 103) instanceof BattleSprite);
		assertTrue(unit(1, 104) instanceof Monster3);
		assertTrue(unit(3, 201) instanceof GroundItem);
		// the NPC stands on a wall cell, and its image (-51) is cut into its two frames
		assertEquals(1, Game.map.tileAt(14 * T, 13 * T));
		// The server sends NPC images (ids 3000 to 3999) 32 pixels high for each frame. The Elder
		// has 2 frames, so its 64-high image gives frames 32 high.
		Emulator.waitFor(() -> ((Creature2) unit(2, 1)).frameHeight == 32);
	}

	@Test
	public void b_theKeypadWalksTheFenceStopsAndSlidesAndTheServerKeepsThePosition()
	{
		final Hero player = GameWorld.player;
		place(12 * T, 10 * T);
		// Starting at column 12, row 10, the fence at column 10 (rows 10 to 13) blocks the way
		// left. The player slides up into row 9, passes the fence, and stops at the wall in column
		// 0.
		Emulator.hold(Canvas.KEY_NUM4, 45);
		assertTrue("slid up round the fence", player.posY < 10 * T);
		assertTrue("walked past it", player.posX < 10 * T);
		assertTrue("stopped by the wall", player.posX >= T);
		// The server keeps the position from each type 4 move, so both sides agree once the last
		// move has arrived.
		Emulator.waitFor(() -> hero(server).x == player.posX && hero(server).y == player.posY);
	}

	@Test
	public void c_waterSlowsTheStep()
	{
		final Hero player = GameWorld.player;
		// Column 16, row 8 lies just south of the pond (columns 15 to 18, rows 4 to 6). Walking
		// up, rows 6 to 4 cost one pixel of the step, and above row 4 the full step comes back.
		place(16 * T + 8, 8 * T + 8);
		Game.instance.keyPressed(Canvas.KEY_NUM2);
		Emulator.waitFor(() -> player.posY < 7 * T && player.moveDy == 1 - player.speed);
		Emulator.waitFor(() -> player.posY < 4 * T && player.moveDy == -player.speed);
		Game.instance.keyReleased(Canvas.KEY_NUM2);
	}

	@Test
	public void d_aTapWalksThePathRoundTheFence()
	{
		final Hero player = GameWorld.player;
		place(12 * T + 8, 12 * T + 8);
		// The straight line west from column 12 meets the fence at column 10, so the path has to
		// bend round it.
		tapAt(8 * T + 8, 12 * T + 8);
		assertTrue("round the fence", player.pathData.length > 6);
		Emulator.waitFor(() -> player.pathData == null);
		assertTrue(Math.abs(player.posX - (8 * T + 8)) <= player.speed && Math.abs(player.posY - (12 * T + 8)) <= player.speed);
	}

	@Test
	public void e_aSpotNoPathReachesIsRefused()
	{
		place(8 * T + 8, 12 * T + 8);
		// Cell (6, 15) is closed in by the pen's walls, so no path reaches it. The message box is
		// closed afterwards so it doesn't block later taps.
		tapAt(6 * T + 8, 15 * T + 8);
		assertEquals(Codes.noPathFound, LoginScreenTest.message());
		assertNull(GameWorld.player.pathData);
		Emulator.tapButton(Codes.closeLabel);
	}

	@Test
	public void f_monstersWanderAboutTheSpotsTheServerGives() throws Exception
	{
		final StandInServer.Unit slime = server.unit(1, 101);
		final Monster2 monster = (Monster2) unit(1, 101);
		place(slime.x + 3 * T, slime.y + 3 * T);
		// The server holds the slime still, so any move here is the client's own wandering.
		Emulator.waitFor(() -> monster.posX != slime.x || monster.posY != slime.y);
		server.move(slime, slime.x + 6 * T, slime.y + 4 * T);
		Emulator.waitFor(() -> monster.targetX == slime.x && Creature.distance(monster.posX, monster.posY, slime.x, slime.y) < 90);
	}

	@Test
	public void g_aMonsterTheServerNoLongerHasLeavesAtItsKeepAlive()
	{
		final Creature wolf = unit(1, 103);
		// The client's requests are answered on other threads, so changing the list takes the same
		// lock the server uses. No leave frame is sent: the slime only goes when the client's
		// keep-alive (type 7) is answered with 0.
		synchronized (server.units)
		{
			server.units.remove(server.unit(1, 103));
		}
		Emulator.waitFor(() -> unit(1, 103) == null);
		assertFalse(GameWorld.units.contains(wolf));
	}

	@Test
	public void h_aMonsterOfANewTemplateComesWithItsTemplate() throws Exception
	{
		server.templates.add(new StandInServer.Template(9, 5, "Ghost", 80, 0));
		// spawn sends the new template (82) before the monster (83), so the client can build the
		// monster's class and hit points.
		server.spawn(server.monster(109, 9, 10 * T, 5 * T));
		Emulator.waitFor(() -> unit(1, 109) != null);
		assertTrue(unit(1, 109) instanceof Monster3);
		assertEquals(80, unit(1, 109).health);
	}

	@Test
	public void i_anotherPlayerAppearsWalksAndLeaves() throws Exception
	{
		server.accounts.put("other@example.org", "secret");
		final StandInServer.Hero other = server.create("other@example.org", "Other", 1, 1, 9, 1);
		try (Socket socket = new Socket("127.0.0.1", StandInServer.PORT))
		{
			StandInServer.Link link = new StandInServer.Link(socket.getInputStream(), socket.getOutputStream());
			// Plays a second client: the key exchange (-40), then a login (1) with a character id,
			// which puts Other in the world and shows it to the emulated client.
			link.write(-40, new byte[0]);
			link.key = link.read().data;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (String text : new String[] { "other@example.org", "secret", "", "", "", "" })
				out.writeUTF(text);
			out.write(new byte[] { 1, 0 });
			out.writeInt(other.id);
			link.write(1, bytes.toByteArray());
			Emulator.waitFor(() -> unit(0, other.id) != null);
			final Creature seen = unit(0, other.id);
			assertEquals("Other", seen.name);
			assertEquals(other.x, seen.posX);
			final int goal = other.x + 3 * T;
			bytes.reset();
			out.writeShort(other.x + 3 * T);
			out.writeShort(other.y);
			// A move three tiles east onto a walkable spot. The server stores it in other.x and
			// tells the emulated client (85).
			link.write(4, bytes.toByteArray());
			Emulator.waitFor(() -> Math.abs(seen.posX - (other.x)) <= seen.speed && other.x == goal);
		}
		// Closing the socket ends the server's session, which tells the world that Other left
		// (86).
		Emulator.waitFor(() -> unit(0, other.id) == null);
	}

	@Test
	public void j_theRightSoftKeyCyclesTheTargetsInRange()
	{
		Hero player = GameWorld.player;
		place(12 * T, 10 * T);
		Set<Creature> seen = new HashSet<>();
		for (int i = 0; i < 8; i++)
		{
			// Placed at column 12, row 10, both the herb (14, 8) and the Elder (14, 13) are in
			// range, so eight presses reach each of them.
			Emulator.key(-7);
			Creature target = GameWorld.activeUnit;
			assertNotSame(player, target);
			assertTrue(Creature.distance(target.posX, target.posY, player.posX, player.posY) <= player.range + 20);
			if (target == unit(2, 1))
				assertSame("talk on the middle key", GameWorld.getInstance().talkButton, GameWorld.getInstance().middleButton);
			seen.add(target);
		}
		assertTrue(seen.contains(unit(3, 201)));
		assertTrue(seen.contains(unit(2, 1)));
	}

	@Test
	public void k_fireOnATargetedItemPicksItUpIntoTheBag()
	{
		final Creature herb = unit(3, 201);
		place(herb.posX + T, herb.posY);
		for (int i = 0; i < 8 && GameWorld.activeUnit != herb; i++)
			Emulator.key(-7);
		// The server puts the picked-up item last in the bag, which the check below reads.
		Emulator.fire();
		Emulator.waitFor(() -> !GameWorld.units.contains(herb));
		assertEquals("Herb", server.bag(hero(server)).items.get(server.bag(hero(server)).items.size() - 1).name);
		assertNull(server.unit(3, 201));
	}

	@Test
	public void l_tappingAnItemTwiceTakesItAndARefusalLeavesItThere()
	{
		final Creature coins = unit(5, 202);
		place(coins.posX - T, coins.posY + T);
		// Targeting the Smith first makes the first tap's selection of the coins visible.
		GameWorld.activeUnit = unit(2, 2);
		tapAt(coins.posX, coins.posY - 4);
		assertSame(coins, GameWorld.activeUnit);
		// the server has the player elsewhere: too far
		hero(server).x = hero(server).y = 2 * T;
		tapAt(coins.posX, coins.posY - 4);
		assertEquals("Too far away.", LoginScreenTest.message());
		Emulator.tapButton(Codes.closeLabel);
		hero(server).x = coins.posX;
		hero(server).y = coins.posY;
		tapAt(coins.posX, coins.posY - 4);
		Emulator.waitFor(() -> !GameWorld.units.contains(coins));
		assertEquals("Gold Coins", server.bag(hero(server)).items.get(server.bag(hero(server)).items.size() - 1).name);
	}

	@Test
	public void m_aPositionTheServerRefusesIsPutBack()
	{
		final int keptX = hero(server).x, keptY = hero(server).y;
		// a gap in the fence that only the client has
		Game.map.collision[10 * StandInServer.MAP_WIDTH + 10] = 0;
		place(10 * T + 8, 10 * T + 8);
		Emulator.waitFor(() -> GameWorld.player.posX == keptX && GameWorld.player.posY == keptY);
		Game.map.collision[10 * StandInServer.MAP_WIDTH + 10] = 1;
	}
}
