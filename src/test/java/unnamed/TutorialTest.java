package unnamed;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stub.StandInServer;

/**
 * A character new to the world gets the intro text after its first load, then the
 * tutorial: the first task's answer starts it with a tip box, tips go on by their button, a step
 * that waits for the player points at its target, the menu button moves it on, the tutorial
 * entry restarts it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest
{
	private static StandInServer server;

	@BeforeClass
	public static void start() throws Exception
	{
		server = new StandInServer();
		server.accounts.put("new@example.org", "secret");
		StandInServer.Hero hero = server.create("new@example.org", "Newcomer", 0, 0, 8, 0);
		hero.tutorialMode = 0;
		// a_ checks this as isAt(0, -5), and each tip tap moves the step on by one (-5, -4, -3).
		hero.tutorialStep = -5;
		server.start();
		Emulator.start();
		Emulator.tapButton(Codes.signIn);
		LoginScreen.userField.setText("new@example.org");
		LoginScreen.passField.setText("secret");
		Emulator.tapButton(Codes.login);
		CharacterTest.waitForScreen(BattleScreen.class);
		Emulator.tapButton(Codes.enterLabel);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}

	static String[] tip()
	{
		assertNotNull("a tip box", Game.activeDialog);
		// The tests treat a dialog of mode 5 as a tip box.
		assertEquals(5, Emulator.value(Game.activeDialog, "mode"));
		return ((Widget2) Game.activeDialog).lines;
	}

	@Test
	public void a_theIntroScrollsItsTextsThenTheSceneReturnsAndTheQuestsStart()
	{
		CharacterTest.waitForScreen(ScrollingTextScreen.class);
		assertTrue(GameWorld.camera.isAt(0, -5));
		String[] lines = (String[]) Emulator.value(Game.activeScreen, "lines");
		assertTrue(Codes.introTexts[0].startsWith(lines[0]));
		// A task giver and a quest are placed by hand, so the scene has a task to answer when the
		// intro ends.
		Creature elder = new Creature2("Elder", "Task giver", (byte) 50, (byte) 1, (short) (GameWorld.player.posX + 40), (short) GameWorld.player.posY, (byte) 0, (byte) 0, (byte) 1);
		GameWorld.units.add(elder);
		Quest quest = new Quest(7, true, "Elder", 50, "1Hello, young knight.", (byte) 3, "Welcome");
		Quest.activeQuests.add(quest);
		// each text scrolls up out of view, a pixel or two a frame
		long end = System.currentTimeMillis() + 60000;
		while (Game.activeScreen instanceof ScrollingTextScreen && System.currentTimeMillis() < end)
			Emulator.frames(20);
		assertTrue(Game.activeScreen instanceof GameWorld);
		assertSame(quest, GameWorld.player.activeDialog);
	}

	@Test
	public void b_theFirstTasksAnswerStartsTheGuideWithATip()
	{
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return Game.popup.textBox != null && Game.popup.textBox.visibleLines == Game.popup.textBox.lines.length;
			}
		});
		Emulator.tapButton(Codes.continueLabel);
		Emulator.frames(3);
		assertTrue(GameWorld.camera.isAt(0, -4));
		assertEquals(Codes.tutorialTips[0][0], join(tip()));
	}

	@Test
	public void c_tipsGoOnByTheirButtonUntilAStepWaitsForThePlayer()
	{
		Emulator.tap(120, 100);
		assertTrue(GameWorld.camera.isAt(0, -3));
		assertSame(GameWorld.player, GameWorld.camera.target);
		assertEquals(Codes.tutorialTips[0][1], join(tip()));
		for (int i = 0; i < 4; i++)
			Emulator.tap(120, 100);
		assertTrue(GameWorld.camera.isAt(1, 9));
		assertEquals(Codes.tutorialTips[1][1], join(tip()));
		Emulator.tap(120, 100);
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return Game.activeDialog == null;
			}
		});
		assertTrue(GameWorld.camera.isAt(1, 9));
		assertSame(GameWorld.getInstance().menuButton, GameWorld.camera.target);
		// the blinking frame round the menu button (the left soft key) shows
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				// The frame is checked 3 px above the top edge of the soft key row.
				return pixel(Game.softKeyOffset, Game.screenHeight - Widget.defaultHeight - 3) == 0xf8f8a8;
			}
		});
	}

	@Test
	public void d_theTaskGiversAnswerAtTheLastStepEndsTheGuide()
	{
		// the guide as the server sends it for a character at its last step
		GameWorld.camera.mode = 8;
		GameWorld.camera.step = 10;
		GameWorld.camera.reset();
		Emulator.frames(2);
		assertEquals(Codes.tutorialTips[8][1], join(tip()));
		Emulator.tap(120, 100);
		assertNull(Game.activeDialog);
		assertTrue(GameWorld.camera.isAt(8, 10));
		Quest quest = new Quest(8, true, "Elder", 50, "1Well done.", (byte) 3, "Done");
		quest.start();
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return Game.popup.textBox != null && Game.popup.textBox.visibleLines == Game.popup.textBox.lines.length;
			}
		});
		Emulator.tapButton(Codes.continueLabel);
		// Mode -1 marks the guide as ended.
		assertEquals(-1, GameWorld.camera.mode);
		// back to the step the next test starts from
		GameWorld.camera.mode = 1;
		GameWorld.camera.step = 9;
		GameWorld.camera.reset();
		Emulator.frames(2);
		Emulator.tap(120, 100);
		assertTrue(GameWorld.camera.isAt(1, 9));
	}

	@Test
	public void e_theMenuButtonMovesTheGuideOnToTheBag()
	{
		GameWorld.player.decorations = new ByteIntPair[0]; // the stats list the attribute tab shows (see MenuTest)
		Emulator.leftSoftKey();
		Emulator.frames(3);
		assertSame(Game.navigator, Game.activeScreen);
		assertTrue(GameWorld.camera.isAt(2, 0));
		assertEquals(Codes.tutorialTips[2][0], join(tip()));
	}

	@Test
	public void f_theTutorialEntryOfTheSystemTabRestartsTheGuide()
	{
		Emulator.tap(120, 100);
		assertTrue(GameWorld.camera.isAt(2, 4));
		Emulator.tap(120, 100);
		assertNull(Game.activeDialog);
		for (int i = 0; i < 5; i++)
			Emulator.key(javax.microedition.lcdui.Canvas.KEY_NUM8);
		Emulator.key(javax.microedition.lcdui.Canvas.KEY_NUM6);
		Object system = ((com.dorverio.knight.ObjectList) Game.screenList.get(0)).get(5);
		com.dorverio.knight.ObjectList rows = (com.dorverio.knight.ObjectList) Emulator.value(system, "itemList");
		// The loop is bounded by the row count, so a missing tutorial entry ends it instead of
		// spinning.
		for (int i = 0; i < rows.size() && ((Integer) Emulator.value(system, "selected")).intValue() != rows.indexOf(GameWorld.getInstance().tutorialButton); i++)
			Emulator.key(javax.microedition.lcdui.Canvas.KEY_NUM8);
		Emulator.fire();
		assertTrue(GameWorld.camera.isAt(0, 0));
		assertEquals(Codes.tutorialTips[0][3], join(tip()));
	}

	static String join(String[] lines)
	{
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < lines.length; i++)
			text.append(i > 0 ? " " : "").append(lines[i]);
		return text.toString();
	}

	/** The colour a player sees at x, y. */
	static int pixel(int x, int y)
	{
		// The whole frame is painted into a 240×320 image, and one pixel is read from it.
		javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(240, 320);
		Game.instance.paint(img.getGraphics());
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The alpha is dropped so the result compares with 0xRRGGBB values.
		return rgb[0] & 0xffffff;
	}
}
