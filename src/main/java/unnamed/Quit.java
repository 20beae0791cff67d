package unnamed;

import com.dorverio.knight.Drawing;
import com.dorverio.knight.ObjectList;
import com.dorverio.knight.ScaledGraphics;
import com.dorverio.knight.TextBox;

/**
 * The skills tab; it holds the catalogue of skills and items. It lists the skills with their
 * levels and the action-bar key each sits on, shows a skill's details, and binds a learned skill
 * to a slot of the action bar.
 */
public final class Quit extends BattleHud
{
	/**
	 * The catalogue's order is the row order; boundSlots and the cursor index it directly.
	 */
	public static ObjectList itemInfos = new ObjectList();
	/** The tab last built; refresh marks its rows. */
	private static Quit instance;
	private int cursor;
	private int rowHeight;
	/** The action-bar slot (0-4) each catalogue entry sits on in the active bank, or -1. */
	private int[] boundSlots = new int[0];
	private Widget shortcutButton;
	private ScrollBar scrollBar;
	private ObjectList widgets = new ObjectList();

	public Quit(String title)
	{
		this.kind = 3;
		this.title = title;
		this.contentX = this.leftMargin + cellSize + cellGap * 3;
		this.contentY = Game.screenHeight / 5 + cellSize;
		this.rowHeight = cellSize;
		this.exitButton = new Widget(Game.touchMode ? Codes.okButtonLabel : Codes.tabBackLabel, -1, this);
		this.shortcutButton = new Widget(Codes.shortcutLabel, 0, this);
		this.widgets.add(this.shortcutButton);
		// Kept so the static refresh can re-mark this tab's rows.
		instance = this;
		onOpen();
	}

	public final void onOpen()
	{
		// In touch mode no row is focused until a tap; with keys the first row is.
		this.cursor = Game.touchMode ? -1 : 0;
		hoverTicks = 0;
		this.detailsScroll = null;
		markBound();
		// The scroll range is the rows' total height minus the visible height plus a gap. For
		// example, 20 rows of 24 with contentHeight 300 and gap 4 give 184.
		Screen.overlayLayer.setBounds(0, itemInfos.size() * this.rowHeight - contentHeight + cellGap, 0, 0);
		// This bar covers the same range, so handleTouch can copy its offset straight into
		// overlayLayer.y. A negative range becomes 0 here.
		this.scrollBar = new ScrollBar(this.contentX, this.contentY, contentWidth, contentHeight, 0, 0, Screen.overlayLayer.maxY);
		if (!Game.touchMode)
		{
			this.rightButton = this.exitButton;
			this.middleButton = this.shortcutButton;
		}
		super.onOpen();
	}

	public final void handleBack()
	{
		mode = 0;
		this.cursor = Game.touchMode ? -1 : 0;
		super.handleBack();
	}

	/** -1 leaves the tab, 0 offers the five slots for the focused skill, 1 binds it to slot option. */
	public final void onOwnerCommand(int action, int option)
	{
		ItemInfo item = null;
		if (this.cursor >= 0 && this.cursor < itemInfos.size())
			item = (ItemInfo) itemInfos.get(this.cursor);
		switch (action)
		{
			case -1:
				handleBack();
				break;
			case 0:
				// item is null while the cursor is -1 or past the catalogue.
				if (item == null)
					return;
				// A skill not yet learned (level 0 or less) cannot be bound.
				if (Hero.unitLevels[item.id] <= 0)
				{
					Game.showMessage(Codes.slotLockedText);
					return;
				}
				ObjectList slots = new ObjectList();
				for (int i = 0; i < 5; i++)
				{
					String name;
					if (Game.touchMode)
						name = Codes.slotPrefix + (i + 1);
					else
						name = Codes.keyPrefix + (TextBox.altInput ? Resources.altSlotKeys[i] : Resources.slotKeys[i]);
					// Each option comes back as action 1 with slot i as its option, handled in the
					// case below.
					slots.add(new Widget(name, 1, i, this));
				}
				Game.popup.openSimple(slots, 2, Codes.shortcutLabel, false, null);
				break;
			case 1:
				if (item == null)
					return;
				// option must be a slot of the active bank (0-4 from the popup). The slot must not
				// be null; refresh fills every slot.
				Hero.actionSlots[Hero.activeBank][option].assign(item.id, 0, (byte) 0);
				refresh();
				break;
		}
		// Not reached on the early returns above.
		super.onOwnerCommand(action, option);
	}

