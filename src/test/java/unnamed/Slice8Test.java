package unnamed;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stub.StandInServer;

/**
 * Slice 8: the main menu opened from the scene and its tabs: bag, equipment, attributes, skills,
 * tasks, the system tabs and the option dialogs, played by taps and keys against the stand-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Slice8Test
{
	private static StandInServer server;
	private static StandInServer.Bag bag;

	@BeforeClass
	public static void start() throws Exception
	{
		server = new StandInServer();
		server.start();
		Emulator.enterWorld(server);
		bag = server.bag(server.characters.get("tester@example.org").get(0));
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}

	private static BattleHud tab()
	{
		return (BattleHud) ((com.dorverio.knight.ObjectList) Game.screenList.get(0)).get(Game.navigator.pageIndex);
	}

	/** Taps the tab column's cell of the tab. */
	private static void tapTab(int index)
	{
		Emulator.tap(tab().leftMargin + BattleHud.cellGap + 4, Game.screenHeight / 5 + BattleHud.cellSize * index + 4);
	}

	/** Taps the bag's cell of the item. */
	private static void tapCell(int index)
	{
		BattleHud tab = tab();
		int columns = ((Integer) Emulator.value(tab, "columns")).intValue();
		Emulator.tap(tab.pendingX + BattleHud.cellSize / 2 + index % columns * BattleHud.cellSize,
				tab.pendingY + BattleHud.cellSize / 2 + index / columns * BattleHud.cellSize);
	}

	private static int bagIndex(String name)
	{
		for (int i = 0; i < ShopItem.registry.size(); i++)
			if (((ShopItem) ShopItem.registry.get(i)).displayName.equals(name))
				return i;
		return -1;
	}

	/** Opens the bag item's menu (a tap selects it, a second tap opens its menu) and taps the row. */
	private static void itemAction(String name, int row) throws Exception
	{
		if (((Integer) Emulator.value(tab(), "selectedIndex")).intValue() != bagIndex(name))
			tapCell(bagIndex(name));
		tapCell(bagIndex(name));
		Emulator.tapRow(row);
	}

	private static void awaitRequest(final int type)
	{
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return server.requests.contains(Integer.valueOf(type));
			}
		});
	}

	@Test
	public void a_theLeftSoftKeyOpensTheMenuWithTheStatsTheServerSends()
	{
		bag.health = 40;
		Emulator.leftSoftKey();
		assertSame(Game.navigator, Game.activeScreen);
		awaitRequest(-49);
		awaitRequest(59);
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return GameWorld.player.health == 40;
			}
		});
		assertEquals(Codes.MENU_MAIN, tab().title);
	}

	@Test
	public void b_keysAndTapsSwitchTabsAndBackReturnsToTheScene()
	{
		Emulator.key(javax.microedition.lcdui.Canvas.KEY_NUM8);
		assertTrue(tab() instanceof InventoryScreen);
		tapTab(4);
		assertTrue(tab() instanceof TaskListScreen);
		// a tap enters the tab; left gives the focus back to the tab column
		Emulator.key(javax.microedition.lcdui.Canvas.KEY_NUM4);
		Emulator.key(javax.microedition.lcdui.Canvas.KEY_NUM2);
		assertTrue(tab() instanceof Quit);
		// the right soft key's corner: Back
		Emulator.tap(Game.screenWidth - 10, Game.screenHeight - 10);
		assertTrue(Game.activeScreen instanceof GameWorld);
		Emulator.frames(5);
		Emulator.leftSoftKey();
		assertSame(Game.navigator, Game.activeScreen);
		tapTab(0);
		assertTrue(tab() instanceof InventoryTab);
	}
	private static void await(final Emulator.Condition condition)
	{
		Emulator.waitFor(condition);
	}

	@Test
	public void c_theBagShowsATooltipAskedWith21AndAComparisonWithTheWornItem()
	{
		final BattleHud bagTab = tab();
		tapCell(bagIndex("Red Potion"));
		awaitRequest(21);
		await(new Emulator.Condition()
		{
			public boolean holds()
			{
				return bagTab.caption != null && bagTab.items != null;
			}
		});
		assertEquals("Red Potion", bagTab.caption);
		assertEquals("Restores 50 health.", bagTab.items[0]);
		// the cap against the worn one: defense 4 against 2
		tapCell(bagIndex("Leather Cap"));
		await(new Emulator.Condition()
		{
			public boolean holds()
			{
				return bagTab.itemValues != null;
			}
		});
		assertEquals("Defense: 4", bagTab.items[0]);
		assertEquals("+2", bagTab.itemValues[0]);
	}

	@Test
	public void d_usingAPotionHealsByTheServersAnswer() throws Exception
	{
		itemAction("Red Potion", 0);
		await(new Emulator.Condition()
		{
			public boolean holds()
			{
				return GameWorld.player.health == 90;
			}
		});
		assertEquals(4, ((ShopItem) ShopItem.registry.get(bagIndex("Red Potion"))).sellPrice);
		assertEquals(4, bag.find(5).amount);
	}

	@Test
	public void e_equippingSwapsWithTheWornItemAndARingAsksWhichHand() throws Exception
	{
		itemAction("Leather Cap", 0);
		await(new Emulator.Condition()
		{
			public boolean holds()
			{
				return bagIndex("Old Cap") >= 0;
			}
		});
		assertEquals("Leather Cap", ((ShopItem) ShopItem.byId.get(new Byte((byte) 0))).displayName);
		itemAction("Copper Ring", 0);
		Emulator.tapRow(1);
		await(new Emulator.Condition()
		{
			public boolean holds()
			{
				return ShopItem.byId.get(new Byte((byte) 9)) != null;
			}
		});
		assertEquals(-1, bagIndex("Copper Ring"));
	}

	@Test
	public void f_droppingAsksFirstThenTheItemLeavesTheBag() throws Exception
	{
		itemAction("Old Cap", 1);
		Emulator.tapButton(Codes.aW);
		await(new Emulator.Condition()
		{
			public boolean holds()
			{
				return bagIndex("Old Cap") < 0;
			}
		});
		assertNull(bag.find(1));
	}

	@Test
	public void g_aPotionGoesOnTheActionBarButNotOnTheSkillKey() throws Exception
	{
		itemAction("Blue Potion", 1);
		Emulator.tapRow(2);
		assertEquals(Codes.dn, LoginScreenTest.message());
		Emulator.tapButton(Codes.f);
		itemAction("Blue Potion", 1);
		Emulator.tapRow(3);
		ActionSlot slot = Hero.actionSlots[Hero.activeBank][3];
		assertEquals(6, slot.itemId);
		assertEquals(ActionSlot.STATE_READY, slot.state);
	}
}
