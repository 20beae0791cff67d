/*
 * Drives chat against a local server that a second player has also joined; the tests read the
 * frames the server relayed to that player. Lines the client sends are checked in its own chat
 * tabs and in the relayed frames: type 112 for a line said aloud, 111 for tab messages. Incoming
 * lines are injected as that player's requests of types 27 and 34. The tests run in name order,
 * and the last one ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.List;
import javax.microedition.lcdui.Canvas;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stub.StandInServer;

/**
 * Saying something (type 27, a bubble, relayed to the others), the notice after loading,
 * lines said near a unit, private tabs from the player menu, channel tabs (type 34).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest
{
	private static StandInServer server;
	/** Another player in the world. */
	private static StandInServer.Bystander bob;

	@BeforeClass
	public static void start() throws Exception
	{
		server = new StandInServer();
		// The notice is set before the server starts, so it arrives with the world and test a can
		// find it.
		server.notice = "Double gold this weekend.";
		server.start();
		Emulator.enterWorld(server);
		bob = server.join("bob@example.org", "Bob");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}

	/** The chat tab of this channel or person. */
	private static ChatBox tab(String name)
	{
		// A tab is matched on its private channel field; if no tab matches, the result is null.
		for (int i = 0; i < ChatRegistry.tabs.size(); i++)
			if (name.equals(Emulator.value(ChatRegistry.tabs.get(i), "channel")))
				return (ChatBox) ChatRegistry.tabs.get(i);
		return null;
	}

	private static String lastLine(String name)
	{
		ChatBox box = tab(name);
		// Returns null for a missing or empty tab, so the waits below simply keep polling.
		return box == null || box.messages.size() == 0 ? null : ((ChatLine) box.messages.get(box.messages.size() - 1)).text;
	}

	/** Waits for Bob to have been sent this many frames of the type and returns them. */
	private static List<DataInputStream> toBob(final int type, final int count) throws Exception
	{
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				try
				{
					// Checked exceptions from reading frames are rethrown as assertion errors so
					// they fail the test instead of being lost inside the wait.
					return bob.received(type).size() >= count;
				}
				catch (Exception e)
				{
					throw new AssertionError(e);
				}
			}
		});
		return bob.received(type);
	}

	/** Bob's unit, as the world shows the other players (it is put there when missing). */
	private static Creature bobUnit()
	{
		// Looks the player up by id and kind 0. When the unit is missing, one is added 40 pixels
		// to the right of the player so a bubble has something to sit over.
		Creature unit = Creature.findByIdKind(bob.hero.id, (byte) 0);
		if (unit == null)
			GameWorld.units.add(unit = new Monster(bob.hero.id, (byte) 0, "Bob", GameWorld.player.posX + 40, GameWorld.player.posY));
		return unit;
	}

	private static void waitForLine(final String tab, final String line)
	{
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return line.equals(lastLine(tab));
			}
		});
	}

	private static String[] read(List<DataInputStream> frames, int index) throws Exception
	{
		// A negative index counts back from the end, so -1 means the last frame. Each frame is
		// read as three UTF strings: channel, sender, text.
		DataInputStream in = frames.get(index < 0 ? frames.size() + index : index);
		return new String[] { in.readUTF(), in.readUTF(), in.readUTF() };
	}

	@Test
	public void a_theNoticeShowsOnceTheWorldIsLoaded()
	{
		assertTrue(LoginScreenTest.message().contains("Double gold this weekend."));
		Emulator.tapButton(Codes.closeLabel);
		assertNull(Game.activeDialog);
	}

	@Test
	public void b_sayingPutsABubbleOverThePlayerAndReachesTheOthers() throws Exception
	{
		// a pointer resting where the bar's Chat button is does not send
		Emulator.tap(Game.centerX, Game.screenHeight - 12);
		// The pound key opens the chat screen, and key -5 below sends the typed line.
		Emulator.key(Canvas.KEY_POUND);
		assertTrue(ChatScreen.visible);
		Emulator.type("hello all");
		Emulator.frames(3);
		assertEquals("hello all", ChatScreen.getInstance().inputField.getText());
		Emulator.key(-5);
		assertEquals("hello all", GameWorld.player.speechBubble.lines[0]);
		assertEquals("Tester: hello all", lastLine(Codes.chatTitle));
		List<DataInputStream> said = toBob(112, 1);
		// A said line is relayed as the speaker's int id, then the speaker's name and the text.
		assertEquals(GameWorld.player.id, said.get(0).readInt());
		assertEquals("Tester", said.get(0).readUTF());
		assertEquals("hello all", said.get(0).readUTF());
		Emulator.leftSoftKey();
		assertFalse(ChatScreen.visible);
	}

	@Test
	public void c_aLineSaidNearAUnitShowsOverItForItsTime() throws Exception
	{
		final Creature unit = bobUnit();
		bob.request(27, "hi there");
		waitForLine(Codes.chatTitle, "Bob: hi there");
		Emulator.frames(2);
		assertEquals("hi there", unit.speechBubble.lines[0]);
		// The bubble is removed once its display time runs out.
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return unit.speechBubble == null;
			}
		});
	}

	@Test
	public void d_aPrivateTabFromThePlayerMenuSendsAndGetsTheAnswer() throws Exception
	{
		// The player menu's first row opens a private tab named after the other player.
		bobUnit().interact();
		assertTrue(Game.popup.isShown);
		Emulator.tapRow(0);
		assertTrue(ChatScreen.visible);
		assertEquals("Bob", Emulator.value(ChatRegistry.active, "channel"));
		Emulator.type("psst");
		Emulator.key(-5);
		assertEquals("Tester: psst", lastLine("Bob"));
		// For a private line, the first field holds the sender's name where a channel would go.
		assertArrayEquals(new String[] { "Tester", "Tester", "psst" }, read(toBob(111, 2), -1));
		bob.request(34, "Tester", "what?");
		waitForLine("Bob", "Bob: what?");
	}

	@Test
	public void e_channelTabsShowTheirLinesAndSendType34ButNoEmptyLine() throws Exception
	{
		bob.request(34, "World", "anyone?");
		bob.request(34, "Clan", "clan meets at noon");
		waitForLine("Clan", "Bob: clan meets at noon");
		assertEquals("Bob: anyone?", lastLine("World"));
		assertEquals("Bob has entered the world.", lastLine(Codes.CHANNEL_SYSTEM));
		assertTrue("unread lines mark the tab", tab("World").pending);
		// Key -4 switches to the World tab, and that clears its unread mark.
		Emulator.key(-4);
		assertSame(tab("World"), ChatRegistry.active);
		assertFalse(tab("World").pending);
		int sent = bob.received(111).size();
		// Sending with an empty input sends nothing, so exactly one new frame arrives after
		// typing.
		Emulator.key(-5);
		Emulator.type("me");
		Emulator.key(-5);
		List<DataInputStream> lines = toBob(111, sent + 1);
		assertEquals(sent + 1, lines.size());
		assertArrayEquals(new String[] { "World", "Tester", "me" }, read(lines, -1));
	}

	@Test
	public void f_aPrivateMessageToSomeoneWhoLeftIsAnswered()
	{
		bob.leave();
		waitForLine(Codes.CHANNEL_SYSTEM, "Bob has left the world.");
		// Key -3 goes back to the private tab. The server answers a line sent to a player who has
		// left.
		Emulator.key(-3);
		assertSame(tab("Bob"), ChatRegistry.active);
		Emulator.type("still there?");
		Emulator.key(-5);
		waitForLine("Bob", "Bob is not online.");
	}

	@Test
	public void z_quitFromTheSystemTabEndsTheMidlet()
	{
		Emulator.leftSoftKey();
		LogoutTest.menuRow(5, (Widget) Emulator.value(((com.dorverio.knight.ObjectList) Game.screenList.get(0)).get(5), "exitItem"));
		Emulator.fire();
		int frame = Game.frameCounter;
		Emulator.sleep(500);
		// Once the MIDlet has ended, the frame counter advances by at most one frame in half a
		// second.
		assertTrue("the frame loop has stopped", Game.frameCounter <= frame + 1);
	}
}
