package unnamed;

import com.dorverio.knight.ScaledGraphics;

/**
 * The tutorial guide: steps keyed by (mode, step); inactive while mode is -1. The script below
 * holds the steps the guide stops at, in order. A step shows its tip box when the guide reaches
 * it and points at its target: a unit (cursor above it), a button (a blinking frame), the bag
 * (an arrow over the key that opens an item's menu) or a row of the open popup (the hint arrow).
 * Some steps go on when their tip is closed; the others wait for what the player does (the
 * screens and packets that move the step on).
 */
public final class Camera
{
	/**
	 * -1 means the guide is off; clear() returns it there.
	 */
	public int mode = -1;
	public int step;
	/** The kind of the popup row the step points at, or -1. */
	public int selected = -1;
	public Object target;

	/** How a step goes on: its tip's OK, the player's action, or an event that also shows its tip. */
	static final byte OK = 0, DO = 1, WAIT = 2;
	/** What a step points at. */
	static final byte NONE = 0, PLAYER = 1, NPC = 2, MENU = 3, BAG = 4;

	/** mode, step, tip (index in Codes.tutorialTips[mode], -1 none), how, target, popup row kind */
	static final int[][] SCRIPT = {
		{ 0, -5, -1, WAIT, NONE, -1 }, // the intro and the first task; the answer shows tip 0
		{ 0, -4, 0, OK, PLAYER, -1 },
		{ 0, -3, 1, OK, PLAYER, -1 },
		{ 0, -2, 2, OK, NPC, -1 },
		{ 0, 0, 3, OK, NONE, -1 },
		{ 1, 0, 0, OK, NONE, -1 },
		{ 1, 9, 1, DO, MENU, -1 }, // the menu button goes on to mode 2
		{ 2, 0, 0, OK, BAG, -1 },
		{ 2, 4, 1, DO, BAG, 6 }, // use a potion
		{ 2, 5, 2, OK, NONE, -1 },
		{ 2, 9, 3, DO, BAG, 8 }, // the shortcut entry, then a slot
		{ 2, 10, -1, DO, NONE, 9 },
		{ 2, 11, 4, OK, NONE, -1 },
		{ 3, 0, 0, OK, NONE, -1 },
		{ 3, 4, 1, DO, BAG, 6 }, // equip
		{ 3, 5, 2, OK, NONE, -1 },
		{ 4, 0, 0, OK, NONE, -1 },
		{ 5, 0, 0, OK, NONE, -1 },
		{ 5, 1, 1, OK, NONE, -1 },
		{ 5, 7, 2, OK, NONE, -1 },
		{ 5, 8, 3, WAIT, NONE, -1 }, // the next load shows tip 3
		{ 5, 9, -1, OK, NONE, -1 },
		{ 6, 0, 0, OK, NONE, -1 },
		{ 6, 2, 1, DO, MENU, -1 }, // the menu button goes on to mode 7
		{ 7, 0, 0, OK, NONE, -1 },
		{ 7, 6, 1, DO, NONE, -1 }, // add attribute points
		{ 7, 7, 2, OK, NONE, -1 },
		{ 8, 0, 0, OK, NPC, -1 },
		{ 8, 10, 1, DO, NPC, -1 }, // the task giver's answer ends the guide
	};

	/** The script row of the step shown, or null. */
	private int[] row;
	/** Whether the target and tip of the current step are set up. */
	private boolean settled;

	public final boolean isAt(int mode, int step)
	{
		return this.mode == mode && this.step == step;
	}

	/** The row of the open popup that holds the entry the step points at, or -1. */
	public final int hoverRow()
	{
		if (this.selected < 0 || Game.popup.items == null)
			return -1;
		for (int i = 0; i < Game.popup.items.size(); i++)
			if (((Widget) Game.popup.items.get(i)).kind == this.selected)
				return i;
		return -1;
	}

	/**
	 * Settles on the script's step at or after the current one (the next mode's first step once a
	 * mode's steps are done; the end of the guide after the last), points at its target and shows
	 * its tip.
	 */
	public final void refresh()
	{
		if (this.mode < 0)
			return;
		this.row = null;
		// The first row at or past the current step wins: at mode 2, step 6 it settles on step 9;
		// at mode 4, step 1 it moves on to mode 5, step 0.
		for (int i = 0; i < SCRIPT.length && this.row == null; i++)
			if (SCRIPT[i][0] > this.mode || SCRIPT[i][0] == this.mode && SCRIPT[i][1] >= this.step)
				this.row = SCRIPT[i];
		// Past the last row the guide ends.
		if (this.row == null)
		{
			clear();
			return;
		}
		this.mode = this.row[0];
		this.step = this.row[1];
		// Taken from the row even when -1, which clears an old popup highlight.
		this.selected = this.row[5];
		this.target = findTarget();
		this.settled = true;
		// A WAIT step's tip is shown by the event it waits for, not here.
		if (this.row[3] != WAIT)
			showTip();
	}