	public final void render(ScaledGraphics g)
	{
		Game.resetClip(g);
		g.setClip(this.contentX, this.contentY, contentWidth, contentHeight);
		// Rows are drawn at their unscrolled y. The clip keeps them inside the content area.
		g.translate(0, -Screen.overlayLayer.y);
		for (int i = 0; i < itemInfos.size(); i++)
		{
			ItemInfo item = (ItemInfo) itemInfos.get(i);
			int y = this.contentY + i * this.rowHeight;
			if (mode == 1 && i == this.cursor)
			{
				g.setColor(palette[2]);
				g.fillRect(this.contentX + 1, y + 1, contentWidth - 2, this.rowHeight - 2);
			}
			item.drawIcon(g, this.contentX + cellSize / 2, y + this.rowHeight / 2, 3);
			int level = Hero.unitLevels[item.id];
			Drawing font = level > 0 ? Drawing.smallPlain : Drawing.smallMuted;
			font.drawString(g, item.name, this.contentX + cellSize + 2, y + this.rowHeight / 2 - 6, 0);
			String right = level > 0 ? Codes.levelPrefix + level : "-";
			// boundSlots may be shorter than the catalogue if it grew since the last markBound.
			if (i < this.boundSlots.length && this.boundSlots[i] >= 0)
				right = "[" + (TextBox.altInput ? Resources.altSlotKeys : Resources.slotKeys)[this.boundSlots[i]] + "] " + right;
			Drawing.smallAccent.drawString(g, right, this.contentX + contentWidth - 4, y + this.rowHeight / 2 - 6, 1);
			g.setColor(palette[4]);
			g.fillRect(this.contentX + 4, y + this.rowHeight - 1, contentWidth - 8, 1);
		}
		Game.resetClip(g);
		// caption is set only by layoutDetails, so details show after the hover delay and only
		// while no dialog or popup covers them.
		if (mode == 1 && hoverTicks > tooltipDelay && this.caption != null && Game.activeDialog == null && !Game.popup.isShown)
		{
			drawDetails(g, false);
			if (Game.touchMode && popupWidth > 0)
				this.shortcutButton.render(g, this.shortcutButton.x, this.shortcutButton.y);
		}
	}

	public final void onTick()
	{
		if (Game.touchMode)
			this.scrollBar.update();
		else
			Screen.overlayLayer.stepBounded();
		if (mode == 1)
		{
			if (this.detailsScroll != null)
				this.detailsScroll.update();
			// the details are laid out once the cursor has rested for tooltipDelay frames
			if (hoverTicks < tooltipDelay + 2 && ++hoverTicks == tooltipDelay)
				layoutDetails();
		}
		else
			hoverTicks = 0;
	}

	public final void handleKeyInput()
	{
		if (mode == 1)
		{
			int old = this.cursor;
			if (Game.keyStates[2])
			{
				this.cursor--;
				Game.consumeKey(2);
			}
			else if (Game.keyStates[8])
			{
				this.cursor++;
				Game.consumeKey(8);
			}
			else if (Game.keyStates[4])
			{
				mode = 0;
				Game.consumeKey(4);
			}
			this.cursor = ButtonBar.clamp(this.cursor, itemInfos.size() - 1, true);
			if (old != this.cursor)
			{
				hoverTicks = 0;
				this.detailsScroll = null;
				this.caption = null;
				// Centres the focused row, clamped to the scroll range. For example, row 10 with
				// rows of 24 and contentHeight 200 gives 240 - 100 + 12 = 152.
				int target = this.cursor * this.rowHeight - contentHeight / 2 + this.rowHeight / 2;
				Screen.overlayLayer.setTarget(0, target < 0 ? 0 : target > Screen.overlayLayer.maxY ? Screen.overlayLayer.maxY : target);
			}
		}
		super.handleKeyInput();
	}

	public final void handleTouch()
	{
		boolean handled = false;
		if (this.detailsScroll != null && Game.isPointerIn(this.detailsScroll.x, this.detailsScroll.y, this.detailsScroll.width, this.detailsScroll.height))
		{
			this.detailsScroll.handleTouch();
			handled = true;
		}
		if (!handled && popupWidth > 0 && mode == 1 && hoverTicks > tooltipDelay)
			this.shortcutButton.updateHover();
		if (!handled && Game.wasClickedIn(this.contentX, this.contentY, contentWidth, contentHeight))
		{
			// The scroll offset is added to turn screen y into a row. A tap 50 below contentY with
			// y at 40 and rows of 24 gives row 3.
			int row = (Game.pointerY - this.contentY + Screen.overlayLayer.y) / this.rowHeight;
			// Cleared so later handlers do not act on the same tap.
			Game.pointerPressed = false;
			if (row >= 0 && row < itemInfos.size())
			{
				// a second tap on the focused skill offers the slots when no side panel shows its button
				if (row == this.cursor)
				{
					if (popupWidth == 0)
						this.shortcutButton.activate();
				}
				else
				{
					this.cursor = row;
					hoverTicks = 0;
					this.detailsScroll = null;
					this.caption = null;
					if (popupWidth > 0)
						layoutWidgets(this.widgets);
				}
				mode = 1;
			}
		}
		// The list scrolls only when the details box did not take the touch.
		if (Game.touchMode && !handled)
		{
			this.scrollBar.handleTouch();
			Screen.overlayLayer.y = this.scrollBar.offset;
		}
		super.handleTouch();
	}

