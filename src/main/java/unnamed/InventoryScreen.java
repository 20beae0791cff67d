/*
 * Shows the hero's figure, stats and a grid of slotCount equipment slots, and lets the player pick
 * an item for a slot. Keys (handleKeyInput) or taps (handleTouch) move `selected` over the grid.
 * Action 0 fills `items` with matching registry items and opens a scrolling strip under the slot
 * (`previewing`); action 1 sends the chosen item id and slot through PacketSender and closes the
 * strip. onTick counts `hoverTicks`, calls layoutPopup once the cursor rests, and resends a
 * request every 100 ticks until the static `compareStats` becomes non-null, then compares it once
 * with the hero's current stats.
 */
package unnamed;

import com.dorverio.knight.Drawing;
import com.dorverio.knight.ObjectList;
import com.dorverio.knight.ScaledGraphics;

public final class InventoryScreen extends BattleHud {
	/**
	 * Capped at 6 by the constructor; rows is slotCount divided by it with integer division.
	 */
	private int columns;
	private int rows;
	public static int slotCount = 12;
	private int rowHeight;
	private int colWidth;
	/**
	 * The constructor sets this to 10 under compact layout; render shifts the right-hand column
	 * and its dividers by it.
	 */
	public static int sideOffset = 0;
	/**
	 * Slot index into the grid, or -1 for no selection; it is a byte so it can key ShopItem.byId
	 * via new Byte(selected).
	 */
	private byte selected;
	private int gridX;
	private int gridY;
	/**
	 * This class only reads it or sets it to null; while it stays null in preview, onTick keeps
	 * resending the request.
	 */
	public static ByteIntPair[] compareStats;
	public static ByteIntPair[] pendingStats;
	/**
	 * One entry per compareStats element: 0 when equal or not among the hero's decorations, 2 when
	 * higher, 3 when lower.
	 */
	private int[] compareResults;
	private ObjectList items = new ObjectList();
	/**
	 * Labels shown beside the five stat icons while previewing, once pendingStats is non-null.
	 */
	public static String[] statValues = new String[5];
	private boolean previewing = false;
	/**
	 * Number of strip cells visible at once, at most columns; the rest of items scrolls under the
	 * clip.
	 */
	private int stripCount;
	/**
	 * Index into items of the strip entry under the cursor.
	 */
	private int columnIndex;
	private int stripX;
	private int stripY;
	/**
	 * Ticks spent waiting for compareStats; layoutPopup resets it to 0 for each newly shown strip
	 * item.
	 */
	private int idleTicks;
	/**
	 * Set once compareResults is filled; render also passes it to drawStats as the colour flag for
	 * pendingStats.
	 */
	private boolean compareDone = false;
	private Widget selectButton;
	private Widget equipButton;
	private Widget stripBackButton;
	private ScrollBar stripScroll;
	private int slotSize;

	public InventoryScreen(String title) {
		super();
		this.slotSize = cellSize;
		kind = 1;
		if (Game.compactLayout)
			sideOffset = 10;
		contentX = leftMargin + cellSize + cellGap * 3;
		contentY = Game.screenHeight / 5 + cellSize;
		// The content area is split into 12 rows and 5 columns that render uses for all of its
		// positions.
		rowHeight = contentHeight / 12;
		colWidth = contentWidth / 5;
		columns = contentWidth / cellSize;
		if (columns > 6)
			columns = 6;
		// Centres the grid in the content area; e.g. contentWidth 240, cellSize 30, 6 columns
		// gives contentX + 120 - 90 = contentX + 30, plus 3 extra pixels outside compact layout.
		gridX = contentX + contentWidth / 2 - columns * cellSize / 2 + (Game.compactLayout ? 0 : columns / 2);
		// Places the slot grid ten rows down, then raises it by one cell.
		gridY = contentY + rowHeight * 10 - cellSize;
		rows = slotCount / columns;
		this.title = title;
		if (title == null || title.length() == 0)
			this.title = "Name Tab";
		// These ids, -2, -1, 0 and 1, are the action values that onOwnerCommand switches on.
		stripBackButton = new Widget(Codes.backLabel, -2, this);
		exitButton = new Widget(Codes.closeLabel, -1, this);
		if (Game.touchMode)
			exitButton.text = Codes.backLabel;
		selectButton = new Widget(Codes.selectLabel, 0, this);
		equipButton = new Widget(Codes.textEquip, 1, this);
	}

