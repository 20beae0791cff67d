/*
 * Fights the server's monsters through the client's controls. The server starts with wandering,
 * crits, monster strikes and regeneration all at zero, and two monsters respawn after two seconds,
 * so hits and hit points are predictable; tests switch these on only where they need them and
 * restore them afterwards. The tests run in name order on one world: skills learned and bar slots
 * set early are used later, and the death and return to town in h to j replace GameWorld.player.
 * Requests are counted from a mark with sent(), and floating texts and effects are found by
 * polling the scene.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.hero;
import static unnamed.Emulator.unit;

import com.dorverio.knight.ObjectList;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import javax.microedition.lcdui.Canvas;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stub.StandInServer;

/**
 * Attacks and skills from the action bar against the stand-in's monsters, their hits and
 * effects, deaths, loot and respawns, the dash, the monsters striking back, the player's death and
 * the death choices, potions from the bar, auto-fight, special mode, weather and the bomber.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest
{
	/**
	 * Tile size in pixels; positions below are given in tiles times T.
	 */
	private static final int T = StandInServer.TILE;
	private static StandInServer server;

	@BeforeClass
	public static void start() throws Exception
	{
		server = new StandInServer();
		server.wanderMillis = 0;
		server.critPercent = 0;
		server.strikeMillis = 0;
		server.regenMillis = 0;
		// Only these two monsters respawn after 2 seconds, so the deaths in tests c and p come
		// back quickly.
		server.unit(1, 101).respawnSeconds = 2;
		server.unit(1, 105).respawnSeconds = 2;
		server.start();
		Emulator.enterWorld(server);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}

	/**
	 * Puts the player on a spot, next to nothing it is fighting, with its target; again when a step
	 * of the game's thread under way wrote its old place back.
	 */
	private static void place(int x, int y, Creature target)
	{
		Hero player = GameWorld.player;
		do
		{
			// The path and pending action are cleared so the player does not walk off on an old
			// order.
			player.pathData = null;
			player.pendingAction = -1;
			player.posX = player.homeX = player.prevX = x;
			player.posY = player.homeY = player.prevY = y;
			// The server's copy of the hero is moved too, so both sides agree on the new spot.
			hero(server).x = x;
			hero(server).y = y;
			GameWorld.activeUnit = target;
			Emulator.frames(3);
		}
		while (Creature.distance(player.posX, player.posY, x, y) > 2 * T);
	}

	/** The requests of a type the server got since a mark (its count of requests then). */
	private static int sent(int mark, int type)
	{
		int count = 0;
		// The server thread appends requests, so counting is done under its lock.
		synchronized (server.requests)
		{
			for (int i = mark; i < server.requests.size(); i++)
				if (server.requests.get(i) == type)
					count++;
		}
		return count;
	}

	/** Waits for a floating text over the scene. */
	private static void waitText(final String text)
	{
		Emulator.waitFor(() -> {
			ObjectList texts = (ObjectList) Emulator.value(GameWorld.getInstance(), "textEffects");
			for (int i = 0; i < texts.size(); i++)
				if (text.equals(Emulator.value(texts.get(i), "text")))
					return true;
			return false;
		});
	}

	/** Waits for a skill effect of the type in the scene. */
	private static void waitEffect(int type)
	{
		waitEffect(SkillEffect.class, type);
	}

	/** Waits for an effect of the class and type in the scene. */
	private static void waitEffect(final Class kind, final int type)
	{
		Emulator.waitFor(() -> {
			// An effect matches only when both its class and its effectType match.
			for (int i = 0; i < GameWorld.animations.size(); i++)
				if (kind.isInstance(GameWorld.animations.get(i)) && ((Animation2) GameWorld.animations.get(i)).effectType == type)
					return true;
			return false;
		});
	}

	@Test
	public void a_theFireKeyWalksIntoReachStrikesAndShowsTheHit()
	{
		final Creature slime = unit(1, 101);
		place(slime.posX + 4 * T, slime.posY + 2 * T, slime);
		int mark = server.requests.size();
		// the slime roams round its spot: the nearest the player came to it
		final int[] nearest = { Integer.MAX_VALUE };
		Emulator.fire();
		Emulator.waitFor(() -> {
			nearest[0] = Math.min(nearest[0], Creature.distance(slime.posX, slime.posY, GameWorld.player.posX, GameWorld.player.posY));
			return server.unit(1, 101).hp < 30;
		});
		assertEquals(1, sent(mark, 9));
		// Reach is 40 pixels, plus 12 of slack for the slime's movement.
		assertTrue("walked into reach", nearest[0] <= 40 + 12);
		waitText("-25");
		// 30 hit points minus the 25 hit leaves 5.
		assertEquals(5, slime.health);
		waitEffect(21);
		assertTrue("the skill cools down", Hero.unitCooldowns[0].remaining > 0);
	}

	@Test
	public void b_aSkillForSeveralTargetsAlsoHitsTheMonstersNearItsTarget() throws Exception
	{
		server.spawn(server.monster(111, 1, 25 * T, 12 * T));
		server.spawn(server.monster(112, 1, 26 * T, 12 * T));
		// Skill 0 is raised to three targets and the client waits until its table shows the
		// change; afterwards it is set back to one.
		server.skill(0).targets = 3;
		server.sendSkills(hero(server));
		Emulator.waitFor(() -> unit(1, 112) != null && GameTables.findById(0) != null && GameTables.findById(0).effects[0].maxTargets == 3);
		place(25 * T, 14 * T, unit(1, 111));
		Emulator.waitFor(() -> Hero.unitCooldowns[0].remaining <= 0);
		Emulator.fire();
		Emulator.waitFor(() -> server.unit(1, 111).hp < 30 && server.unit(1, 112).hp < 30);
		// Both monsters take the hit and drop from 30 to 5.
		Emulator.waitFor(() -> unit(1, 111).health == 5 && unit(1, 112).health == 5);
		server.skill(0).targets = 1;
		server.sendSkills(hero(server));
	}

	@Test
	public void c_aMonsterAtNoHitPointsDiesDropsGoldAndComesBack()
	{
		final Creature slime = unit(1, 101);
		// The slime kept 5 hit points from test a, so one more 25 hit kills it.
		place(slime.posX + 2 * T, slime.posY, slime);
		Emulator.waitFor(() -> Hero.unitCooldowns[0].remaining <= 0);
		Emulator.fire();
		Emulator.waitFor(() -> slime.state == 4);
		waitText("-25");
		// Killing the slime drops gold, seen as unit kind 5 with id 300; state 4 is dead, and the
		// respawn brings it back at 30.
		Emulator.waitFor(() -> unit(5, 300) != null);
		assertEquals(0, server.unit(1, 101).hp);
		Emulator.waitFor(() -> slime.state != 4 && slime.health == 30);
		Emulator.waitFor(() -> server.unit(1, 101).hp == 30);
	}

	@Test
	public void d_aLearnedSkillOnItsKeyCostsEnergyPlaysItsEffectAndCoolsDown() throws Exception
	{
		server.skill(1).level = 1;
		server.sendSkills(hero(server));
		// Bar slot [0][0] takes skill 1, which key 1 casts.
		server.bar(hero(server))[0][0] = new int[] { 0, 1, 0 };
		server.sendBar(hero(server));
		Emulator.waitFor(() -> Hero.unitLevels[1] == 1 && Hero.actionSlots[0][0].itemId == 1);
		final Creature wolf = unit(1, 103);
		place(wolf.posX + 5 * T, wolf.posY, wolf);
		int energy = GameWorld.player.energy, mark = server.requests.size(), x = GameWorld.player.posX;
		Emulator.key(Canvas.KEY_NUM1);
		waitEffect(28);
		// The second press comes during the cooldown and must not send a second strike.
		Emulator.key(Canvas.KEY_NUM1);
		Emulator.waitFor(() -> server.unit(1, 103).hp < 60);
		// The skill costs 6 energy, on the client and on the server alike.
		assertEquals(energy - 6, GameWorld.player.energy);
		assertEquals(energy - 6, server.bag(hero(server)).energy);
		assertEquals("no second strike while it cools down", 1, sent(mark, 9));
		// The player moved less than a tile, which shows the skill struck from range.
		assertTrue("struck from afar", Math.abs(x - GameWorld.player.posX) < T);
	}

	@Test
	public void e_withoutEnoughEnergyTheSkillIsRefused()
	{
		final Creature wolf = unit(1, 103);
		place(wolf.posX + 5 * T, wolf.posY, wolf);
		Emulator.waitFor(() -> Hero.unitCooldowns[1].remaining <= 0);
		int energy = GameWorld.player.energy;
		// 3 energy is below the skill's cost of 6, so the cast is refused; the real energy is then
		// put back.
		GameWorld.player.energy = 3;
		Emulator.key(Canvas.KEY_NUM1);
		assertEquals(Codes.MSG_NOT_ENOUGH_ENERGY, LoginScreenTest.message());
		Emulator.tapButton(Codes.closeLabel);
		GameWorld.player.energy = energy;
	}

	@Test
	public void f_aBuffOnTheBarIsCastOnThePlayerWith6() throws Exception
	{
		place(30 * T, 5 * T, null);
		// Bar slot [0][1] is fired by key 3; with no target, the buff is cast on the player.
		server.bar(hero(server))[0][1] = new int[] { 0, 2, 0 };
		server.sendBar(hero(server));
		Emulator.waitFor(() -> Hero.actionSlots[0][1].itemId == 2);
		int mark = server.requests.size();
		Emulator.key(Canvas.KEY_NUM3);
		waitEffect(52);
		Emulator.waitFor(() -> sent(mark, 6) == 1);
	}

	@Test
	public void g_theDashMovesThePlayerOntoTheTargetAndSendsItsPath() throws Exception
	{
		server.skills.add(new StandInServer.Skill(3, "Charge", "Rushes at a foe.", 0, 1, 120, 12, 5));
		// The dash is cast with the hero set to type 1; the finally block and the lines after it
		// put type 0 back.
		hero(server).parts[0] = 1;
		GameWorld.player.type = 1;
		server.sendSkills(hero(server));
		server.bar(hero(server))[0][1] = new int[] { 0, 3, 0 };
		server.sendBar(hero(server));
		Emulator.waitFor(() -> Hero.actionSlots[0][1].itemId == 3 && Hero.unitLevels[3] == 1);
		final Creature wolf = unit(1, 103);
		// the wolf on open ground: a step of the dash onto an NPC's spot is refused and sets the player
		// back; seen by no one, it goes there at once
		place(3 * T, 20 * T, null);
		server.move(server.unit(1, 103), 32 * T, 8 * T);
		try
		{
			Emulator.waitFor(() -> Creature.distance(wolf.posX, wolf.posY, 32 * T, 8 * T) < 2 * T);
			place(wolf.posX + 5 * T, wolf.posY, wolf);
			Emulator.waitFor(() -> GameWorld.player.state == 0); // the buff's cast is over
			int mark = server.requests.size(), x = GameWorld.player.posX;
			Emulator.key(Canvas.KEY_NUM3);
			waitEffect(27);
			// The dash sends its path in several type-4 requests, and the wait lasts until the
			// server's position matches the client's.
			Emulator.waitFor(() -> sent(mark, 4) > 3 && hero(server).x == GameWorld.player.posX && hero(server).y == GameWorld.player.posY);
			// Dashing at the wolf moved the player more than three tiles left.
			assertTrue("dashed at the target", GameWorld.player.posX < x - 3 * T);
		}
		finally
		{
			// The finally block puts the wolf back on its own spot even when the test fails,
			// because later tests look for it there.
			place(3 * T, 20 * T, null);
			server.move(server.unit(1, 103), 17 * T, 17 * T);
			Emulator.waitFor(() -> Creature.distance(wolf.posX, wolf.posY, 17 * T, 17 * T) < 2 * T);
		}
		hero(server).parts[0] = 0;
		GameWorld.player.type = 0;
		server.sendSkills(hero(server));
	}

	@Test
	public void h_aMonsterHitStrikesBackUntilThePlayerDies() throws Exception
	{
		final Creature wolf = unit(1, 103);
		final Hero player = GameWorld.player;
		place(wolf.posX + 2 * T, wolf.posY, wolf);
		server.unit(1, 103).hp = 60;
		// Monster strikes are switched on only for this test.
		server.strikeMillis = 300;
		Emulator.waitFor(() -> Hero.unitCooldowns[0].remaining <= 0);
		Emulator.fire();
		waitText("-10");
		Emulator.waitFor(() -> player.health == server.bag(hero(server)).health && player.health < 100);
		// 5 health on the server lets the next strike kill the player.
		server.bag(hero(server)).health = 5;
		Emulator.waitFor(() -> player.state == 4);
		server.strikeMillis = 0;
		assertEquals(0, player.health);
		assertEquals(Codes.REVIVE, GameWorld.getInstance().leftButton.text);
		assertEquals(Codes.RETURN_TO_TOWN, GameWorld.getInstance().rightButton.text);
	}

	@Test
	public void i_reviveSends31AndThePlayerStandsUpWithHalfHisHealth()
	{
		int mark = server.requests.size();
		Emulator.tapButton(Codes.REVIVE);
		Emulator.waitFor(() -> GameWorld.player.state != 4);
		assertEquals(1, sent(mark, 31));
		// Revive raises the player with half of 100 health.
		assertEquals(50, GameWorld.player.health);
		assertNull(Game.activeDialog);
		waitEffect(58);
	}

	@Test
	public void j_returnToTownAsksFirstThenEntersTheWorldThereWithFullHealth() throws Exception
	{
		server.hurt(hero(server), 1000);
		Emulator.waitFor(() -> GameWorld.player.state == 4);
		// The first tap only shows a prompt; the second confirms the return.
		Emulator.tapButton(Codes.RETURN_TO_TOWN);
		assertEquals(Codes.RETURN_PROMPT, LoginScreenTest.message());
		int mark = server.requests.size();
		final Hero dead = GameWorld.player;
		// This entry is planted to show that entering the world again empties the image cache.
		GameWorld.npcImages.put("left behind", new ImageEntry());
		Emulator.tapButton(Codes.RETURN_TO_TOWN);
		Emulator.waitFor(() -> Game.activeScreen instanceof GameWorld && GameWorld.player != dead);
		assertFalse("entering again clears the caches", GameWorld.npcImages.containsKey("left behind"));
		// Returning to town also sends request 31.
		assertEquals(1, sent(mark, 31));
		assertEquals(StandInServer.MAP_WIDTH / 2 * T, GameWorld.player.posX);
		assertEquals(0, GameWorld.player.state);
	}

	@Test
	public void k_aPotionOnTheBarHealsByTheAnswerAndCoolsDownForTwoSeconds() throws Exception
	{
		final Hero player = GameWorld.player;
		server.hurt(hero(server), 60);
		// 100 - 60 = 40. The potion then heals 50, up to 90.
		Emulator.waitFor(() -> player.health == 40);
		int mark = server.requests.size();
		Emulator.key(Canvas.KEY_NUM9);
		Emulator.waitFor(() -> player.health == 90);
		server.hurt(hero(server), 30);
		Emulator.waitFor(() -> player.health == 60);
		// The second press falls inside the two-second cooldown, so no request 32 goes out.
		Emulator.key(Canvas.KEY_NUM9);
		assertEquals(1, sent(mark, 32));
		Emulator.sleep(2000);
		Emulator.key(Canvas.KEY_NUM9);
		// After the cooldown the potion from 60 ends at 100.
		Emulator.waitFor(() -> player.health == 100);
		assertEquals(2, sent(mark, 32));
	}

	@Test
	public void l_autoFightSeeksTheNearestMonsterRotatesTheSlotsAndWalksBackToTheRallyPoint()
	{
		final Hero player = GameWorld.player;
		final Creature bat = unit(1, 104);
		place(bat.posX + 6 * T, bat.posY, null);
		int mark = server.requests.size(), energy = player.energy;
		Hero.rallyX = player.posX;
		Hero.rallyY = player.posY;
		// Mode 1 switches auto-fight on, with the rally point set where the player stands.
		Hero.movementMode = 1;
		try
		{
			Emulator.waitFor(() -> bat.state == 4);
			assertSame(bat, GameWorld.activeUnit);
			assertTrue(sent(mark, 9) >= 2);
			assertTrue("Fire Ball took its turn", player.energy < energy);
			// far from a rally point with no monster near it (those of test b included): back there
			Hero.movementMode = 0;
			place(23 * T, 2 * T, null);
			Hero.rallyX = 37 * T + 8;
			Hero.rallyY = T + 8;
			Hero.movementMode = 1;
			Emulator.waitFor(() -> Creature.distance(player.posX, player.posY, Hero.rallyX, Hero.rallyY) <= T);
			assertTrue("finished effects make room for new ones", GameWorld.animations.size() < 20);
		}
		finally
		{
			// -1 in the finally block keeps auto-fight from driving the player in later tests.
			Hero.movementMode = -1;
		}
	}

	@Test
	public void m_anotherPlayersAttackPlaysOnTheSlimeAndCountsEvenOffScreen() throws Exception
	{
		server.accounts.put("other@example.org", "secret");
		final StandInServer.Hero other = server.create("other@example.org", "Other", 1, 1, 9, 1);
		final Creature slime = unit(1, 101);
		try (Socket socket = new Socket("127.0.0.1", StandInServer.PORT))
		{
			StandInServer.Link link = new StandInServer.Link(socket.getInputStream(), socket.getOutputStream());
			// A second client logs in over a raw socket. The first reply supplies the link key,
			// and the login frame carries the account, the password, four empty strings, two bytes
			// and the character id.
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
			// far away, off the screen: the slime's hit points still follow
			place(30 * T, 18 * T, null);
			// The attack is sent twice: once with the player far away, where only the slime's
			// health must follow, and once near, where the kill must show its effect and text.
			link.write(9, new byte[] { 0, 1, 0, 101 });
			Emulator.waitFor(() -> slime.health == 5);
			place(slime.posX + 2 * T, slime.posY, null);
			link.write(9, new byte[] { 0, 1, 0, 101 });
			waitEffect(21);
			waitText("-25");
			Emulator.waitFor(() -> slime.state == 4);
		}
	}

	@Test
	public void n_inSpecialModeTheKeysSendTheServersCommandCodes()
	{
		final Creature wolf = unit(1, 103);
		server.specialMode(server.unit(1, 103), true);
		Emulator.waitFor(() -> wolf.stance == 2);
		place(wolf.posX + 2 * T, wolf.posY, wolf);
		int mark = server.requests.size(), hp = server.unit(1, 103).hp;
		// the key again while no command went out
		final String commands = Creature.commandText;
		Emulator.waitFor(() -> {
			if (Creature.commandText == commands)
				Emulator.key(Canvas.KEY_NUM1);
			return Creature.commandText != commands;
		});
		Emulator.waitFor(() -> server.unit(1, 103).hp == hp - StandInServer.COMMAND_DAMAGE);
		// In special mode the key sends command -28 and no ordinary attack request (type 9).
		assertEquals(1, sent(mark, -28));
		assertEquals(0, sent(mark, 9));
		waitText("-" + StandInServer.COMMAND_DAMAGE);
		server.specialMode(server.unit(1, 103), false);
		Emulator.waitFor(() -> wolf.stance == 0);
	}

	@Test
	public void o_theWeatherMessageStartsItAndItEndsAfterItsTime()
	{
		server.setWeather(new int[] { 0, 1, -1, 1 });
		Emulator.waitFor(() -> GameWorld.weatherEffects.size() == 1);
		final WeatherEffect rain = (WeatherEffect) GameWorld.weatherEffects.get(0);
		final int drops = rain.particles.size();
		assertEquals(0, rain.type);
		assertTrue(drops > 0);
		// after its second the drops that fall out of the view are not replaced
		Emulator.waitFor(() -> rain.finished && rain.particles.size() < drops);
		// The finished rain is removed so the count for the storm starts from zero.
		GameWorld.weatherEffects.remove(rain);
		// a storm: lightning strikes until it ends
		server.setWeather(new int[] { 4, 0, 250, 1 });
		waitEffect(86);
		Emulator.waitFor(() -> GameWorld.weatherEffects.size() == 0);
		// Clearing the weather keeps it from touching later tests.
		server.setWeather(null);
	}

	@Test
	public void p_aDeadBomberSmokesAndBurstsWhenItComesBack()
	{
		final Creature imp = unit(1, 105);
		assertTrue(imp instanceof Bomber);
		place(imp.posX + 5 * T, imp.posY, imp);
		Emulator.waitFor(() -> Hero.unitCooldowns[1].remaining <= 0);
		Emulator.key(Canvas.KEY_NUM1);
		Emulator.waitFor(() -> imp.state == 4);
		// The dead bomber smokes (effect 36), then effect 81 plays, and it bursts (effect 39) when
		// it comes back with 30 health.
		waitEffect(Effect.class, 36);
		waitEffect(81);
		waitEffect(Effect.class, 39);
		assertEquals(30, imp.health);
		assertTrue(imp.state != 4);
	}

	@Test
	public void q_autoFightTriesAMonsterNoPathReachesOnceAndNotAgain() throws Exception
	{
		// the player in the closed pen, with the energy for the bar's skills: no path leads out
		server.bag(hero(server)).energy = 50;
		server.sendVitals(hero(server));
		Emulator.waitFor(() -> GameWorld.player.energy == 50);
		place(6 * T + 8, 15 * T + 8, null);
		Hero.rallyX = GameWorld.player.posX;
		Hero.rallyY = GameWorld.player.posY;
		Hero.movementMode = 1;
		try
		{
			// each box names the monster given up (the target then); none is tried twice
			java.util.List<Creature> tried = new java.util.ArrayList<>();
			Emulator.waitFor(() -> Game.activeDialog instanceof ModalScreen);
			// Over five seconds, each no-path box is matched to the target auto-fight gave up, and
			// no target may appear twice.
			for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Emulator.frames(1))
				if (Game.activeDialog instanceof ModalScreen && Codes.noPathFound.equals(LoginScreenTest.message()) && GameWorld.activeUnit != null)
				{
					assertFalse("tried again", tried.contains(GameWorld.activeUnit));
					tried.add(GameWorld.activeUnit);
					Emulator.tapButton(Codes.closeLabel);
				}
			assertFalse(tried.isEmpty());
		}
		finally
		{
			Hero.movementMode = -1;
		}
	}

	@Test
	public void r_energyBelowASkillsCostComesBackOverTime() throws Exception
	{
		server.bag(hero(server)).energy = 2;
		server.sendVitals(hero(server));
		Emulator.waitFor(() -> GameWorld.player.energy == 2);
		// Regeneration is switched on only while this test waits for energy to climb from 2 back
		// to the skill's cost of 6.
		server.regenMillis = 100;
		try
		{
			Emulator.waitFor(() -> GameWorld.player.energy >= 6);
		}
		finally
		{
			server.regenMillis = 0;
		}
	}
}
