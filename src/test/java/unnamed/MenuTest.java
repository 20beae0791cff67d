/*
 * Tests the main menu against one running server and one emulator session, in name order. The bag,
 * the player's stats, the settings and the open tab all carry over from one step to the next.
 * Helpers work out tap points from each tab's layout fields, read by reflection, and awaitRequest
 * polls the server's log of message types. The server-side bag lets a test set what the server
 * reports, such as health, and check what the server now holds.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stub.StandInServer;

/**
 * The main menu opened from the scene and its tabs: bag, equipment, attributes, skills,
 * tasks, the system tabs and the option dialogs, played by taps and keys against the stand-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
	private static StandInServer server;
	/**
	 * The character's bag on the server side. Tests set its health before asking for stats and
	 * check its item amounts and attributes after each action.
	 */
	private static StandInServer.Bag bag;

	@BeforeClass
	public static void start() throws Exception
	{
		server = new StandInServer();
		server.regenMillis = 0;
		server.start();
		Emulator.enterWorld(server);
		bag = server.bag(Emulator.hero(server));
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}

	private static BattleHud tab()
	{
		// The current tab is entry pageIndex of the first list in screenList, so the result
		// changes whenever the navigator moves to another page.
		return (BattleHud) ((com.dorverio.knight.ObjectList) Game.screenList.get(0)).get(Game.navigator.pageIndex);
	}

	/** Taps the tab column's cell of the tab. */
	private static void tapTab(int index)
	{
		// The tab column starts a fifth of the way down the screen, with one cellSize per tab, and
		// the +4 puts the tap inside the cell's edge. On the 320-pixel screen, tab 2 is tapped at
		// y = 64 + 2 * cellSize + 4.
		Emulator.tap(tab().leftMargin + BattleHud.cellGap + 4, Game.screenHeight / 5 + BattleHud.cellSize * index + 4);
	}

	/** Taps the bag's cell of the item. */
	private static void tapCell(int index)
	{
		BattleHud tab = tab();
		// The bag is laid out row by row. With 4 columns, index 5 is column 1 of row 1, so the tap
		// lands at the centre of that cell, 1.5 cells from contentX and from contentY.
		int columns = ((Integer) Emulator.value(tab, "columns")).intValue();
		Emulator.tap(tab.contentX + BattleHud.cellSize / 2 + index % columns * BattleHud.cellSize,
				tab.contentY + BattleHud.cellSize / 2 + index / columns * BattleHud.cellSize);
	}

	private static int bagIndex(String name)
	{
		// A linear search by display name in the client's item registry. It returns -1 when the
		// name is absent, which is how later tests detect that an item has left the bag.
		for (int i = 0; i < ShopItem.registry.size(); i++)
			if (((ShopItem) ShopItem.registry.get(i)).displayName.equals(name))
				return i;
		return -1;
	}

	/** Opens the bag item's menu (a tap selects it, a second tap opens its menu) and taps the row. */
	private static void itemAction(String name, int row) throws Exception
	{
		// A tap on an unselected cell only selects it, so the first tap is skipped when the item
		// is already selected. Otherwise the extra tap would land on the open item menu rather
		// than the cell.
		if (((Integer) Emulator.value(tab(), "selectedIndex")).intValue() != bagIndex(name))
			tapCell(bagIndex(name));
		tapCell(bagIndex(name));
		Emulator.tapRow(row);
	}

	private static void awaitRequest(final int type)
	{
		// Waits, up to waitFor's twenty seconds, until the server has received a message of this
		// type. The type is boxed because requests holds Integer values.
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
		// Set before the menu opens, so the stats answer to the requests below reports 40.
		bag.health = 40;
		Emulator.leftSoftKey();
		assertSame(Game.navigator, Game.activeScreen);
		// Opening the menu must send both requests, -49 and 59, before the player's health takes
		// the server's value.
		awaitRequest(-49);
		awaitRequest(59);
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return GameWorld.player.health == 40;
			}
		});
		assertEquals(Codes.MENU_BAG, tab().title);
	}

	@Test
	public void b_keysAndTapsSwitchTabsAndBackReturnsToTheScene()
	{
		// KEY_NUM8 moves one tab down the column, from the bag to equipment.
		Emulator.key(javax.microedition.lcdui.Canvas.KEY_NUM8);
		assertTrue(tab() instanceof InventoryScreen);
		tapTab(4);
		assertTrue(tab() instanceof TaskListScreen);
		// a tap enters the tab; left gives the focus back to the tab column
		Emulator.key(javax.microedition.lcdui.Canvas.KEY_NUM4);
		// The tap on tab 4 moved the focus into the tasks tab. KEY_NUM4 returns it to the column,
		// and KEY_NUM2 then moves up to tab 3, the skills tab.
		Emulator.key(javax.microedition.lcdui.Canvas.KEY_NUM2);
		assertTrue(tab() instanceof Quit);
		// the right soft key's corner: Back
		Emulator.tap(Game.screenWidth - 10, Game.screenHeight - 10);
		assertTrue(Game.activeScreen instanceof GameWorld);
		// Lets the scene run a few frames before the left soft key opens the menu again.
		Emulator.frames(5);
		Emulator.leftSoftKey();
		assertSame(Game.navigator, Game.activeScreen);
		tapTab(0);
		assertTrue(tab() instanceof InventoryTab);
	}
	@Test
	public void c_theBagShowsATooltipAskedWith21AndAComparisonWithTheWornItem()
	{
		final BattleHud bagTab = tab();
		tapCell(bagIndex("Red Potion"));
		// Selecting an item asks the server for its details with type 21. The caption and lines
		// are filled from the answer.
		awaitRequest(21);
		Emulator.waitFor(new Emulator.Condition()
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
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return bagTab.itemValues != null;
			}
		});
		assertEquals("Defense: 4", bagTab.items[0]);
		// The comparison column shows the difference with the worn cap, 4 - 2 = +2.
		assertEquals("+2", bagTab.itemValues[0]);
	}

	@Test
	public void d_usingAPotionHealsByTheServersAnswer() throws Exception
	{
		// Row 0 of a potion's menu uses it. Health goes from 40 to 90 by the potion's 50, and the
		// count drops from 5 to 4 both in the client registry and in the server's bag (item id 5).
		itemAction("Red Potion", 0);
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return GameWorld.player.health == 90;
			}
		});
		assertEquals(4, ((ShopItem) ShopItem.registry.get(bagIndex("Red Potion"))).amount);
		assertEquals(4, bag.find(5).amount);
	}

	@Test
	public void e_equippingSwapsWithTheWornItemAndARingAsksWhichHand() throws Exception
	{
		// Equipping the cap puts it in equipment slot 0 and brings the previously worn Old Cap
		// back into the bag.
		itemAction("Leather Cap", 0);
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return bagIndex("Old Cap") >= 0;
			}
		});
		assertEquals("Leather Cap", ((ShopItem) ShopItem.byId.get(new Byte((byte) 0))).displayName);
		itemAction("Copper Ring", 0);
		// The ring's use opens a second list, and its row 1 chooses the hand. Slot 9 then holds
		// the ring, and the bag no longer has it.
		Emulator.tapRow(1);
		Emulator.waitFor(new Emulator.Condition()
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
		// Row 1 of the item menu drops it, behind a confirm box that is answered with the drop
		// label. The server's bag then has no item with id 1.
		itemAction("Old Cap", 1);
		Emulator.tapButton(Codes.dropLabel);
		Emulator.waitFor(new Emulator.Condition()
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
		// Row 1 opens the placement list. Row 2, the skill key, is refused for a potion with a
		// message. Row 3 puts item 6 in slot 3 of the active bank, ready to use.
		itemAction("Blue Potion", 1);
		Emulator.tapRow(2);
		assertEquals(Codes.skillsOnlyText, LoginScreenTest.message());
		Emulator.tapButton(Codes.closeLabel);
		itemAction("Blue Potion", 1);
		Emulator.tapRow(3);
		ActionSlot slot = Hero.actionSlots[Hero.activeBank][3];
		assertEquals(6, slot.itemId);
		assertEquals(ActionSlot.STATE_READY, slot.state);
	}
	/** An int field of the object or of its class's ancestors. */
	private static int field(Object owner, String name)
	{
		// Unlike Emulator.value, which looks only at the object's own class, this walks up the
		// superclasses until one declares the field. That lets it read layout fields declared on
		// BattleHud.
		for (Class type = owner.getClass();; type = type.getSuperclass())
		{
			try
			{
				java.lang.reflect.Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.getInt(owner);
			}
			catch (NoSuchFieldException e)
			{
				// on to the superclass
			}
			catch (IllegalAccessException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	@Test
	public void h_theEquipmentTabPreviewsAnItemWith21AndEquipsIt()
	{
		tapTab(1);
		final InventoryScreen equipment = (InventoryScreen) tab();
		// the weapon slot (1): a tap selects it, a second opens the picker of the class's weapons
		int x = field(equipment, "gridX") + BattleHud.cellSize + BattleHud.cellSize / 2, y = field(equipment, "gridY") + BattleHud.cellSize / 2;
		Emulator.tap(x, y);
		Emulator.tap(x, y);
		assertEquals(1, ((com.dorverio.knight.ObjectList) Emulator.value(equipment, "items")).size());
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				// The preview stats arrive asynchronously after the picker opens, so the test
				// waits for them.
				return InventoryScreen.pendingStats != null;
			}
		});
		// attack 30 with the sword's 12
		assertEquals(42, InventoryScreen.pendingStats[StandInServer.ATTACK].amount);
		assertEquals("42", InventoryScreen.statValues[0]);
		// Tapping the first cell of the picker strip equips the previewed sword. The client then
		// holds it in slot 1, and the player's attack takes the previewed 42.
		Emulator.tap(field(equipment, "stripX") + BattleHud.cellSize / 2, field(equipment, "stripY") + BattleHud.cellSize / 2);
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return ShopItem.byId.get(new Byte((byte) 1)) != null;
			}
		});
		assertEquals("Iron Sword", ((ShopItem) ShopItem.byId.get(new Byte((byte) 1))).displayName);
		assertEquals(42, GameWorld.player.decorations[StandInServer.ATTACK].amount);
	}
	/** Taps the attribute row's box, which asks to add points to it. */
	private static void tapAttribute(int row)
	{
		BattleHud attributes = tab();
		int rowPadding = field(attributes, "rowPadding");
		// The box sits to the right of the row label: three quarters of the margin plus the column
		// offset across, and below a header of lineHeight + 4, one rowHeight per row plus padding.
		// The final +10, +3 puts the tap inside the box.
		int x = attributes.contentX + field(attributes, "margin") * 3 / 4 + field(attributes, "columnOffset");
		int y = attributes.contentY + Game.lineHeight + 4 + field(attributes, "rowHeight") * row + rowPadding + 2;
		Emulator.tap(x + 10, y + 3);
	}

	/** Types into the open dialog's text field. */
	private static void typeAmount(String text)
	{
		com.dorverio.knight.TextBox input = ((DialogBox) Game.activeDialog).inputField;
		Emulator.tap(input.x + 5, input.y + 5);
		Emulator.type(text);
	}

	@Test
	public void i_attributePointsAreAddedByTheAmountTyped()
	{
		tapTab(2);
		tapAttribute(0);
		// An amount of 0 sends nothing (no type 22 request) and leaves the amount box open for
		// another try.
		typeAmount("0");
		Emulator.tapButton(Codes.okLabel);
		// nothing for zero: the amount box stays
		assertTrue(Game.activeDialog instanceof DialogBox);
		assertFalse(server.requests.contains(Integer.valueOf(22)));
		// Emulator.type sends each char as a key, so \b erases the 0 before 2 is typed. The second
		// Ok answers the box that comes after the first.
		typeAmount("\b2");
		Emulator.tapButton(Codes.okLabel);
		Emulator.tapButton(Codes.okLabel);
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				// Spending 2 points leaves 3 free, and attribute 0 rises to 7 on both client and
				// server.
				return Hero.freePoints == 3;
			}
		});
		assertEquals(7, Hero.cooldownGrid[0][0]);
		assertEquals(7, bag.attributes[0]);
		// The expected attack is 10 + 4 * 7 + 12 = 50: each of the attribute's 7 points counts
		// four times, plus the sword's 12.
		assertEquals(10 + 4 * 7 + 12, GameWorld.player.decorations[StandInServer.ATTACK].amount);
	}
	private static void tapSkill(int row)
	{
		BattleHud skills = tab();
		// Skill rows are one cellSize tall. Tapping a row twice, as below, first selects it and
		// then acts on it.
		Emulator.tap(skills.contentX + 10, skills.contentY + row * BattleHud.cellSize + BattleHud.cellSize / 2);
	}

	@Test
	public void j_theSkillsTabBindsALearnedSkillToTheBarButNotAnUnlearnedOne()
	{
		tapTab(3);
		// Of the three skills, row 1 is not learned and only gives a message. Row 2 is learned,
		// and popup row 0 binds it to bar slot 0 as item 2, and boundSlots[2] then records slot 0.
		assertEquals(3, Quit.itemInfos.size());
		tapSkill(1);
		tapSkill(1);
		assertEquals(Codes.slotLockedText, LoginScreenTest.message());
		Emulator.tapButton(Codes.closeLabel);
		tapSkill(2);
		tapSkill(2);
		Emulator.tapRow(0);
		ActionSlot slot = Hero.actionSlots[Hero.activeBank][0];
		assertEquals(2, slot.itemId);
		assertEquals(0, slot.state);
		assertEquals(0, ((int[]) Emulator.value(tab(), "boundSlots"))[2]);
	}
	@Test
	public void k_theTasksTabShowsATasksCountsAndItsQuestBoxSends52()
	{
		// the quest lists, as the quest answers fill them (QuestTest): one task under way, one done
		Quest.questRegistry.add(new Quest(7, true, "Wolf Hunt", "", (byte) 0, "Bring wolf fangs.", 0, new short[] { 0 }, new short[] { 5 },
				new short[] { 2 }));
		Quest.completedQuests.add(new Quest(8, false, "Herbs", "", (byte) 0, "Bring herbs.", 0, new short[] { 1 }, new short[] { 3 },
				new short[] { 3 }));
		tapTab(4);
		TaskListScreen tasks = (TaskListScreen) tab();
		int rowHeight = field(tasks, "rowHeight");
		// the first task's row, under the header; the cursor starts on it, so the tap opens it
		Emulator.tap(tasks.contentX + 30, tasks.contentY + 4 + rowHeight + rowHeight / 2);
		assertTrue(LoginScreenTest.message().indexOf("Wolf Fang: 2/5") > 0);
		// The quest action is confirmed by a second tap on a button with the same label, and the
		// result must reach the server as type 52.
		Emulator.tapButton(Codes.questActionLabel);
		Emulator.tapButton(Codes.questActionLabel);
		awaitRequest(52);
		// the other tab
		Emulator.tap(tasks.contentX + field(tasks, "listOffsetX") + field(tasks, "tabWidth") + 10, Game.screenHeight / 5 + BattleHud.cellGap + 5);
		assertEquals(1, field(tasks, "tabMode"));
	}
	/** Chooses the system tab's row with this label (tapped when it shows, else activated as the list would after scrolling); the row's command runs a few frames after the release. */
	private static void tapMenuRow(String label)
	{
		BattleHud menu = tab();
		com.dorverio.knight.ObjectList rows = (com.dorverio.knight.ObjectList) Emulator.value(menu, "itemList");
		int row = 0;
		// Matches the exact label or a row shown as label plus ":" and a value, such as the sound
		// row with its state.
		while (!((Widget) rows.get(row)).text.equals(label) && !((Widget) rows.get(row)).text.startsWith(label + ":"))
			row++;
		int rowHeight = field(menu, "rowHeight");
		// Rows past the visible height cannot be tapped. With a rowHeight of 20 and a
		// contentHeight of 150, rows 0 to 6 are tapped (7 * 20 = 140), while row 7 (160) is
		// activated directly.
		if ((row + 1) * rowHeight <= BattleHud.contentHeight)
			Emulator.tap(menu.contentX + BattleHud.contentWidth / 2, menu.contentY + row * rowHeight + rowHeight / 2);
		else
			((Widget) rows.get(row)).activate();
		// The row's command runs a few frames after the release, so six frames pass before the
		// caller checks the result.
		Emulator.frames(6);
	}

	@Test
	public void l_theSoundSwitchIsKeptInTheSettingsRecord()
	{
		tapTab(6);
		boolean sound = Resources.soundOn;
		tapMenuRow(Codes.soundLabel);
		assertEquals(!sound, Resources.soundOn);
		assertEquals(Codes.soundLabel + (sound ? Codes.offSuffix : Codes.onSuffix), GameMenu.soundItem.text);
		// Restores the old value in memory only. Settings.load must then bring back the toggled
		// value, which shows the toggle was written to the settings record.
		Resources.soundOn = sound;
		Settings.load();
		assertEquals(!sound, Resources.soundOn);
	}

	@Test
	public void m_aBroadcastMessageShowsItsCostAndIsSentWith71()
	{
		tapMenuRow(Codes.broadcastLabel);
		// The broadcast prompt opens as the active menu, not as a dialog. Its left button leads to
		// a box that shows the cost.
		DialogBox prompt = (DialogBox) Game.activeMenu;
		Emulator.tap(prompt.inputField.x + 5, prompt.inputField.y + 5);
		Emulator.type("hello");
		Emulator.tap(prompt.leftButton.x, prompt.leftButton.y);
		assertTrue(LoginScreenTest.message().indexOf(Codes.detailPrefix + StandInServer.BROADCAST_COST) > 0);
		final long gold = GameWorld.player.primaryCurrency;
		Emulator.tapButton(Codes.confirmLabel);
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				// The gold falls by exactly the broadcast cost once the server answers. The server
				// has then kept the text, and the result box replaces the prompt.
				return GameWorld.player.primaryCurrency == gold - StandInServer.BROADCAST_COST;
			}
		});
		assertEquals("hello", bag.broadcasts.get(0));
		assertEquals("Sent: hello", LoginScreenTest.message());
		assertNull(Game.activeMenu);
		Emulator.tapButton(Codes.closeLabel);
	}
	/** Opens the system tab's auto settings list and taps its row: 0 auto-fight, 1 auto-pickup, 2 auto-potion, 3 auto skills. */
	private static void autoSetting(int row)
	{
		// The auto settings row opens a popup whose row picks the setting box, as listed above.
		tapTab(5);
		tapMenuRow(Codes.autoSettingsLabel);
		Emulator.tapRow(row);
	}

	@Test
	public void n_autoPotionThresholdsAreKeptAndTheHeroDrinksBelowThem()
	{
		autoSetting(2);
		ModalScreen box = (ModalScreen) Game.activeDialog;
		// Index 0 holds the health threshold. The tap lands just right of its label on the first
		// row, where each tap adds 10.
		int threshold = ModalScreen.percentSettings[0];
		// the health threshold's value, a tap raises it by 10
		Emulator.tap(field(box, "left") + 20 + com.dorverio.knight.Drawing.small.stringWidth(Codes.percentLabels[0]) + 10,
				field(box, "top") + field(box, "rowHeight") + 11 + 5);
		assertEquals(threshold + 10, ModalScreen.percentSettings[0]);
		Emulator.tapButton("Ok");
		assertTrue(Hero.autoPotionEnabled);
		// Enabling auto potion also puts item 5, the Red Potion, into slot 4 of the active bank.
		assertEquals(5, Hero.actionSlots[Hero.activeBank][4].itemId);
		ModalScreen.percentSettings[0] = 0;
		Settings.load();
		assertEquals(threshold + 10, ModalScreen.percentSettings[0]);
		// hurt below it: the menu shows the server's health, and back in the scene the hero drinks
		bag.health = 30;
		Emulator.tap(Game.screenWidth - 10, Game.screenHeight - 10);
		Emulator.frames(5);
		Emulator.leftSoftKey();
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return GameWorld.player.health == 30;
			}
		});
		Emulator.tap(Game.screenWidth - 10, Game.screenHeight - 10);
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return GameWorld.player.health == 80;
			}
		});
		assertEquals(3, bag.find(5).amount);
	}

	@Test
	public void o_theAutoPickupFilterAndAutoSkillTogglesAreKept()
	{
		// The previous test ended in the scene, so the menu is opened again first.
		Emulator.leftSoftKey();
		autoSetting(1);
		ModalScreen box = (ModalScreen) Game.activeDialog;
		// the first choice (item grade): All -> Grade 1+
		Emulator.tap(field(box, "left") + 20, field(box, "top") + field(box, "rowHeight") + 11 + 4);
		Emulator.tapButton("Ok");
		assertEquals(1, Hero.autoPickupRule.equipmentGrade);
		autoSetting(3);
		// the one buff skill's toggle
		Emulator.tap(field(box, "left") + field(box, "slotWidth") / 2, field(box, "top") + Game.barHeight + field(box, "rowHeight"));
		assertEquals(1, ModalScreen.slots[0][1]);
		assertEquals(1, Hero.targetMode);
		// Clearing the rule in memory and reloading shows that the chosen grade was saved to the
		// settings record.
		Hero.autoPickupRule = null;
		Settings.load();
		assertEquals(1, Hero.autoPickupRule.equipmentGrade);
		assertEquals(2, Settings.autoSkills[0]);
	}

	@Test
	public void p_aTouchDragOnTheSystemListThenFireLeavesTheMenuWorking()
	{
		Game.closeDialog();
		if (Game.activeScreen != Game.navigator)
			Emulator.leftSoftKey();
		tapTab(5);
		BattleHud menu = tab();
		// A press, a 30-pixel drag down and a release on the system list, then fire. The sound
		// toggle after it must still work through a tap.
		int x = menu.contentX + BattleHud.contentWidth / 2, y = menu.contentY + 10;
		Game.instance.pointerPressed(x, y);
		Emulator.frames(2);
		Game.instance.pointerDragged(x, y + 30);
		Emulator.frames(2);
		Game.instance.pointerReleased(x, y + 30);
		Emulator.frames(2);
		Emulator.fire();
		// the menu still takes taps
		tapTab(6);
		boolean sound = Resources.soundOn;
		tapMenuRow(Codes.soundLabel);
		assertEquals(!sound, Resources.soundOn);
	}

	private static void awaitMode(final int mode)
	{
		// Waits until the client's player, the server's character and the absence of any dialog
		// all agree on the mode.
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return GameWorld.player.mode == mode && Emulator.hero(server).mode == mode && Game.activeDialog == null;
			}
		});
	}

	private static String guildLabel()
	{
		return GameWorld.getInstance().guildButton.text;
	}

	@Test
	public void q_eventsAndGuildModeFollowTheModeTheServerAnswers()
	{
		tapTab(5);
		// -1 means no event. The Events popup's first row names event 1 while outside any event,
		// and event 0 once in event 1, where choosing it returns the mode to -1.
		assertEquals(-1, GameWorld.player.mode);
		// in no event: the Events list starts with Event 1
		tapMenuRow(Codes.eventsLabel);
		assertEquals(Codes.eventNames[1], ((Widget) ((com.dorverio.knight.ObjectList) Emulator.value(Game.popup, "items")).get(0)).text);
		Emulator.tapRow(0);
		awaitMode(1);
		tapMenuRow(Codes.eventsLabel);
		assertEquals(Codes.eventNames[0], ((Widget) ((com.dorverio.knight.ObjectList) Emulator.value(Game.popup, "items")).get(0)).text);
		Emulator.tapRow(0);
		awaitMode(-1);
		// guild mode on through the confirm and its loading box, then off at once
		assertEquals(Codes.guildOnPrefix + " " + Codes.guildSuffix, guildLabel());
		tapMenuRow(guildLabel());
		assertEquals(Codes.guildModePrompt, LoginScreenTest.message());
		Emulator.tapButton(Codes.turnOnPrefix);
		awaitMode(0);
		assertSame(Game.navigator, Game.activeScreen);
		assertEquals(Codes.guildOffPrefix + " " + Codes.guildSuffix, guildLabel());
		tapMenuRow(guildLabel());
		awaitMode(-1);
		assertEquals(Codes.guildOnPrefix + " " + Codes.guildSuffix, guildLabel());
	}

	@Test
	public void r_aTapOnABoxsButtonOverARowActsOnlyOnTheBox()
	{
		tapTab(6);
		tapMenuRow(Codes.leaveGameLabel);
		assertEquals(Codes.leaveSentText, LoginScreenTest.message());
		BattleHud menu = tab();
		Widget ok = (Widget) ((com.dorverio.knight.ObjectList) Emulator.value(Game.activeDialog, "buttons")).get(0);
		// The leave box's Ok button lies over the list area. The tap on it must close the box
		// without also acting on the row beneath, and ten frames give any late row command time to
		// show.
		assertTrue("the button lies over the list", ok.y > menu.contentY && ok.y < menu.contentY + BattleHud.contentHeight);
		Emulator.tapButton(Codes.okButtonLabel);
		Emulator.frames(10);
		assertNull(Game.activeDialog);
		assertSame(Game.navigator, Game.activeScreen);
	}

	@Test
	public void s_afterAPopupChoiceTheNextTapOnARowOpensIt()
	{
		tapTab(5);
		tapMenuRow(Codes.autoSettingsLabel);
		// Row 0 switches auto-fight on (movementMode 0, from the -1 that enterWorld set). The next
		// tap on the row must open the popup again, and its row 0 then switches auto-fight back
		// off.
		Emulator.tapRow(0);
		assertEquals(0, Hero.movementMode);
		assertFalse(Game.popup.isShown);
		tapMenuRow(Codes.autoSettingsLabel);
		assertTrue(Game.popup.isShown);
		Emulator.tapRow(0);
		assertEquals(-1, Hero.movementMode);
	}
}