	private Object findTarget()
	{
		switch (this.row[4])
		{
			case PLAYER:
				return GameWorld.player;
			case MENU:
				return GameWorld.getInstance().menuButton;
			case NPC:
				// the task giver nearest the player
				Creature nearest = null;
				for (int i = 0; i < GameWorld.units.size(); i++)
				{
					Creature unit = (Creature) GameWorld.units.get(i);
					// kind 2 marks a task giver; ties keep the first found. Null when none is
					// loaded, and tick keeps looking.
					if (unit.kind == 2 && (nearest == null || Creature.distance(unit.posX, unit.posY, GameWorld.player.posX, GameWorld.player.posY) < Creature.distance(nearest.posX, nearest.posY, GameWorld.player.posX, GameWorld.player.posY)))
						nearest = unit;
				}
				return nearest;
		}
		return null;
	}

	/** The script's row of exactly this step, or null. */
	private int[] rowAt(int mode, int step)
	{
		for (int i = 0; i < SCRIPT.length; i++)
			if (SCRIPT[i][0] == mode && SCRIPT[i][1] == step)
				return SCRIPT[i];
		return null;
	}

	/** Whether the step waits for the player's action rather than its tip's OK. */
	public final boolean waits()
	{
		// Only an exact row counts; DO and WAIT both wait, and a step not in the script does not.
		int[] at = rowAt(this.mode, this.step);
		return at != null && at[3] != OK;
	}

	/** Ends the guide. */
	public final void clear()
	{
		this.mode = -1;
		this.step = 0;
	}

	/** Drops the step's highlight: no target, nothing selected; the next tick settles the step. */
	public final void reset()
	{
		this.target = null;
		this.selected = -1;
		// settled false makes the next tick run refresh.
		this.ticks = 0;
		this.settled = false;
	}

	/** Frames the current step has been shown; the cursor bobs and the frame blinks with it. */
	private int ticks;

	public final void tick()
	{
		// Counts frames since the last reset; it drives the cursor's bob and the frame's blink.
		this.ticks++;
		if (!this.settled)
			refresh();
		else if (this.target == null && this.row != null && this.row[4] == NPC)
			this.target = findTarget();
	}

	/** Goes on to the next mode, from its first step. */
	public final void nextMode()
	{
		// The next tick's refresh settles on this mode's first scripted step, or a later mode's if
		// it has none.
		this.mode++;
		this.step = 0;
		reset();
	}

	/** Starts the guide at its first mode unless it is running. */
	public final void start()
	{
		// A running guide keeps its step and is only refreshed.
		if (this.mode < 0)
			this.mode = 0;
		refresh();
	}

	/** Shows the tip of the current step. */
	public final void showTip()
	{
		int[] at = rowAt(this.mode, this.step);
		// Tip -1 shows nothing.
		if (at != null && at[2] >= 0)
			Tutorial.show((byte) this.mode, (byte) at[2]);
	}

	/** Leaves the current step for the next one. */
	public final void nextStep()
	{
		// step + 1 need not be in the script; refresh skips ahead to the next scripted step.
		this.step++;
		reset();
	}

	/** In scene coordinates: an arrow bobbing above the unit the step points at. */
	public final void drawCursor(ScaledGraphics g)
	{
		if (this.target instanceof Creature)
		{
			Creature unit = (Creature) this.target;
			// ticks / 2 % 4 lifts the arrow 0 to 3 pixels, changing every 2 frames, 6 pixels above
			// the unit's top.
			g.drawRegion(ButtonBar.arrowImage, 0, 0, 12, 16, 3, unit.posX, unit.posY - unit.halfHeight - 6 - this.ticks / 2 % 4, 33);
		}
	}

	/** On the screen: a blinking frame round the button the step points at (the menu button is the left soft key). */
	public final void drawOverlay(ScaledGraphics g)
	{
		// Blinks: 4 frames on, 4 off.
		if (this.target instanceof Widget && this.ticks / 4 % 2 == 0)
		{
			Widget button = (Widget) this.target;
			// A hidden button is framed at the left soft key instead.
			int x = button.isVisible() ? button.x : Game.softKeyOffset;
			int y = button.isVisible() ? button.y : Game.screenHeight - Widget.defaultHeight / 2 - 1;
			g.setColor(0xf8f8a8);
			// A frame 2 pixels outside the default button size, centred on the button's x and y.
			g.drawRect(x - Widget.defaultWidth / 2 - 2, y - Widget.defaultHeight / 2 - 2, Widget.defaultWidth + 4, Widget.defaultHeight + 4);
		}
	}

	/** In a bag tab (kind 0), at a bag step: with an item focused, an arrow bobs over the middle soft key that opens its menu. */
	public final void drawHint(ScaledGraphics g, ShopItem item, byte kind)
	{
		// The arrow shows only with an item focused in a bag tab at a BAG step; the overlay is
		// drawn either way.
		if (kind == 0 && item != null && this.row != null && this.row[4] == BAG)
			g.drawRegion(ButtonBar.arrowImage, 0, 0, 12, 16, 3, Game.centerX, Game.screenHeight - Game.barHeight - 4 - this.ticks / 2 % 4, 33);
		drawOverlay(g);
	}
}
