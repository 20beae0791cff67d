package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.unit;

import com.dorverio.knight.ObjectList;
import java.io.DataInputStream;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stub.StandInServer;

/**
 * The Smith's shop (buy, looks, sell), the Keeper's storage and trades with another
 * player, played by taps against the stand-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest
{
	/**
	 * Shared by every test: started once before them and stopped after all of them.
	 */
	private static StandInServer server;
	private static StandInServer.Bag bag;

	@BeforeClass
	public static void start() throws Exception
	{
		server = new StandInServer();
		server.start();
		Emulator.enterWorld(server);
		bag = server.bag(Emulator.hero(server));
		// the Leather Cap may not be sold
		bag.find(3).locked = 1;
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}

	/** Talks to the NPC and chooses its menu entry. */
	private static void talkTo(int id, String entry)
	{
		// The talk button acts on GameWorld.activeUnit, so the NPC is made the target first; the
		// two frames let its menu appear before the entry is tapped.
		GameWorld.activeUnit = unit(2, id);
		GameWorld.getInstance().talkButton.activate();
		Emulator.frames(2);
		Emulator.tapButton(entry);
	}

	private static ObjectList tabs()
	{
		// Reads the active screen's "pages" field through Emulator.value; in the shop the first
		// test finds Goods, Looks and the bag in that order.
		return (ObjectList) Emulator.value(Game.activeScreen, "pages");
	}

	private static InventoryTab tab()
	{
		// The tab shown is the one at the navigator's pageIndex; the cast fails if the active
		// screen is not a Navigator.
		return (InventoryTab) tabs().get(((Navigator) Game.activeScreen).pageIndex);
	}

	private static void tapTab(int index)
	{
		// Tab headers stack down from a fifth of the screen height, one cellSize apart, and the +4
		// keeps the tap inside a header: index 2 is tapped at y = screenHeight / 5 + 2 * cellSize
		// + 4.
		Emulator.tap(tab().leftMargin + BattleHud.cellGap + 4, Game.screenHeight / 5 + BattleHud.cellSize * index + 4);
	}

	private static ObjectList cells()
	{
		ObjectList items = (ObjectList) Emulator.value(tab(), "items");
		// Kind 0 shows the shop registry and kind 9 the slot registry; any other kind shows the
		// tab's own items list.
		return tab().kind == 0 ? ShopItem.registry : tab().kind == 9 ? ShopItem.slotRegistry : items;
	}

	private static ShopItem cell(String name)
	{
		// Returns the first cell whose displayName matches, or null when none does; tests use null
		// to check that an item has gone.
		for (int i = 0; i < cells().size(); i++)
			if (((ShopItem) cells().get(i)).displayName.equals(name))
				return (ShopItem) cells().get(i);
		return null;
	}

	/** Taps the item's cell twice: selected, then its action (buy) or menu. */
	private static void open(String name)
	{
		// The grid fills row by row: with 4 columns, index 6 is column 2 of row 1, so the tap
		// lands at contentX + cellSize / 2 + 2 * cellSize and contentY + cellSize / 2 + cellSize.
		int index = cells().indexOf(cell(name));
		int columns = ((Integer) Emulator.value(tab(), "columns")).intValue();
		int x = tab().contentX + BattleHud.cellSize / 2 + index % columns * BattleHud.cellSize;
		int y = tab().contentY + BattleHud.cellSize / 2 + index / columns * BattleHud.cellSize;
		// A cell that is not yet selected needs one tap to select it, and the second tap then
		// triggers its action; an already selected cell gets just that second tap.
		if (((Integer) Emulator.value(tab(), "selectedIndex")).intValue() != index)
			Emulator.tap(x, y);
		Emulator.tap(x, y);
	}

	/** Taps the open popup list's row with this label. */
	private static void choose(String label)
	{
		// Taps every row whose text equals the label; when no row matches, nothing is tapped.
		ObjectList rows = (ObjectList) Emulator.value(Game.popup, "items");
		for (int i = 0; i < rows.size(); i++)
			if (label.equals(((Widget) rows.get(i)).text))
				Emulator.tapRow(i);
	}

	/** Types the amount into the open amount box and confirms it. */
	private static void amount(String text)
	{
		DialogBox box = (DialogBox) Game.activeMenu;
		// The input field is tapped first to focus it, so the typed text lands in it; the left
		// button then confirms.
		Emulator.tap(box.inputField.x + 5, box.inputField.y + 5);
		Emulator.type(text);
		Emulator.tap(box.leftButton.x, box.leftButton.y);
	}

	private static void awaitMessage(final String text)
	{
		// Waits for a dialog with exactly this text and closes it, so the next step starts with no
		// dialog open.
		Emulator.waitFor(() -> Game.activeDialog != null && LoginScreenTest.message().equals(text));
		Emulator.tapButton(Codes.closeLabel);
	}

	/** Reads the link's frames up to one of this type and returns its body. */
	private static DataInputStream await(StandInServer.Link link, int type) throws Exception
	{
		// Frames of other types are read and dropped. The type is compared as a byte, so 153 still
		// matches a frame whose type byte is -103.
		StandInServer.Frame frame;
		do
			frame = link.read();
		while (frame.type != (byte) type);
		return new DataInputStream(new java.io.ByteArrayInputStream(frame.data));
	}

	@Test
	public void a_theSmithOpensHisShopWithItsStockAndPrices()
	{
		// The Smith's menu entry opens the shop screen; its first Goods cell is the Red Potion at
		// 20 gold.
		talkTo(StandInServer.SMITH, "Trade");
		Emulator.waitFor(() -> Game.activeScreen == Game.shopScreen);
		assertEquals("Goods", ((BattleHud) tabs().get(0)).title);
		assertEquals("Looks", ((BattleHud) tabs().get(1)).title);
		assertEquals(Codes.MENU_BAG, ((BattleHud) tabs().get(2)).title);
		tapTab(0);
		Emulator.tap(tab().contentX + BattleHud.cellSize / 2, tab().contentY + BattleHud.cellSize / 2);
		Emulator.waitFor(() -> tab().caption != null);
		assertEquals("Red Potion", tab().caption);
		assertEquals(Codes.priceLabel + ": 20 gold", tab().subLabels[0]);
		assertEquals("Restores 50 health.", ((BattleHud) tab()).items[0]);
	}

	@Test
	public void b_anAmountIsBoughtWithTheGoldAndJoinsTheBag()
	{
		// Three potions at 20 gold cost 60, leaving 940, and the server's item 5 goes from 5 to 8.
		open("Red Potion");
		amount("3");
		awaitMessage("You bought 3 Red Potion.");
		assertEquals(940, GameWorld.player.primaryCurrency);
		assertEquals(8, bag.find(5).amount);
		tapTab(2);
		// The bag tab shows the same count of 8 that the server holds.
		assertEquals(8, cell("Red Potion").amount);
		tapTab(0);
	}

	@Test
	public void c_equipmentIsBoughtOneAtATimeAndTooDearIsRefused()
	{
		// The sword costs 1200, more than the 940 held, so the purchase is refused and gold stays
		// the same.
		open("Steel Sword");
		assertTrue(LoginScreenTest.message().endsWith("Price: 1200 gold?"));
		Emulator.tapButton(Codes.buyLabel);
		awaitMessage("Not enough gold.");
		assertEquals(940, GameWorld.player.primaryCurrency);
		open("Iron Helm");
		Emulator.tapButton(Codes.buyLabel);
		awaitMessage("You bought 1 Iron Helm.");
		// The helm cost 150: 940 - 150 = 790, read here from the server's bag.
		assertEquals(790, bag.gold);
		assertNotNull(ShopItem.find(3, (short) 23));
	}

	@Test
	public void d_looksAreBoughtWornAndPutOnAgainForFree()
	{
		tapTab(1);
		// The Looks tab opens in panel mode, unlike the trade mode of a player trade.
		assertEquals(InventoryTab.MODE_PANEL, ((Byte) Emulator.value(tab(), "tabMode")).byteValue());
		open("Frost Blade");
		assertTrue(LoginScreenTest.message().endsWith("Price: 8 gems?"));
		Emulator.tapButton(Codes.buyLabel);
		awaitMessage("You wear the Frost Blade.");
		// Looks are paid in gems: 8 are taken, leaving 2 of 10.
		assertEquals(2, GameWorld.player.secondaryCurrency);
		assertEquals(2, GameWorld.player.weaponId);
		// now owned: free, and already worn
		assertEquals(0, cell("Frost Blade").price);
		open("Frost Blade");
		awaitMessage(Codes.alreadyInUseText);
		open("Flame Blade");
		Emulator.tapButton(Codes.buyLabel);
		awaitMessage("You wear the Flame Blade.");
		assertEquals(1, GameWorld.player.weaponId);
		// An owned look is put on again with Use instead of Buy, and the server's hero records
		// weapon 2 in its part 5.
		open("Frost Blade");
		Emulator.tapButton(Codes.useLabel);
		awaitMessage("You wear the Frost Blade.");
		assertEquals(2, GameWorld.player.weaponId);
		assertEquals(2, Emulator.hero(server).parts[5]);
	}

	@Test
	public void e_theBagSellsInTheShopAndSellAllSkipsTheLockedItems()
	{
		tapTab(2);
		open("Iron Sword");
		Emulator.tapRow(0);
		assertEquals("Sell Iron Sword? Price: 100 gold.", LoginScreenTest.message());
		Emulator.tapButton(Codes.sellLabel);
		Emulator.waitFor(() -> cell("Iron Sword") == null);
		assertEquals(490, GameWorld.player.primaryCurrency);
		// the ring and the helm of normal grade; not the locked cap
		open("Copper Ring");
		// Row 1 of the ring's menu and then row 0 of the next popup lead to the grade-wide sale;
		// it counts 2 because the locked cap is left out.
		Emulator.tapRow(1);
		Emulator.tapRow(0);
		assertEquals("Sell 2 items of normal grade?", LoginScreenTest.message());
		Emulator.tapButton(Codes.sellLabel);
		// The two items bring 200 gold, raising 490 to 690.
		Emulator.waitFor(() -> GameWorld.player.primaryCurrency == 690);
		assertNull(cell("Copper Ring"));
		assertNull(cell("Iron Helm"));
		assertNotNull(cell("Leather Cap"));
		// A tap in the bottom-right corner leaves the shop for the scene.
		Emulator.tap(Game.screenWidth - 10, Game.screenHeight - 10);
		assertTrue(Game.activeScreen instanceof GameWorld);
	}

	@Test
	public void f_theKeeperStoresAndGivesBackAmounts()
	{
		talkTo(StandInServer.KEEPER, "Storage");
		// Storage is a Navigator, but not the main one, and that is what tells it apart.
		Emulator.waitFor(() -> Game.activeScreen instanceof Navigator && Game.activeScreen != Game.navigator);
		assertEquals("Storage", tab().title);
		assertEquals(10, cell("Red Potion").amount);
		open("Wooden Shield");
		Emulator.tapRow(0);
		Emulator.waitFor(() -> ShopItem.find(3, (short) 7) != null);
		assertNull(cell("Wooden Shield"));
		tapTab(1);
		open("Red Potion");
		Emulator.tapRow(0);
		// Moving 2 of the bag's 8 potions: storage goes from 10 to 12 and the bag from 8 to 6.
		amount("2");
		Emulator.waitFor(() -> ((ShopItem) ShopItem.slotRegistry.get(0)).amount == 12);
		assertEquals(6, cell("Red Potion").amount);
		// more than the bag holds
		open("Red Potion");
		Emulator.tapRow(0);
		amount("50");
		// The bag now holds 6, so 50 is refused with the allowed range, and storage on the server
		// stays at 12.
		awaitMessage("Choose from 1 to 6.");
		assertEquals(12, bag.stored.get(0).amount);
		Emulator.tap(Game.screenWidth - 10, Game.screenHeight - 10);
	}

	@Test
	public void g_aTradeWithTheStandInsPlayerBuysItsGoods() throws Exception
	{
		server.showPlayer("Rival", GameWorld.player.posX + 20, GameWorld.player.posY);
		Emulator.waitFor(() -> unit(0, server.hero("Rival").id) != null);
		// Players are looked up with unit kind 0, while talkTo uses kind 2 for NPCs.
		GameWorld.activeUnit = unit(0, server.hero("Rival").id);
		GameWorld.getInstance().talkButton.activate();
		Emulator.frames(2);
		choose(Codes.tradeLabel);
		awaitMessage("Rival agrees to trade.");
		assertEquals("Rival", tab().title);
		assertEquals(InventoryTab.MODE_TRADE, ((Byte) Emulator.value(tab(), "tabMode")).byteValue());
		StandInServer.Bag rivals = server.bag(server.hero("Rival"));
		open("Iron Sword");
		Emulator.tapRow(0);
		assertEquals("Buy 1 Iron Sword. Price: 100 gold?", LoginScreenTest.message());
		Emulator.tapButton(Codes.buyLabel);
		awaitMessage("You bought 1 Iron Sword from Rival for 100 gold.");
		assertNull("the goods are shown anew", cell("Iron Sword"));
		assertNull(rivals.find(2));
		assertEquals(1100, rivals.gold);
		// Rival's gold rises to 1100 with the 100 paid, and the player's 690 falls to 590.
		assertEquals(590, GameWorld.player.primaryCurrency);
		open("Leather Cap");
		Emulator.tapRow(1);
		// Row 1 of the cap's menu shows Rival's profile instead of buying.
		awaitMessage("Rival, level 7, Iron Wolves [IW], online.");
		Emulator.tap(Game.screenWidth - 10, Game.screenHeight - 10);
	}

	@Test
	public void h_anotherPlayerInvitesAndSellsInATrade() throws Exception
	{
		server.accounts.put("other@example.org", "secret");
		StandInServer.Hero other = server.create("other@example.org", "Other", 1, 1, 9, 1);
		// A second client is connected for the other hero, and its link is read up to a type 8
		// frame before the invitation is written.
		StandInServer.Link link = Emulator.connect("other@example.org", other);
		await(link, 8);
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
		out.writeUTF("Tester");
		out.writeByte(0);
		// A type 49 frame whose body is the name Tester and a zero byte; the player sees it as
		// Other's trade invitation.
		link.write(49, bytes.toByteArray());
		Emulator.waitFor(() -> Game.activeDialog != null && LoginScreenTest.message().equals("Other" + Codes.tradeInvitation));
		Emulator.tapButton(Codes.acceptLabel);
		assertEquals("Tester", await(link, 153).readUTF());
		awaitMessage("You trade with Other.");
		assertEquals("Other", tab().title);
		open("Blue Potion");
		Emulator.tapRow(0);
		amount("2");
		awaitMessage("You bought 2 Blue Potion from Other for 20 gold.");
		// Two potions move: the other's item 6 goes from 3 to 1 and the player's from 3 to 5. The
		// other client is told of the sale in a type 154 frame.
		assertEquals("Tester bought 2 Blue Potion for 20 gold.", await(link, 154).readUTF());
		assertEquals(1, server.bag(other).find(6).amount);
		assertEquals(5, bag.find(6).amount);
	}
}