	public final void onOpen() {
		// Touch mode starts with nothing selected; key mode starts on slot 0 so the arrow keys
		// have a cursor.
		if (Game.touchMode)
			selected = -1;
		else
			selected = 0;
		previewing = false;
		detailsScroll = null;
		// Soft-key buttons are only assigned outside touch mode, here and in every later branch.
		if (!Game.touchMode) {
			rightButton = exitButton;
			middleButton = selectButton;
		}
		hoverTicks = 0;
		super.onOpen();
	}

	public final void handleBack() {
		// Besides mode 0, the selection is reset the same way onOpen resets it.
		mode = 0;
		if (Game.touchMode)
			selected = -1;
		else
			selected = 0;
		super.handleBack();
	}

	/**
	 * While nothing is selected, every action except -1 (close) is ignored, because the slot and item
	 * cases index with selected.
	 */
	public final void onOwnerCommand(int action, int option) {
		if (selected == -1 && action != -1)
			return;
		switch (action) {
		case -2:

			// Closes the strip without equipping and restores the grid's buttons.
			hoverTicks = 0;
			Animator.frameDelay = 10;
			if (!Game.touchMode) {
				rightButton = exitButton;
				middleButton = selectButton;
			}
			previewing = false;
			items.clear();
			columnIndex = 0;

			break;

		case -1:

			handleBack();

			break;

		case 0:

			// Kind -2 means the slot has no picker; -1 is resolved from hero class: class 2 gives
			// 11, class 3 gives 10, and others give 8 plus the class, so class 0 gives 8.
			int slotKind = CardRegistry.slotTypes[selected];
			ShopItem shopItem;
			// An item already in the slot gives the kind, so the picker lists
			// items of that same kind.
			if ((shopItem = (ShopItem) ShopItem.byId.get(new Byte(selected))) == null) {
				if (slotKind == -2)
					return;
				if (slotKind == -1)
					if (GameWorld.player.heroClass == 2)
						slotKind = 11;
					else if (GameWorld.player.heroClass == 3)
						slotKind = 10;
					else
						slotKind = 8 + GameWorld.player.heroClass;
			} else
				slotKind = shopItem.kind;
			fillItems(slotKind);
			if (items.size() > 0) {
				Animator.frameDelay = 10;
				stripCount = items.size();
				if (stripCount > columns)
					stripCount = columns;
				// Centres the strip under the selected cell; e.g. slot 7 with 6 columns, slotSize
				// 30 and 4 visible cells gives gridX + 30 - 60 + 15 = gridX - 15, which the next
				// test may then pull right to the content edge.
				int px = gridX + selected % columns * slotSize - stripCount * slotSize / 2 + cellSize / 2;
				int py = gridY + selected / columns * slotSize + cellSize + cellGap;
				if (px < contentX + (cellGap << 1))
					px = contentX + (cellGap << 1);
				else if (px + stripCount * slotSize + cellGap > contentX + contentWidth - cellGap)
					px = contentX + contentWidth - cellGap - (stripCount * slotSize + cellGap);
				// Keeps the strip above the top half of the bottom bar.
				if (py + cellSize + (cellGap << 1) > Game.screenHeight - Game.barHeight / 2)
					py = Game.screenHeight - Game.barHeight / 2 - cellSize - (cellGap << 1);
				stripX = px;
				stripY = py;
				// reset the overlay layer's scroll range to the hidden part of the item row
				Screen.overlayLayer.maxX = (items.size() - stripCount) * slotSize;
				Screen.overlayLayer.maxY = 0;
				if (Screen.overlayLayer.maxY < 0)
					Screen.overlayLayer.maxY = 0;
				if (Screen.overlayLayer.maxX < 0)
					Screen.overlayLayer.maxX = 0;
				// The scroll range matches the overlay layer's maxX, so both scroll mechanisms
				// cover the same hidden width.
				stripScroll = new ScrollBar(stripX, stripY, stripCount * slotSize, slotSize, 0, 0,
						(items.size() - stripCount) * slotSize);
				previewing = true;
				// Clearing both arrays makes render show the loading text until new stats arrive.
				InventoryScreen.compareStats = null;
				pendingStats = null;
				if (!Game.touchMode) {
					middleButton = equipButton;
					if (!Game.touchMode)
						rightButton = stripBackButton;
					else
						rightButton = null;
				}
				hoverTicks = 0;

				break;
			}
			// With no candidate items, the grid stays active and a message is shown instead.
			if (!Game.touchMode) {
				rightButton = exitButton;
				middleButton = selectButton;
			}
			previewing = false;
			Game.showMessage(Codes.textNoItems);

			break;

		case 1:
			// A true result from loadDefinition (definition still loading) ignores the equip
			// action.
			if ((shopItem = (ShopItem) items.get(columnIndex)).loadDefinition())
				return;
			PacketSender.getInstance().sendBytePairAlt((byte) shopItem.id, selected);
			hoverTicks = 0;
			Animator.frameDelay = 10;
			if (!Game.touchMode) {
				rightButton = exitButton;
				middleButton = selectButton;
			}
			previewing = false;
			items.clear();
			columnIndex = 0;
			break;
		}
		// Reached for every action except the early returns above.
		super.onOwnerCommand(action, option);
	}