	/** The focused skill's name and description, in the side panel or in a box by its row. */
	private void layoutDetails()
	{
		if (this.cursor < 0 || this.cursor >= itemInfos.size())
			return;
		ItemInfo item = (ItemInfo) itemInfos.get(this.cursor);
		this.caption = item.name;
		this.captionFontId = 0;
		this.items = item.getDescriptionLines();
		this.itemFontIds = null;
		this.itemValues = null;
		this.subLabels = null;
		this.detailsScroll = null;
		// One line for the caption plus the description lines, plus 8 padding. For example, 4
		// lines at 14 give 78.
		int height = (this.items.length + 1) * Game.lineHeight + 8;
		if (popupWidth > 0)
		{
			// The side panel's position is fixed; only a scroll may be needed.
			if (height > availHeight)
				this.detailsScroll = new ScrollBar(popupX, popupY, popupWidth, availHeight, 0, 0, height - availHeight);
			return;
		}
		this.width = contentWidth - (cellGap << 1);
		this.originX = this.contentX + cellGap;
		// The row's top in screen coordinates, with the list's scroll taken off.
		int rowTop = this.contentY + this.cursor * this.rowHeight - Screen.overlayLayer.y;
		// below the row when it fits above the soft keys, otherwise above it
		this.originY = rowTop + this.rowHeight + 2;
		if (this.originY + height > Game.screenHeight - Game.barHeight)
			this.originY = rowTop - height - 2;
		// Kept 2 below the top edge, so a tall box may cover its row.
		if (this.originY < 2)
			this.originY = 2;
		if (height > availHeight)
			this.detailsScroll = new ScrollBar(this.originX, this.originY, this.width, availHeight, 0, 0, height - availHeight);
	}

	/** Finds the action-bar slot each catalogue entry sits on. */
	private void markBound()
	{
		// Rebuilt at the catalogue's current size. The first slot of the active bank holding the
		// entry with state 0 wins; otherwise the entry stays -1.
		this.boundSlots = new int[itemInfos.size()];
		for (int i = 0; i < this.boundSlots.length; i++)
		{
			ItemInfo item = (ItemInfo) itemInfos.get(i);
			this.boundSlots[i] = -1;
			for (int slot = 0; slot < Hero.actionSlots[Hero.activeBank].length; slot++)
			{
				ActionSlot bound = Hero.actionSlots[Hero.activeBank][slot];
				if (bound != null && bound.state == 0 && bound.itemId == item.id)
				{
					this.boundSlots[i] = slot;
					break;
				}
			}
		}
	}

	/**
	 * The action bar, the catalogue or the skill levels changed: gives every bar slot its object,
	 * drops the cached skill descriptions, rebuilds the auto-cast toggles of the buff skills
	 * (keeping each skill's toggle) and marks the skills tab's rows.
	 */
	public static void refresh()
	{
		// Fills empty slots, so the assign call in onOwnerCommand can use any slot without a null
		// check.
		for (int bank = 0; bank < Hero.actionSlots.length; bank++)
			for (int slot = 0; slot < Hero.actionSlots[bank].length; slot++)
				if (Hero.actionSlots[bank][slot] == null)
					Hero.actionSlots[bank][slot] = new ActionSlot();
		ItemInfo.invalidateLines();
		// The first pass counts the grade 1 entries to size the table.
		int count = 0;
		for (int i = 0; i < itemInfos.size(); i++)
			if (((ItemInfo) itemInfos.get(i)).grade == 1)
				count++;
		int[][] table = new int[count][3];
		boolean anyOn = false;
		int row = 0;
		for (int i = 0; i < itemInfos.size(); i++)
		{
			ItemInfo item = (ItemInfo) itemInfos.get(i);
			if (item.grade != 1)
				continue;
			// Columns are the skill id, its toggle (0 or 1) and its catalogue index.
			table[row][0] = item.id;
			// wasOn reads the old table, so this must run before ModalScreen.slots is replaced
			// below; that is how each toggle survives.
			table[row][1] = wasOn(item.id) ? 1 : 0;
			table[row][2] = i;
			anyOn |= table[row][1] != 0;
			row++;
		}
		ModalScreen.slots = table;
		ModalScreen.slotCount = (byte) count;
		// 1 as soon as any toggle is on.
		Hero.targetMode = (byte) (anyOn ? 1 : 0);
		if (instance != null)
			instance.markBound();
	}

	/** A skill's auto-cast toggle in the current table, or as last saved. */
	private static boolean wasOn(int tier)
	{
		// The current table takes precedence; the saved list counts only for skills not in it.
		for (int i = 0; i < ModalScreen.slotCount; i++)
			if (ModalScreen.slots[i][0] == tier)
				return ModalScreen.slots[i][1] != 0;
		for (int i = 0; i < Settings.autoSkills.length; i++)
			if (Settings.autoSkills[i] == tier)
				return true;
		return false;
	}
}
