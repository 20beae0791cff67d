package unnamed;

import static org.junit.Assert.*;

import com.dorverio.knight.ObjectList;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stub.StandInServer;

/**
 * The friend list, the player menu, the party window, the clan panel, the clan's member
 * list and the clan list with its form, against the stand-in's friends, party and clans.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SocialTest
{
	private static StandInServer server;

	@BeforeClass
	public static void start() throws Exception
	{
		server = new StandInServer();
		server.start();
		Emulator.enterWorld(server);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}

	/** Taps the open popup's row with this label. */
	private static void choose(String label)
	{
		// Stops at the first matching row and fails the test when no row matches, so a missing
		// menu entry shows at once.
		ObjectList rows = (ObjectList) Emulator.value(Game.popup, "items");
		for (int i = 0; i < rows.size(); i++)
			if (label.equals(((Widget) rows.get(i)).text))
			{
				Emulator.tapRow(i);
				return;
			}
		throw new AssertionError("no row " + label);
	}

	/** Opens the row menu of a list row: a tap selects the row, a tap on the selected row opens its menu. */
	private static void openListRow(int row)
	{
		ItemListScreen list = (ItemListScreen) Game.activeScreen;
		int rowHeight = ((Integer) Emulator.value(list, "rowHeight")).intValue();
		// Row centres start below the list's top, the bar height and 5 pixels: with top 20, bar 30
		// and rows 40 high, row 1 is tapped at y = 20 + 30 + 5 + 40 + 20 = 115.
		int y = ((Integer) Emulator.value(list, "top")).intValue() + Game.barHeight + 5 + row * rowHeight + rowHeight / 2;
		Emulator.tap(120, y);
		// The first tap opens the menu only if the row was already selected; otherwise it only
		// selects the row, and the second tap opens the menu.
		if (!Game.popup.isShown)
			Emulator.tap(120, y);
	}

	private static void waitForList(final int mode)
	{
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				// The tests use mode 0 for the friend list, 3 for the clan list, 4 for the
				// player's clan members and 5 for another clan's members.
				return Game.activeScreen instanceof ItemListScreen && ((ItemListScreen) Game.activeScreen).mode == mode;
			}
		});
	}

	/** The other player Rival, once the server has shown it in the scene. */
	private static Creature rival()
	{
		// Returns the first scene unit named Rival, or null until the server's show has arrived,
		// so callers wait on it.
		for (int i = 0; i < GameWorld.units.size(); i++)
			if ("Rival".equals(((Creature) GameWorld.units.get(i)).name))
				return (Creature) GameWorld.units.get(i);
		return null;
	}

	private static ObjectList rows()
	{
		return ((ItemListScreen) Game.activeScreen).items;
	}

	private static String name(int row)
	{
		return ((Creature) rows().get(row)).name;
	}

	/** The labels of the open popup's rows. */
	private static String menu()
	{
		ObjectList rows = (ObjectList) Emulator.value(Game.popup, "items");
		StringBuffer labels = new StringBuffer();
		for (int i = 0; i < rows.size(); i++)
			labels.append(((Widget) rows.get(i)).text).append(';');
		return labels.toString();
	}

	/** The close icon of a list, or the back button of a panel. */
	private static void back()
	{
		// List screens close through their backAction field; other screens close through their
		// right button.
		Widget back = Game.activeScreen instanceof ItemListScreen ? (Widget) Emulator.value(Game.activeScreen, "backAction") : Game.activeScreen.rightButton;
		Emulator.tap(back.x, back.y);
	}

	@Test
	public void a_theFriendListLoadsPagesAndRemovesAFriend()
	{
		GameWorld.getInstance().friendListButton.activate();
		waitForList(0);
		assertEquals("Rival", name(0));
		assertEquals("Sage", name(1));
		openListRow(0);
		// Page 2 of the friend list holds only Brook; page changes are chosen from a row's menu.
		choose(Codes.NEXT_PAGE + 2);
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return rows().size() == 1;
			}
		});
		assertEquals("Brook", name(0));
		openListRow(0);
		// Back on page 1, with Rival and Sage.
		choose(Codes.PREVIOUS_PAGE + 1);
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return rows().size() == 2;
			}
		});
		openListRow(1);
		choose(Codes.removeFriendLabel);
		Emulator.tapButton(Codes.OK);
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return Game.activeDialog != null && LoginScreenTest.message().equals("Sage is no longer your friend.");
			}
		});
		assertEquals("Rival", name(0));
		assertEquals(java.util.Arrays.asList("Rival", "Brook"), server.friends.get("Tester"));
		Emulator.tapButton(Codes.closeLabel);
		back();
		assertTrue(Game.activeScreen instanceof GameWorld);
	}

	@Test
	public void b_thePlayerMenuShowsInfoAndInvitesToTheParty() throws Exception
	{
		server.showPlayer("Rival", GameWorld.player.posX + 20, GameWorld.player.posY);
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return rival() != null;
			}
		});
		Creature rival = rival();
		GameWorld.activeUnit = rival;
		GameWorld.getInstance().talkButton.activate();
		// The profile row shows Rival's name, level and clan in a dialog.
		choose(Codes.profileLabel);
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return Game.activeDialog != null && LoginScreenTest.message().startsWith("Rival, level 7, Iron Wolves");
			}
		});
		Emulator.tapButton(Codes.closeLabel);
		GameWorld.getInstance().talkButton.activate();
		choose(Codes.partyInviteLabel);
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return Hero.party != null;
			}
		});
		// The party takes the inviter's name, with Rival as its second entry.
		assertEquals("Tester", Hero.party.name);
		assertEquals("Rival", ((ItemData) Hero.party.entries.get(1)).name);
		assertTrue("party members get health bars", rival.marked);
	}

	@Test
	public void ba_partyChatFromThePartyWindowTakesTheLineTyped()
	{
		GameWorld.getInstance().partyWindowButton.activate();
		Emulator.frames(2);
		Emulator.tapButton(Codes.partyMenuTitle);
		choose(Codes.partyChatLabel);
		assertTrue(ChatScreen.visible);
		Emulator.type("hello party");
		// After the key press, the typed line comes back as Tester's line in the active chat box,
		// on the party channel.
		Emulator.key(-5);
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				ChatBox party = (ChatBox) ChatRegistry.active;
				return party.messages.size() > 0 && "Tester: hello party".equals(((ChatLine) party.messages.get(party.messages.size() - 1)).text);
			}
		});
		assertEquals(Codes.partyTitle, Emulator.value(ChatRegistry.active, "channel"));
		// The left soft key closes the chat and leaves the scene with no dialog.
		Emulator.leftSoftKey();
		assertFalse(ChatScreen.visible);
		assertNull(Game.activeDialog);
		assertTrue(Game.activeScreen instanceof GameWorld);
	}

	@Test
	public void c_thePartyWindowFollowsHealthAndKicksAMember() throws Exception
	{
		GameWorld.getInstance().partyWindowButton.activate();
		Emulator.frames(2);
		assertEquals(Codes.partyMenuTitle, ((Widget) Emulator.value(Game.activeDialog, "partyButton")).text);
		server.setHealth("Rival", 20);
		final ItemData rival = (ItemData) Hero.party.entries.get(1);
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return rival.health == 20 && rival.maxHealth == 80;
			}
		});
		int rowHeight = ((Integer) Emulator.value(Game.activeDialog, "rowHeight")).intValue();
		// Rival is the second party row, so the tap lands in the middle of row 1 below the
		// dialog's top and bar.
		Emulator.tap(120, ((Widget2) Game.activeDialog).top + Game.barHeight + rowHeight + rowHeight / 2);
		// The entry's label joins the prefix, the name and the leave label; removing Rival leaves
		// the party empty on both sides.
		choose(Codes.memberActionPrefix + "Rival " + Codes.leaveLabel);
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return Hero.party == null;
			}
		});
		assertTrue(server.parties.isEmpty());
		Game.closeDialog();
	}

	@Test
	public void d_theClanPanelTakesADonationFromThePurseAndRefusesAnEmptyOrTooLargeAmount()
	{
		assertEquals(127, GameWorld.player.clan.rank);
		final long gold = GameWorld.player.primaryCurrency;
		new GameMenu(Codes.MENU_OPTIONS, new ObjectList(), (byte) 11);
		GameMenu.clanItem.activate();
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return Game.activeScreen instanceof CharacterInfoScreen;
			}
		});
		Emulator.tapButton(Codes.OPEN);
		choose(Codes.DONATE + Codes.COINS_SUFFIX);
		Emulator.tapButton(Codes.DONATE);
		// Donating with the box still empty keeps the amount dialog open.
		assertTrue("an empty amount is refused", Game.activeDialog instanceof DialogBox);
		((DialogBox) Game.activeDialog).inputField.setText("50");
		Emulator.tapButton(Codes.DONATE);
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return ((ItemDefinition) Emulator.value(Game.activeScreen, "clan")).funds == 550;
			}
		});
		// Funds rise by 50 to 550 on both the panel's clan and the server, and the purse drops by
		// the same 50.
		assertEquals(550, server.clans.get(0).funds);
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return GameWorld.player.primaryCurrency == gold - 50;
			}
		});
		Emulator.tapButton(Codes.closeLabel);
		Emulator.tapButton(Codes.OPEN);
		choose(Codes.DONATE + Codes.COINS_SUFFIX);
		((DialogBox) Game.activeDialog).inputField.setText(String.valueOf(gold));
		Emulator.tapButton(Codes.DONATE);
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return Game.activeDialog instanceof ModalScreen && "Not enough gold.".equals(LoginScreenTest.message());
			}
		});
		assertEquals(550, server.clans.get(0).funds);
		assertEquals(gold - 50, server.bag(Emulator.hero(server)).gold);
		Emulator.tapButton(Codes.closeLabel);
		// the gems prompt is titled for gems, and its gift is taken
		Emulator.tapButton(Codes.OPEN);
		// its row is the last, below the popup's fold: up from the top wraps to it
		Emulator.key(javax.microedition.lcdui.Canvas.KEY_NUM2);
		Emulator.fire();
		assertEquals(Codes.DONATE + Codes.GEMS_SUFFIX, Emulator.value(Game.activeDialog, "title"));
		((DialogBox) Game.activeDialog).inputField.setText("3");
		Emulator.tapButton(Codes.DONATE);
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return Game.activeDialog instanceof ModalScreen && LoginScreenTest.message().startsWith("You gave 3 gems");
			}
		});
		Emulator.tapButton(Codes.closeLabel);
		// the leader's Actions: Withdraw sends its request, not the member list's
		Emulator.tapButton(Codes.OPEN);
		choose(Codes.ACTIONS);
		choose(Codes.WITHDRAW);
		assertEquals(Codes.MESSAGE_OK, LoginScreenTest.message());
		Emulator.tapButton(Codes.closeLabel);
	}

	@Test
	public void e_theMemberListSetsARankAndKicks()
	{
		Emulator.tapButton(Codes.OPEN);
		choose(Codes.MEMBERS);
		waitForList(4);
		assertEquals("Rival", name(0));
		openListRow(0);
		choose(Codes.SET_RANK);
		// Choosing the fourth rank name gives Rival rank 124 on both the client row and the
		// server.
		choose(Codes.RANK_NAMES[3]);
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return ((Creature) rows().get(0)).clan.rank == 124;
			}
		});
		assertEquals(124, server.clanOf("Rival").ranks.get("Rival").intValue());
		Emulator.tapButton(Codes.closeLabel);
		openListRow(0);
		choose(Codes.KICK);
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return rows().size() == 1;
			}
		});
		// Kicking leaves one row, and Rival no longer has a clan on the server.
		assertNull(server.clanOf("Rival"));
		Emulator.tapButton(Codes.closeLabel);
		// Back from the member list returns to the clan panel, which e to g keep using.
		back();
		assertTrue(Game.activeScreen instanceof CharacterInfoScreen);
	}

	@Test
	public void f_theClanListSendsTheServersFormToApply()
	{
		Emulator.tapButton(Codes.OPEN);
		choose(Codes.CLAN + " " + Codes.INFO);
		waitForList(3);
		// The second row of the clan list is Silver Hawks, the clan applied to.
		assertEquals("Silver Hawks", ((ItemDefinition) rows().get(1)).name);
		openListRow(1);
		choose(Codes.APPLY_TO_JOIN);
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return Game.activeDialog instanceof DialogBox;
			}
		});
		// The form's text fields come from the dialog's options; the server stores the first one
		// as "Tester: Hello".
		com.dorverio.knight.TextBox[] fields = (com.dorverio.knight.TextBox[]) Emulator.value(Game.activeDialog, "options");
		fields[0].setText("Hello");
		Emulator.tapButton(Codes.confirmLabel);
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return !server.clans.get(1).applicants.isEmpty();
			}
		});
		assertEquals("Tester: Hello", server.clans.get(1).applicants.get(0));
	}

	@Test
	public void g_anotherClansPanelOffersOnlyItsMembers()
	{
		Emulator.frames(5);
		Emulator.tapButton(Codes.closeLabel);
		openListRow(1);
		choose(Codes.INFO);
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return Game.activeScreen instanceof CharacterInfoScreen;
			}
		});
		Emulator.tapButton(Codes.VIEW_MEMBERS);
		waitForList(5);
		assertEquals("Sage", name(0));
		openListRow(1);
		// Row 1 of another clan's member list offers just two entries.
		assertEquals("only trade and message for another clan's member", Codes.TRADE + ";" + Codes.MESSAGE + ";", menu());
		Game.popup.close();
		// Four steps back: the member list, the other clan's panel, the clan list and the player's
		// own clan panel, reaching the scene.
		for (int i = 0; i < 4; i++)
			back();
		assertTrue(Game.activeScreen instanceof GameWorld);
	}

	@Test
	public void h_theFriendListReopensAsLoadedUntilReloaded()
	{
		// Sage is added back on the server only; the reopened list still shows the single row left
		// by a until it is reloaded.
		server.friends.get("Tester").add(1, "Sage");
		GameWorld.getInstance().friendListButton.activate();
		Emulator.frames(2);
		assertEquals(1, rows().size());
		openListRow(0);
		choose(Codes.RELOAD_LIST);
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return rows().size() == 2;
			}
		});
		assertEquals("Sage", name(1));
	}

	@Test
	public void i_backFromATradeOpenedFromTheFriendListReturnsToTheListThenToTheScene()
	{
		GameWorld.getInstance().friendListButton.activate();
		waitForList(0);
		final Screen list = Game.activeScreen;
		assertEquals("Rival", name(0));
		openListRow(0);
		choose(Codes.TRADE);
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return Game.activeScreen instanceof Navigator && Game.activeScreen != Game.navigator;
			}
		});
		Game.closeDialog();
		Emulator.tap(Game.screenWidth - 10, Game.screenHeight - 10);
		// Leaving the trade returns to the same list object, not a new one, and back from it
		// reaches the scene.
		assertSame(list, Game.activeScreen);
		back();
		assertTrue(Game.activeScreen instanceof GameWorld);
	}
}