	public final void render(ScaledGraphics graphics) {
		GameWorld.player.drawPartsAt(graphics, contentX + colWidth + sideOffset / 2,
				contentY + rowHeight * 5 / 2 + 15, 0);
		graphics.setColor(palette[1]);
		if (!Game.compactLayout) {
			graphics.fillRect(contentX + colWidth / 4, contentY + rowHeight * 6 - rowHeight / 2, (colWidth << 1) - colWidth / 2 + sideOffset, 1);
			graphics.fillRect(contentX + (colWidth << 1) + sideOffset + colWidth / 4, contentY + rowHeight * 6 - rowHeight / 2, (colWidth << 1) + sideOffset + colWidth / 2, 1);
		}
		graphics.fillRect(contentX + (colWidth << 1) + sideOffset, contentY + rowHeight / 4, 1, (rowHeight << 3) - rowHeight / 2);
		// Power and mana are drawn to the left of the divider, raised by 8 and 12 pixels in
		// compact layout.
		Drawing.smallAccent.drawString(graphics,
				new StringBuffer("Pk: ").append(GameWorld.player.power).toString(), contentX + 4,
				contentY + rowHeight * 6 - rowHeight / 2 + 4 - (Game.compactLayout ? 8 : 0), 0);
		Drawing.smallAccent.drawString(graphics,
				new StringBuffer(String.valueOf(Codes.manaLabel)).append(Hero.mana).toString(), contentX + 4,
				contentY + rowHeight * 6 - rowHeight / 2 + Game.lineHeight + 4 - (Game.compactLayout ? 12 : 0), 0);
		if (!Game.compactLayout)
			for (int i = 0; i < 5; i++) {
				graphics.drawRegion(sprites[5], 0, i * 10, 10, 10, 0,
						contentX + (colWidth << 1) + sideOffset + 10 + i % 3 * colWidth + 3,
						contentY + rowHeight * 6 - rowHeight / 2 + 9 + i / 3 * rowHeight, 10);
				String s = "";
				// While previewing, the labels stay blank until pendingStats arrives; otherwise
				// they are the hero's own labels.
				if (previewing) {
					if (InventoryScreen.pendingStats != null)
						s = new StringBuffer(String.valueOf(InventoryScreen.statValues[i])).toString();
				} else
					s = GameWorld.player.labels[i];
				Drawing.smallPlain.drawString(graphics, s,
						contentX + (colWidth << 1) + sideOffset + 14 + i % 3 * colWidth,
						contentY + rowHeight * 6 - rowHeight / 2 + 3 + i / 3 * rowHeight, 0);
			}
		graphics.setColor(palette[4]);
		for (byte slot = 0; slot < slotCount; slot++) {
			int cellX = gridX + slot % columns * slotSize;
			int cellY = gridY + slot / columns * slotSize;
			ShopItem shopItem;
			// A slot with no entry, or with an entry whose id is below 0, shows its own 20-pixel
			// frame from sprites[6].
			if ((shopItem = (ShopItem) ShopItem.byId.get(new Byte(slot))) != null) {
				if (shopItem.id > -1)
					shopItem.draw(graphics, cellX + cellSize / 2, cellY + cellSize / 2, cellSize, 0);
				else
					graphics.drawRegion(sprites[6], 0, slot * 20, 20, 20, 0, cellX + cellSize / 2, cellY + cellSize / 2, 3);
			} else
				graphics.drawRegion(sprites[6], 0, slot * 20, 20, 20, 0, cellX + cellSize / 2, cellY + cellSize / 2, 3);
			graphics.setColor(palette[4]);
			graphics.drawRect(cellX, cellY, slotSize, slotSize);
		}
		graphics.setColor(palette[3]);
		// The selected cell gets a two-colour double outline, but only while mode is 1.
		if (mode == 1 && selected >= 0) {
			int cellX = gridX + selected % columns * slotSize;
			int cellY = gridY + selected / columns * slotSize;
			graphics.drawRect(cellX, cellY, slotSize, slotSize);
			graphics.setColor(palette[2]);
			graphics.drawRect(cellX + 1, cellY + 1, slotSize - 2, slotSize - 2);
		}
		// The stats panel shows the offered item's pendingStats, the loading text before they
		// arrive, or the hero's decorations.
		if (previewing) {
			if (InventoryScreen.pendingStats != null)
				InventoryScreen.drawStats(graphics, contentX + (colWidth << 1) + 4 + sideOffset, contentY + 4, InventoryScreen.pendingStats, compareDone);
			else
				Drawing.smallPlain.drawString(graphics, Codes.loadingText, contentX + (colWidth << 1) + 4 + sideOffset, contentY + 4, 0);
		} else
			InventoryScreen.drawStats(graphics, contentX + (colWidth << 1) + 4 + sideOffset, contentY + 4, GameWorld.player.decorations, true);
		if (mode == 1) {
			// The tooltip opens only after the cursor rests: tooltipDelay ticks on the grid, 5 ticks in
			// the strip; it is hidden while a modal or pending dialog is up.
			if ((hoverTicks > tooltipDelay || previewing && hoverTicks > 5) && !Game.popup.isShown && Game.activeMenu == null)
				drawDetails(graphics, popupWidth > 0 ? false : previewing);
			if (previewing)
				drawStrip(graphics);
		}
	}

