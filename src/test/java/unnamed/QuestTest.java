package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.hero;
import static unnamed.Emulator.place;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stub.StandInServer;

/**
 * Talking to NPCs (their menus, words and wares), quest talks answered with 52, the quest
 * marks, and the counts of the quests under way, against the stand-in's quests.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuestTest
{
	private static final int T = StandInServer.TILE;
	private static StandInServer server;
	private static Creature elder, smith, peddler;

	@BeforeClass
	public static void start() throws Exception
	{
		server = new StandInServer();
		server.wanderMillis = 0;
		server.start();
		Emulator.enterWorld(server);
		// Kind 2 is an NPC. The tests below use kind 1 for monsters and kind 3 for items on the
		// ground.
		elder = Creature.findByIdKind(1, (byte) 2);
		smith = Creature.findByIdKind(2, (byte) 2);
		peddler = Creature.findByIdKind(5, (byte) 2);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}

	private static int sent(int type)
	{
		int count = 0;
		// The list is locked while counting, the same list object the server's requests are kept
		// in.
		synchronized (server.requests)
		{
			for (int request : server.requests)
				if (request == type)
					count++;
		}
		return count;
	}

	/** Walks up to the monster and strikes it with the fire key until it dies. */
	private static void kill(int id)
	{
		final Creature monster = Creature.findByIdKind(id, (byte) 1);
		// The player stands two tiles to the right of the monster.
		place(monster.posX + 2 * T, monster.posY);
		GameWorld.activeUnit = monster;
		Emulator.waitFor(() -> {
			// The key is pressed only once the first cooldown is over, so no press lands while the
			// attack cannot fire.
			if (Hero.unitCooldowns[0].remaining <= 0)
				Emulator.fire();
			// State 4 means the monster has died.
			return monster.state == 4;
		});
	}

	/**
	 * Puts the player at x, y (pixels), selects the NPC with a tap (again while it is not selected)
	 * and presses the middle key.
	 */
	private static void talkTo(Creature npc, int x, int y)
	{
		place(x, y);
		Emulator.waitFor(() -> {
			if (GameWorld.activeUnit != npc)
				Emulator.tap(npc.posX - Screen.sceneLayer.x, npc.posY - 4 - Screen.sceneLayer.y);
			return GameWorld.activeUnit == npc;
		});
		Emulator.fire();
	}

	private static void talkToTheElder()
	{
		talkTo(elder, 16 * T, 14 * T);
	}

	/** The text of the open message box. */
	private static String said()
	{
		assertTrue(Game.popup.isShown);
		return String.join(" ", Game.popup.textBox.lines);
	}

	/** Chooses the quest from the NPC's quest menu. */
	private static void chooseQuest(String name)
	{
		Emulator.tapButton(Codes.questMenuLabel);
		com.dorverio.knight.ObjectList rows = (com.dorverio.knight.ObjectList) Emulator.value(Game.popup, "items");
		int row = 0;
		// The loop has no bound, so a name missing from the menu runs past the last row.
		while (!((Widget) rows.get(row)).text.equals(name))
			row++;
		Emulator.tapRow(row);
	}

	/** Goes on with "Continue" once each step's text has shown, until the talk ends. */
	private static void talkThrough()
	{
		// The loop ends when the box closes or a request dialog opens.
		while (Game.popup.isShown && Game.activeDialog == null)
		{
			// Pressing Continue while the text is still showing only completes the text (see d_),
			// so the test waits for every line first.
			Emulator.waitFor(() -> Game.popup.textBox.visibleLines == Game.popup.textBox.lines.length);
			Emulator.tapButton(Codes.continueLabel);
		}
	}

	@Test
	public void b_theMiddleKeyOpensTheEldersMenuAndTalkShowsItsWordsAndMarksIt()
	{
		// No mark shows until an NPC has been talked to.
		assertEquals(0, MiniMapRenderer.markers.size());
		talkToTheElder();
		// the player turns to the Elder, on its left; its message box has its words and options
		assertEquals(2, GameWorld.player.facing);
		assertEquals("Good day, traveller.", said());
		assertEquals(1, Emulator.value(Game.popup, "itemKind"));
		Emulator.tapButton("Talk");
		Emulator.waitFor(() -> said().startsWith("I have work for you."));
		// the box shows the Elder's icon and name
		assertEquals(1, Emulator.value(Game.popup, "itemKind"));
		assertEquals((byte) 2, Emulator.value(Game.popup, "itemCode"));
		assertEquals(1, sent(23));
		Emulator.tapButton(Codes.closeLabel);
		// met, the Elder is marked as having quests on offer (1), over it and on the minimaps
		Emulator.waitFor(() -> MiniMapRenderer.markers.size() == 1);
		assertEquals(1, elder.iconFrame);
		assertEquals(1, ((Marker) MiniMapRenderer.markers.get(0)).kind);
		assertEquals(0, smith.iconFrame);
	}

	@Test
	public void c_thePeddlersWaresOpenOnTalkAndARowChosenBuysIt()
	{
		// no mana: talking is no attack, so no "no mana" message
		Hero.mana = 0;
		talkTo(peddler, 10 * T, 5 * T);
		assertNull(Game.activeDialog);
		Emulator.waitFor(() -> Game.popup.isShown && PopupMenu.popupMode == 0);
		// The count of 23 covers the whole class, so it includes the Elder's talk in b_.
		assertEquals("one press talks once", 2, sent(23));
		assertEquals("Peddler: 20 gold each.", Emulator.value(Game.popup, "popupTitle"));
		Emulator.tapRow(0);
		// 1000 - 20 = 980 for one potion.
		Emulator.waitFor(() -> GameWorld.player.primaryCurrency == 980);
		assertEquals("Here is your Red Potion. You have 980 gold left.", said());
		assertEquals(6, server.bag(hero(server)).find(5).amount);
		Emulator.tapButton(Codes.closeLabel);
	}

	@Test
	public void d_aQuestsTalkGoesInTurnsAndItsRequestAcceptedTakesIt()
	{
		talkToTheElder();
		chooseQuest("Slime Trouble");
		assertTrue(said().startsWith("Slimes have crept"));
		// Continue while the text still shows only finishes it
		Emulator.tapButton(Codes.continueLabel);
		assertTrue(said().startsWith("Slimes have crept"));
		// The first Continue only completed the text, which is now fully shown. The second one
		// moves to the next step.
		assertEquals(Game.popup.textBox.lines.length, Game.popup.textBox.visibleLines);
		Emulator.tapButton(Codes.continueLabel);
		// the player's step: the box shows the player
		assertEquals("Can I help?", said());
		// On the player's step, itemKind holds the player's id and itemCode is 0.
		assertEquals(GameWorld.player.id, Emulator.value(Game.popup, "itemKind"));
		assertEquals((byte) 0, Emulator.value(Game.popup, "itemCode"));
		talkThrough();
		assertEquals("Hunt two slimes for the Elder? Reward: 100 gold.", String.join(" ", Game.activeDialog.lines));
		Emulator.tapButton(Codes.acceptLabel);
		Emulator.waitFor(() -> Quest.questRegistry.size() == 1);
		assertEquals("Quest taken: Slime Trouble. The Elder wants two slimes slain.", LoginScreenTest.message());
		Quest hunt = (Quest) Quest.questRegistry.get(0);
		assertEquals("Slime Trouble", hunt.name);
		assertEquals(0, hunt.counts[0]);
		assertNotNull(server.questLog(hero(server)).taken.get(2));
		Emulator.tapButton(Codes.closeLabel);
	}

	@Test
	public void e_aTalkQuestIsDoneWhenItsTalkEnds()
	{
		talkToTheElder();
		chooseQuest("Village News");
		talkThrough();
		// no request: the talk's end sends 52 itself
		Emulator.waitFor(() -> Quest.completedQuests.size() == 1);
		assertEquals("Village News is complete. You get 10 gold.", LoginScreenTest.message());
		assertEquals("Village News", ((Quest) Quest.completedQuests.get(0)).name);
		// 980 + 10 = 990.
		assertEquals(990, GameWorld.player.primaryCurrency);
		Emulator.tapButton(Codes.closeLabel);
	}

	@Test
	public void f_slimesKilledCountAndTheFullHuntIsHandedInAtTheElder() throws Exception
	{
		kill(101);
		Emulator.waitFor(() -> Game.activeDialog != null);
		assertEquals("Hunted Slime: 1/2", LoginScreenTest.message());
		Emulator.tapButton(Codes.closeLabel);
		kill(102);
		// full: the hunt is to be handed in, and the Elder's mark says so
		Emulator.waitFor(() -> Quest.pendingQuests.size() == 1);
		assertEquals("Hunted Slime: 2/2", LoginScreenTest.message());
		Emulator.tapButton(Codes.closeLabel);
		assertEquals(0, Quest.questRegistry.size());
		// its talk in the tasks tab is wrapped to the menu's width, not word by word
		assertTrue(((Quest) Quest.pendingQuests.get(0)).lines[0].indexOf(' ') > 0);
		// Icon frame 3 marks a quest ready to hand in, where frame 1 marks one on offer.
		Emulator.waitFor(() -> elder.iconFrame == 3);
		talkToTheElder();
		chooseQuest("Slime Trouble");
		assertEquals("The slimes are dealt with.", said());
		talkThrough();
		// a hand-in's request has an OK only
		Emulator.tapButton(Codes.okLabel);
		Emulator.waitFor(() -> Quest.completedQuests.size() == 2);
		assertEquals("Slime Trouble is complete. You get 100 gold.", LoginScreenTest.message());
		// 990 + 100 = 1090.
		assertEquals(1090, GameWorld.player.primaryCurrency);
		Emulator.tapButton(Codes.closeLabel);
		// the hand-in's menu entry (row 0 of the quests to hand in) chosen once that list is empty does nothing
		assertEquals(0, Quest.pendingQuests.size());
		// This calls the hand-in entry directly with the list empty. It must not throw.
		elder.onOwnerCommand(1, 0);
	}

	/** Goes to the item on the ground and taps it twice: targeted, then taken. */
	private static void pickUp(int id)
	{
		Creature item = Creature.findByIdKind(id, (byte) 3);
		place(item.posX + T, item.posY);
		Emulator.tap(item.posX - Screen.sceneLayer.x, item.posY - 4 - Screen.sceneLayer.y);
		Emulator.tap(item.posX - Screen.sceneLayer.x, item.posY - 4 - Screen.sceneLayer.y);
		Emulator.waitFor(() -> Game.activeDialog != null);
	}

	@Test
	public void g_aHerbTakenAsksForTheHerbQuestTheNextCountsAndTheQuestBoxDropsIt()
	{
		// a herb, and the herb quest is on offer: the server asks whether to take it
		pickUp(201);
		assertEquals("Bring the Elder two herbs? Reward: 50 gold.", String.join(" ", Game.activeDialog.lines));
		Emulator.tapButton(Codes.acceptLabel);
		Emulator.waitFor(() -> Quest.questRegistry.size() == 1);
		Emulator.tapButton(Codes.closeLabel);
		// Herb 201 was taken before the quest, so only this one counts, giving 1/2.
		pickUp(203);
		assertEquals("Collected Herb: 1/2", LoginScreenTest.message());
		Emulator.tapButton(Codes.closeLabel);
		// the tasks tab: the quest's box shows its count, and Take/Drop drops it
		Emulator.leftSoftKey();
		BattleHud tab = (BattleHud) ((com.dorverio.knight.ObjectList) Game.screenList.get(0)).get(0);
		// The tasks tab is the fifth cell down in the bar opened by the left soft key.
		Emulator.tap(tab.leftMargin + BattleHud.cellGap + 4, Game.screenHeight / 5 + BattleHud.cellSize * 4 + 4);
		TaskListScreen tasks = (TaskListScreen) ((com.dorverio.knight.ObjectList) Game.screenList.get(0)).get(Game.navigator.pageIndex);
		int rowHeight = ((Integer) Emulator.value(tasks, "rowHeight")).intValue();
		// The tap lands in the middle of the second row of the list, the quest's row.
		Emulator.tap(tasks.contentX + 30, tasks.contentY + 4 + rowHeight + rowHeight / 2);
		assertTrue(LoginScreenTest.message().endsWith("Herb: 1/2"));
		Emulator.tapButton(Codes.questActionLabel);
		// The action is pressed twice, and the quest is dropped only after the second press.
		Emulator.tapButton(Codes.questActionLabel);
		Emulator.waitFor(() -> Quest.questRegistry.size() == 0);
		assertEquals("Herbs for the Elder", ((Quest) Quest.activeQuests.get(0)).name);
		assertNull(server.questLog(hero(server)).taken.get(3));
	}
}
