package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stub.StandInServer;

/**
 * The leave request, a lost link, logging out and signing in again, a link out and
 * quitting, as a player does them from the menu's tabs and the login screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LogoutTest
{
	private static StandInServer server;
	/** What the host was asked to do, as its log tells. */
	private static final StringBuffer hostLog = new StringBuffer();

	@BeforeClass
	public static void start() throws Exception
	{
		server = new StandInServer();
		server.start();
		Emulator.enterWorld(server);
		// the host goes back to its launcher when the MIDlet ends, instead of ending the test's JVM
		java.lang.reflect.Field exit = org.microemu.app.Common.class.getDeclaredField("exitOnMIDletDestroy");
		exit.setAccessible(true);
		exit.setBoolean(org.microemu.MIDletBridge.getMicroEmulator(), false);
		// Collects every host log message; test d finds the platform request in it.
		org.microemu.log.Logger.addAppender(new org.microemu.log.LoggerAppender()
		{
			public void append(org.microemu.log.LoggingEvent event)
			{
				hostLog.append(event.getMessage()).append('\n');
			}
		});
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}

	/** Opens the menu (or stays in it) and enters tab page (5 System, 6 Options) with the row of the button selected; fire then presses it. */
	static void menuRow(int page, Widget button)
	{
		GameWorld.player.decorations = new ByteIntPair[0]; // the stats list the attribute tab shows (see MenuTest)
		if (Game.activeScreen != Game.navigator)
			Emulator.leftSoftKey();
		assertSame(Game.navigator, Game.activeScreen);
		// Mode 1 means the focus is inside a tab; key 4 hands it back to the tab column so 8 and 2
		// move between tabs.
		if (BattleHud.mode == 1)
			Emulator.key(Canvas.KEY_NUM4); // out of the tab, to the tab column
		while (Game.navigator.pageIndex != page)
			Emulator.key(Game.navigator.pageIndex < page ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
		// Key 6 moves the focus into the tab.
		Emulator.key(Canvas.KEY_NUM6);
		Object tab = ((com.dorverio.knight.ObjectList) Game.screenList.get(0)).get(page);
		com.dorverio.knight.ObjectList rows = (com.dorverio.knight.ObjectList) Emulator.value(tab, "itemList");
		assertTrue(rows.contains(button));
		// Presses down until the tab's selection is on the button's row. The loop stops after
		// rows.size() presses even if that row is never reached.
		for (int i = 0; i < rows.size() && ((Integer) Emulator.value(tab, "selected")).intValue() != rows.indexOf(button); i++)
			Emulator.key(Canvas.KEY_NUM8);
	}

	static void signInAgain()
	{
		CharacterTest.waitForScreen(LoginScreen.class);
		// A message box, such as the lost-link one, may still be over the login form.
		Game.closeDialog();
		LoginScreen.userField.setText("tester@example.org");
		LoginScreen.passField.setText("secret");
		Emulator.tapButton(Codes.login);
		CharacterTest.waitForScreen(BattleScreen.class);
		Emulator.tapButton(Codes.enterLabel);
		CharacterTest.waitForScreen(GameWorld.class);
		assertEquals("Tester", GameWorld.player.name);
	}

	@Test
	public void a_leaveSendsItsRequestShowsItsBoxAndTheAnswerPutsThePlayerBack()
	{
		// Moves him 48 px off, so waiting for START_X sees the answer put him back.
		GameWorld.player.posX += 48;
		menuRow(6, GameWorld.getInstance().leaveButton);
		Emulator.fire();
		assertEquals(Codes.leaveSentText, LoginScreenTest.message());
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return GameWorld.player.posX == StandInServer.START_X;
			}
		});
		assertFalse(GameWorld.dialogOpen);
		Emulator.tapButton(Codes.okButtonLabel);
		assertNull(Game.activeDialog);
	}

	@Test
	public void b_logOutClosesTheLinkAndReturnsToLoginAndSigningInAgainWorks()
	{
		menuRow(5, (Widget) Emulator.value(((com.dorverio.knight.ObjectList) Game.screenList.get(0)).get(5), "logoutItem"));
		Emulator.fire();
		assertSame(Game.startScreen, Game.activeScreen);
		assertFalse(NetworkClient.getInstance().isConnected());
		// Logging out clears the session as well as closing the link.
		assertNull(Game.session);
		assertNull(Game.activeDialog);
		signInAgain();
	}

	@Test
	public void c_aLostLinkTellsThePlayerAndReturnsToLogin() throws Exception
	{
		server.dropLinks();
		Emulator.waitForLostLink();
		assertEquals(Codes.connectionLost, LoginScreenTest.message());
		assertNull(Game.session);
		Emulator.tapButton(Codes.closeLabel);
	}

	@Test
	public void d_aLinkOpensThroughThePlatformAndEndsTheMidlet()
	{
		Emulator.tap(20, Game.screenHeight - 20); // the options menu
		Emulator.tapRow(1);
		assertEquals(Codes.recoverPassword, LoginScreenTest.message());
		Emulator.tapButton(Codes.openLinkLabel);
		assertTrue(hostLog.toString(), hostLog.indexOf("http://portal.example/matkhau") >= 0);
		// Named d_ so it runs last: following the link ends the MIDlet, which is then no longer
		// the current one.
		assertNotSame(com.dorverio.knight.TemMidlet.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
	}
}