	private void drawStrip(ScaledGraphics graphics) {
		int count = items.size();
		int panelHeight;
		// The panel is at least 32 pixels tall even for small cells.
		if ((panelHeight = cellSize + (cellGap << 1)) < 32)
			panelHeight = 32;
		ButtonBar.drawFramedPanel(graphics, stripX - stripCount / 2 - cellGap, stripY - cellGap,
				stripCount * cellSize + (cellGap << 1), panelHeight, 12);
		// A strip holding a single item is drawn one pixel to the right.
		graphics.setClip(stripX + (count == 1 ? 1 : 0), stripY, stripCount * slotSize + 2, cellSize + (cellGap << 1));
		// Shifts drawing by the overlay layer's scroll so strip items slide under the clip
		// rectangle; the Game.resetClip at the end undoes it.
		graphics.translate(-Screen.overlayLayer.x, 0);
		for (int index = 0; index < count; index++) {
			((ShopItem) items.get(index)).draw(graphics,
					stripX + index * slotSize + cellSize / 2 + (count == 1 ? 1 : 0), stripY + cellSize / 2, cellSize, 0);
		}
		// Outlines the entry at columnIndex in strip coordinates, so it scrolls with the items.
		if (count > 0) {
			graphics.setColor(palette[2]);
			graphics.drawRect(stripX + columnIndex * slotSize + (count == 1 ? 1 : 0), stripY + 1,
					slotSize, slotSize);
		}
		Game.resetClip(graphics);
	}

