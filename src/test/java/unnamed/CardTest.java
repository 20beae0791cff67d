/*
 * Drives the Forge's card screens through the emulator against one local server started for the
 * whole class. The tests run in name order and share the server, the bag and the client's static
 * state, so each starts where the last one stopped: the sword and stone put in by b are enhanced
 * in c and d, and the sword is fused in f. The helpers read private fields through Emulator.value
 * and tap at computed pixel positions, so a layout change in BattleHud or the card screens moves
 * every tap. awaitAnimation ties together the animation phase, the input lock and the result
 * popup.
 */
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
 * The Forge opens the card tabs; a card and the stone go into the enhance screen and come
 * out, an enhancement plays its animation and shows the server's result, two cards fuse; against
 * the stand-in's bag.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CardTest
{
	private static StandInServer server;
	/**
	 * The hero's bag as the server holds it; tests read gold and items from it and set gold
	 * directly, as e does when it drops gold to 50 and then restores 1000.
	 */
	private static StandInServer.Bag bag;
	/**
	 * The server's view of the enhance slots: centre is -1 with no card in, and stone tells
	 * whether the stone is in.
	 */
	private static StandInServer.Cards cards;

	/**
	 * enterWorld signs in and loads the world before the first test, so bag and cards belong to
	 * the hero that is playing.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		server = new StandInServer();
		server.start();
		Emulator.enterWorld(server);
		StandInServer.Hero hero = Emulator.hero(server);
		bag = server.bag(hero);
		cards = server.cards(hero);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}

	private static ObjectList tabs()
	{
		// The tabs are the pages of the active screen, so this helper and every one built on it
		// only work while the card screen opened in test a is showing.
		return (ObjectList) Emulator.value(Game.activeScreen, "pages");
	}

	private static BattleHud tab(int index)
	{
		return (BattleHud) tabs().get(index);
	}

	private static void tapTab(int index)
	{
		// Tab headers stack down from a fifth of the screen height, one cellSize apiece, just
		// inside tab 0's left margin. With screenHeight 320 and cellSize 24, index 2 gives y = 64
		// + 48 + 4 = 116.
		Emulator.tap(tab(0).leftMargin + BattleHud.cellGap + 4, Game.screenHeight / 5 + BattleHud.cellSize * index + 4);
	}

	/** In the bag tab given, selects the item and taps the only row of its menu (put in, take out or craft). */
	private static void itemAction(int bagTab, String name)
	{
		tapTab(bagTab);
		BattleHud tab = tab(bagTab);
		// The cell index is the item's position in ShopItem.registry, so the registry's order has
		// to match the order of the tab's grid.
		int index = 0;
		while (!name.equals(((ShopItem) ShopItem.registry.get(index)).displayName))
			index++;
		int columns = ((Integer) Emulator.value(tab, "columns")).intValue();
		// Cells fill the grid row by row. With 4 columns, index 5 is column 1 of row 1, so x =
		// contentX + cellSize/2 + cellSize.
		int x = tab.contentX + BattleHud.cellSize / 2 + index % columns * BattleHud.cellSize;
		int y = tab.contentY + BattleHud.cellSize / 2 + index / columns * BattleHud.cellSize;
		// The first tap selects a cell and a tap on the selected cell opens its menu, so the cell
		// is tapped twice unless it is already selected.
		if (((Integer) Emulator.value(tab, "selectedIndex")).intValue() != index)
			Emulator.tap(x, y);
		Emulator.tap(x, y);
		Emulator.tapRow(0);
	}

	/** Taps a placed button of a card screen. */
	private static void tapWidget(int tab, String field)
	{
		// Placed buttons are private fields, read by reflection and tapped at their stored x, y.
		Widget widget = (Widget) Emulator.value(tab(tab), field);
		Emulator.tap(widget.x, widget.y);
	}

	private static String popupText()
	{
		// Asserting that the popup is shown first makes a missing notice fail here, instead of
		// returning a title left over from an earlier popup.
		assertTrue(Game.popup.isShown);
		return (String) Emulator.value(Game.popup, "popupTitle");
	}

	/** Waits for the animation to play to its end; returns the notice it ends with, and closes it. */
	private static String awaitAnimation()
	{
		// Waits for the animation to begin before checking the lock. Without this wait the loop
		// below could see phase 0 straight away and pass without anything having played.
		Emulator.waitFor(() -> FusionScreen.phase != 0);
		assertTrue(Game.inputLocked);
		// The deadline is 20 seconds of wall time, stepped five frames at a time; afterwards the
		// phase must be back at 0 and input unlocked.
		long end = System.currentTimeMillis() + 20000;
		while (FusionScreen.phase != 0 && System.currentTimeMillis() < end)
			Emulator.frames(5);
		assertEquals(0, FusionScreen.phase);
		assertFalse(Game.inputLocked);
		String notice = popupText();
		Emulator.tapButton(Codes.closeLabel);
		return notice;
	}

	@Test
	public void a_theForgeOpensTheCardTabsAndTheEnhanceScreenAsksForACard()
	{
		// The Forge is found by kind 2 and the server's FORGE id; if several units match, the last
		// one wins.
		Creature forge = null;
		for (int i = 0; i < GameWorld.units.size(); i++)
			if (((Creature) GameWorld.units.get(i)).kind == 2 && ((Creature) GameWorld.units.get(i)).id == StandInServer.FORGE)
				forge = (Creature) GameWorld.units.get(i);
		// This puts the player just left of the Forge and below it, so the Forge is in reach.
		GameWorld.player.posX = forge.posX - 16;
		GameWorld.player.posY = forge.posY + 16;
		// Key -7 is pressed, at most eight times, until the Forge becomes the active unit.
		for (int i = 0; i < 8 && GameWorld.activeUnit != forge; i++)
			Emulator.key(-7);
		Emulator.fire();
		Emulator.tapButton("Enhance");
		// The card screen is a Navigator, but not the main-menu one, so the wait checks both
		// conditions.
		Emulator.waitFor(() -> Game.activeScreen instanceof Navigator && Game.activeScreen != Game.navigator);
		// Four tabs in order: equipment bag, enhance, crafting bag, fuse.
		assertEquals(4, tabs().size());
		assertEquals(InventoryTab.MODE_EQUIP, ((Byte) Emulator.value(tab(0), "tabMode")).byteValue());
		assertEquals(Codes.enhanceLabel, tab(1).title);
		assertEquals(InventoryTab.MODE_CRAFT, ((Byte) Emulator.value(tab(2), "tabMode")).byteValue());
		assertEquals(Codes.fuseLabel, tab(3).title);
		// the first visit's materials are in the bag
		assertNotNull(ShopItem.find(7, (short) 50));
		tapTab(1);
		// With no card put in yet, opening the enhance tab shows the no-item notice.
		assertEquals(Codes.noItemNotice, popupText());
		Emulator.tapButton(Codes.closeLabel);
	}

	@Test
	public void b_aCardAndTheStoneGoInAndComeOut()
	{
		itemAction(0, "Leather Cap");
		Emulator.waitFor(() -> FusionScreen.heroCard != null);
		assertEquals("Leather Cap", FusionScreen.heroCard.displayName);
		// The same menu row takes out a card that is already in, so the server's centre goes back
		// to -1.
		itemAction(0, "Leather Cap");
		Emulator.waitFor(() -> FusionScreen.heroCard == null);
		assertEquals(-1, cards.centre);
		itemAction(0, "Iron Sword");
		itemAction(0, "Lucky Stone");
		// confirmed turns true once the stone is in beside the card.
		Emulator.waitFor(() -> FusionScreen.confirmed);
		assertEquals("Iron Sword", FusionScreen.heroCard.displayName);
		// The stone comes out again, so test c enhances without it.
		itemAction(0, "Lucky Stone");
		Emulator.waitFor(() -> !FusionScreen.confirmed);
		assertFalse(cards.stone);
	}

	@Test
	public void c_enhancingPaidWithGemsPlaysTheAnimationWithInputIgnoredAndRaisesTheCard()
	{
		tapTab(1);
		tapWidget(1, "infoButton");
		// the info panel: the materials a +0 card needs against those held, and the cost
		assertTrue(((Boolean) Emulator.value(tab(1), "infoShown")).booleanValue());
		// A +0 card needs one of the first material. Five are held, and after the success the
		// count drops to four.
		assertEquals(1, FusionScreen.cardStats[0].materials[0]);
		assertEquals(5, FusionScreen.maxStats[0]);
		tapWidget(1, "enhanceButton");
		assertEquals(Codes.doubleCostPrompt + "100 " + Codes.costUnitName + Codes.costPromptJoiner + "1 " + Codes.altCostUnitName + "?", popupText());
		// Paying in the second unit leaves gold untouched: the secondary currency falls to 9 while
		// the bag keeps 1000.
		Emulator.tapButton(Codes.altCostUnitName);
		Emulator.waitFor(() -> FusionScreen.phase == 2);
		// taps and keys do nothing while it plays
		tapTab(0);
		Emulator.key(javax.microedition.lcdui.Canvas.KEY_NUM4);
		assertEquals(1, ((Navigator) Game.activeScreen).pageIndex);
		assertEquals("Iron Sword is now +1.", awaitAnimation());
		assertEquals(1, FusionScreen.heroCard.enchantLevel);
		assertEquals("Success: +1", FusionScreen.message);
		assertEquals(9, GameWorld.player.secondaryCurrency);
		assertEquals(1000, bag.gold);
		assertEquals(4, FusionScreen.maxStats[0]);
	}

	@Test
	public void d_aFailureKeepsTheLevelWithTheStoneWhichIsPutInAgainAndLowersItWithout()
	{
		// A chance of 0 makes every attempt in this test fail.
		server.enhanceChance = 0;
		itemAction(0, "Lucky Stone");
		Emulator.waitFor(() -> FusionScreen.confirmed);
		tapTab(1);
		tapWidget(1, "enhanceButton");
		Emulator.tapButton(Codes.costUnitName);
		awaitAnimation();
		// With the stone in, a failed attempt keeps the level at +1.
		assertEquals(1, FusionScreen.heroCard.enchantLevel);
		// the second stone went in by itself
		Emulator.waitFor(() -> cards.stone);
		assertTrue(FusionScreen.confirmed);
		// Taking the stone out makes the next failure lower the level.
		itemAction(0, "Lucky Stone");
		Emulator.waitFor(() -> !FusionScreen.confirmed);
		tapTab(1);
		tapWidget(1, "enhanceButton");
		Emulator.tapButton(Codes.costUnitName);
		awaitAnimation();
		assertEquals(0, FusionScreen.heroCard.enchantLevel);
		assertEquals("Failed: +0", FusionScreen.message);
		// The two gold-paid attempts at +1 took 400 in all from the 1000.
		assertEquals(600, bag.gold);
	}

	@Test
	public void e_anEnhancementThePlayerCannotPayIsRefused()
	{
		// 50 gold is below the cost, so the server refuses. Gold is then put back for the later
		// tests.
		bag.gold = 50;
		tapTab(1);
		tapWidget(1, "enhanceButton");
		Emulator.tapButton(Codes.costUnitName);
		Emulator.waitFor(() -> "Not enough gold.".equals(LoginScreenTest.message()));
		assertEquals(0, FusionScreen.phase);
		Emulator.tapButton(Codes.closeLabel);
		bag.gold = 1000;
	}

	@Test
	public void f_twoCardsFuseTheLeftRisingTwoLevelsAndTheRightUsedUp()
	{
		// In the crafting tab, the first item chosen becomes the left card of the pair and the
		// second becomes the right card.
		itemAction(2, "Iron Sword");
		itemAction(2, "Leather Cap");
		Emulator.waitFor(() -> FusionScreen.rightCard != null);
		assertEquals("Iron Sword", FusionScreen.leftCard.displayName);
		tapTab(3);
		tapWidget(3, "fuseButton");
		assertEquals("Fused: Iron Sword +2.", awaitAnimation());
		assertEquals("Iron Sword +2", FusionScreen.leftCard.displayName);
		assertNull(FusionScreen.rightCard);
		// The right card is used up, so its bag entry (id 3) is gone on the server.
		assertNull(bag.find(3));
		// back on the tab the pair starts empty
		tapTab(2);
		tapTab(3);
		assertNull(FusionScreen.leftCard);
		assertEquals(Codes.noPairNotice, popupText());
	}

	@Test
	public void g_backLeavesTheCardTabsAndTheMenuKeepsItsOwn()
	{
		// Closes the no-pair notice left open by test f.
		Emulator.tapButton(Codes.closeLabel);
		tapTab(2);
		// The bottom-right tap leaves the card screen for the world.
		Emulator.tap(Game.screenWidth - 10, Game.screenHeight - 10);
		assertTrue(Game.activeScreen instanceof GameWorld);
		Emulator.frames(5);
		Emulator.leftSoftKey();
		assertSame(Game.navigator, Game.activeScreen);
		// The main menu's first page still holds seven entries; the card tabs added none to it.
		assertEquals(7, ((ObjectList) Game.screenList.get(0)).size());
	}
}