	private static void drawStats(ScaledGraphics graphics, int x, int y, ByteIntPair[] stats, boolean useColor) {
		if (stats != null) {
			for (int i = 0; i < stats.length; i++) {
				ByteIntPair stat;
				// Only stat ids up to 4, plus 14 and 40, with a nonzero amount are drawn; skipped
				// entries take no line, so y only advances for drawn ones.
				if ((stat = stats[i]) != null && (stat.statId <= 4 || stat.statId == 40 || stat.statId == 14) && stat.amount != 0) {
					Drawing font = null;
					if (!useColor)
						font = Drawing.smallPlain;
					else
						font = smallFont(ShopItem.statFonts[stat.statId]);
					String text = new StringBuffer(String.valueOf(ShopItem.statNames[stat.statId])).append(": ")
							.append(ShopItem.formatPercent(ShopItem.statFormats[stat.statId], stat.amount)).toString();
					font.drawString(graphics, text, x, y, 0);
					int bonus = 0;
					// Sums every active effect bonus with the same stat id; compact layout skips
					// this, so no bonus text appears there.
					if (GameWorld.player.effects != null && !Game.compactLayout)
						for (int effectIndex = 0; effectIndex < GameWorld.player.effects.size(); effectIndex++) {
							CreatureEffect effect;
							if ((effect = (CreatureEffect) GameWorld.player.effects.get(effectIndex)).bonuses != null)
								for (int bonusIndex = 0; bonusIndex < effect.bonuses.length; bonusIndex++)
									if (stat.statId == effect.bonuses[bonusIndex].statId)
										bonus += effect.bonuses[bonusIndex].amount;
						}
					if (bonus != 0) {
						Drawing bonusFont = Drawing.smallHighlight;
						String bonusText;
						if (bonus > 0)
							bonusText = new StringBuffer(" +")
									.append(ShopItem.formatPercent(ShopItem.statFormats[stat.statId], bonus)).toString();
						else {
							bonusText = new StringBuffer(" ")
									.append(ShopItem.formatPercent(ShopItem.statFormats[stat.statId], bonus)).toString();
							bonusFont = Drawing.smallRare;
						}
						// The bonus is placed after the base text as measured in smallPlain, even
						// when the base text used another font.
						int textWidth = Drawing.smallPlain.stringWidth(text);
						bonusFont.drawString(graphics,
								new StringBuffer(" ").append(bonusText).toString(), x + textWidth, y, 0);
					}
					y += Game.lineHeight;
				}
			}
		}
	}

	public final void onTick() {
		if (mode == 1) {
			if (detailsScroll != null)
				detailsScroll.update();
			// Touch mode scrolls the strip with its scrollbar; key mode steps the overlay layer
			// toward the target set in handleKeyInput.
			if (previewing) {
				if (Game.touchMode)
					stripScroll.update();
				else
					Screen.overlayLayer.stepBounded();
			}
			if (selected != -1) {
				// hoverTicks runs to tooltipDelay + 2 and then stops, so the tooltip is laid out once,
				// on tick 5 in the strip or tick tooltipDelay on the grid.
				if (hoverTicks < tooltipDelay + 2) {
					hoverTicks++;
					if (previewing) {
						if (hoverTicks == 5)
							layoutPopup();
					} else if (hoverTicks == tooltipDelay)
						layoutPopup();
				} else if (previewing && !compareDone) {
					if (compareStats != null) {
						// mark each offered stat as higher (2) or lower (3) than the current one
						compareResults = new int[compareStats.length];
						for (int i = 0; i < compareStats.length; i++) {
							ByteIntPair stat = compareStats[i];
							compareResults[i] = 0;
							// Linear search of the hero's decorations for the first matching stat
							// id; with no match the result stays 0.
							int k = 0;
							while (k < GameWorld.player.decorations.length) {
								ByteIntPair current = GameWorld.player.decorations[k];
								if (stat.statId != current.statId) {
									k++;
									continue;
								}
								if (stat.amount > current.amount)
									compareResults[i] = 2;
								else if (stat.amount < current.amount)
									compareResults[i] = 3;
								break;
							}
						}
						compareDone = true;
					} else {
						idleTicks++;
						// With idleTicks starting from 0 this sends at ticks 3, 103, 203 and so
						// on, until compareStats is set.
						if (idleTicks % 100 == 3) {
							ShopItem shopItem = (ShopItem) items.get(columnIndex);
							PacketSender.getInstance().sendBytePair(selected, (byte) shopItem.id);
						}
					}
				}
			}
		} else
			hoverTicks = 0;
		// Runs every tick whatever the mode.
		GameWorld.player.updateAttackTimer();
	}

	public final void handleKeyInput() {
		if (mode == 1)
			if (previewing) {
				// Keys 2 and 8 scroll an open tooltip by one line, clamped to the range 0 to
				// maxTarget.
				if (detailsScroll != null)
					if (Game.keyStates[2]) {
						if (detailsScroll.target > 0)
							detailsScroll.target -= Game.lineHeight;
						else
							detailsScroll.target = 0;
						Game.consumeKey(2);
					} else if (Game.keyStates[8]) {
						if (detailsScroll.target < detailsScroll.maxTarget)
							detailsScroll.target += Game.lineHeight;
						else
							detailsScroll.target = detailsScroll.maxTarget;
						Game.consumeKey(8);
					}
				int oldIndex = columnIndex;
				if (Game.keyStates[4]) {
					columnIndex--;
					Game.consumeKey(4);
				} else if (Game.keyStates[6]) {
					columnIndex++;
					Game.consumeKey(6);
				}
				columnIndex = ButtonBar.clamp(columnIndex, items.size() - 1, true);
				if (oldIndex != columnIndex) {
					// Aims the scroll so the chosen cell sits half a strip in; e.g. index 5,
					// slotSize 30 and 4 visible cells gives 150 - 60 = 90.
					Screen.overlayLayer.setTarget(columnIndex * slotSize - stripCount * slotSize / 2, 0);
					hoverTicks = 0;

				}
			} else {
				final byte selOld = selected;
				if (detailsScroll != null) {
					if (Game.keyStates[2]) {
						if (detailsScroll.target > 0)
							detailsScroll.target -= Game.lineHeight;
						else
							detailsScroll.target = 0;
						Game.consumeKey(2);
					} else if (Game.keyStates[8]) {
						if (detailsScroll.target < detailsScroll.maxTarget)
							detailsScroll.target += Game.lineHeight;
						else
							detailsScroll.target = detailsScroll.maxTarget;
						Game.consumeKey(8);
					}
				} else if (Game.keyStates[2]) {
					// Up and down move by a whole row only when the result stays in the grid; with
					// 12 slots and 6 columns, up from 3 and down from 8 leave the selection
					// unchanged.
					if (selected >= columns)
						selected -= columns;
					Game.consumeKey(2);
				} else if (Game.keyStates[8]) {
					if (selected < slotCount - columns)
						selected += columns;
					Game.consumeKey(8);
				}
				if (Game.keyStates[4]) {
					// Left from the first column leaves the grid by setting mode 0 instead of
					// wrapping.
					if (selected % columns == 0)
						mode = 0;
					else
						selected--;
					Game.consumeKey(4);
				} else if (Game.keyStates[6]) {
					selected++;
					Game.consumeKey(6);
				}
				// Right can step past the last slot; the clamp pulls it back into 0 to slotCount -
				// 1.
				if (selected >= 0)
					selected = (byte) ButtonBar.clamp(selected, slotCount - 1, false);
				else
					selected = -1;
				// Any change of slot restarts the hover delay and drops the old tooltip's scroll.
				if (selOld != selected) {
					hoverTicks = 0;
					detailsScroll = null;
				}
			}
		super.handleKeyInput();
	}

	private void layoutPopup() {
		if (selected == -1 && !previewing)
			return;
		ShopItem shopItem = null;
		if (previewing)
			shopItem = (ShopItem) items.get(columnIndex);
		else
			shopItem = (ShopItem) ShopItem.byId.get(new Byte(selected));
		if (shopItem == null) {
			hoverTicks = 0;
			return;
		}
		// While the definition is still loading, hoverTicks is reset so layout is tried again after
		// the delay passes.
		if (shopItem.loadDefinition()) {
			hoverTicks = 0;
			return;
		}
		int lineCount = 0;
		// Copies the item's tooltip text and font ids into the inherited popup fields that
		// drawDetails uses.
		super.items = shopItem.tooltipLines;
		subLabels = shopItem.notes;
		subFontIds = shopItem.noteTypes;
		itemFontIds = shopItem.lineTypes;
		caption = shopItem.displayName;
		captionFontId = shopItem.grade;
		if (previewing) {
			// A new strip item restarts the comparison, so onTick polls again for its stats.
			InventoryScreen.compareStats = null;
			idleTicks = 0;
			compareDone = false;
			int nameWidth;
			// Preview width follows the item name plus 8 pixels, with a minimum of 40.
			if ((nameWidth = Drawing.largePlain.stringWidth(shopItem.displayName) + 8) < 40)
				nameWidth = 40;

			width = nameWidth;
		}
		detailsScroll = null;
		// With a fixed popup panel, lines are the tooltip lines (1 if there are none) plus the
		// notes; e.g. 8 lines at lineHeight 12 against availHeight 80 gives a scroll range of 16.
		if (popupWidth > 0) {
			if (super.items == null)
				lineCount++;
			else
				lineCount += super.items.length;
			if (subLabels != null)
				lineCount += subLabels.length;
			if (lineCount * Game.lineHeight > availHeight) {
				detailsScroll = new ScrollBar(popupX, popupY, popupWidth, availHeight, 0, 0, lineCount * Game.lineHeight - availHeight);
				return;
			}
			// Touch mode gets a zero-range scrollbar so taps inside the panel are still routed to
			// it.
			if (Game.touchMode)
				detailsScroll = new ScrollBar(popupX, popupY, popupWidth, availHeight, 0, 0, 0);
			return;
		}
		if (super.items == null)
			lineCount++;
		else
			lineCount += super.items.length;
		if (subLabels != null)
			lineCount += subLabels.length;
		if (previewing) {
			// In preview only the caption is kept, centred over the strip just above it.
			originY = stripY - (Game.lineHeight << 1) + cellGap / 2;
			itemValues = null;
			super.items = null;
			subLabels = null;
			originX = stripX + stripCount * cellSize / 2 - width / 2;
		} else {
			// Raises the tooltip above the cell by its lines plus one for the caption; columns
			// 0-1, 2-3 and 4-5 shift it left by 0, 45 and 90 pixels to keep it inside the grid.
			originY = gridY + selected / columns * cellSize - 9 - (lineCount + 1) * Game.lineHeight;
			width = shopItem.panelWidth;
			if (selected % columns < 2)
				originX = gridX + cellSize / 2 + selected % columns * cellSize;
			else if (selected % columns < 4)
				originX = gridX + cellSize / 2 + selected % columns * cellSize - 45;
			else
				originX = gridX + cellSize / 2 + selected % columns * cellSize - 90;
		}

		// Keeps the tooltip at least 2 pixels below the top after the overlay layer's vertical
		// offset.
		if (originY + Screen.overlayLayer.y < 2)
			originY = 2 - Screen.overlayLayer.y;
		if ((lineCount + 1) * Game.lineHeight > availHeight)
			detailsScroll = new ScrollBar(originX, originY, width, availHeight, 0, 0,
					(lineCount + 1) * Game.lineHeight - availHeight);
	}

	/**
	 * Keeps registry order, taking only category 3 items of the given kind that belong to the
	 * hero's class or have a class above 3.
	 */
	private void fillItems(int slotKind) {
		items.clear();
		for (int i = 0; i < ShopItem.registry.size(); i++) {
			ShopItem shopItem;
			if ((shopItem = (ShopItem) ShopItem.registry.get(i)).category == 3 && shopItem.kind == slotKind
					&& (shopItem.heroClass == GameWorld.player.heroClass || shopItem.heroClass > 3))
				items.add(shopItem);
		}
	}

	public final void handleTouch() {
		boolean handled = false;
		if (previewing) {
			// Touches inside an open tooltip scroll it and are not passed to the strip.
			if (detailsScroll != null && Game.isPointerIn(detailsScroll.x, detailsScroll.y, detailsScroll.width, detailsScroll.height)) {
				detailsScroll.handleTouch();
				handled = true;
			}
			if (Game.touchMode && !handled) {
				stripScroll.handleTouch();
				Screen.overlayLayer.x = stripScroll.offset;
			}
			if (Game.pointerPressed && !handled)
				if (Game.isPointerIn(stripX, stripY, slotSize * stripCount, cellSize)) {
					byte hitIndex;
					// Adds the strip's scroll offset before dividing, so e.g. overlay x 60 and a
					// tap 20 pixels into the strip with slotSize 30 hits index (60 + 20) / 30 = 2.
					if ((hitIndex = (byte) ((Screen.overlayLayer.x + Game.pointerX - stripX) / slotSize)) >= 0
							&& hitIndex < items.size()) {
						// A second tap on the same item presses equip; the first only moves the
						// cursor.
						if (hitIndex == columnIndex)
							equipButton.activate();
						else {
							columnIndex = hitIndex;
							hoverTicks = 0;

						}
						detailsScroll = null;
					}
					Game.pointerPressed = false;
				} else if (!Game.isPointerIn(0, Game.screenHeight - Game.barHeight, Game.screenWidth, Game.barHeight)) {
					stripBackButton.activate();
					Game.pointerPressed = false;
				}
		} else {
			if (detailsScroll != null && Game.isPointerIn(detailsScroll.x, detailsScroll.y, detailsScroll.width, detailsScroll.height)) {
				detailsScroll.handleTouch();
				handled = true;
			}
			if (Game.wasClickedIn(gridX, gridY, slotSize * columns, slotSize * rows) && !handled) {
				Game.pointerPressed = false;
				byte hitIndex;
				// Slot index is the column plus the row times columns.
				if ((hitIndex = (byte) ((Game.pointerX - gridX) / slotSize
						+ (Game.pointerY - gridY) / slotSize * columns)) >= 0
						&& hitIndex < slotCount) {
					// Tapping the already selected slot presses select; any other slot only
					// becomes the selection.
					if (hitIndex == selected)
						selectButton.activate();
					else {
						selected = hitIndex;
						hoverTicks = 0;

					}
					detailsScroll = null;
					if (mode != 1)
						mode = 1;
				}
			}
		}
		super.handleTouch();
	}
}
