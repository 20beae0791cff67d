package unnamed;

import com.dorverio.knight.ScaledGraphics;

/**
 * The tutorial guide: steps keyed by (mode, step); inactive while mode is -1.
 */
public final class Camera
{
	public int mode = -1;
	public int step;
	public int selected = -1;
	public Object target;

	public final boolean isAt(int mode, int step)
	{
		return this.mode == mode && this.step == step;
	}

	public final int hoverRow()
	{
		return -1;
	}

	public final void refresh()
	{
	}

	/** Ends the guide. */
	public final void clear()
	{
		this.mode = -1;
		this.step = 0;
	}

	/** Drops the step's highlight: no target, nothing selected. */
	public final void reset()
	{
		this.target = null;
		this.selected = -1;
		this.ticks = 0;
	}

	/** Frames the current step has been shown; the cursor bobs and the frame blinks with it. */
	private int ticks;

	public final void tick()
	{
		this.ticks++;
	}

	/** Sets up a fresh run from the first step. */
	public final void prepare()
	{
		this.step = 0;
		reset();
	}

	/** Starts the guide at its first mode unless it is running. */
	public final void start()
	{
		if (this.mode < 0)
			this.mode = 0;
		refresh();
	}

	/** Shows the hint of the current step. */
	public final void open()
	{
		Tutorial.show((byte) this.mode, (byte) this.step);
	}

	/** Leaves the current step for the next one. */
	public final void close()
	{
		this.step++;
		reset();
	}

	/** In scene coordinates: an arrow bobbing above the unit the step points at. */
	public final void drawCursor(ScaledGraphics g)
	{
		if (this.target instanceof Creature)
		{
			Creature unit = (Creature) this.target;
			g.drawRegion(ButtonBar.sprite5, 0, 0, 12, 16, 3, unit.posX, unit.posY - unit.halfHeight - 6 - this.ticks / 2 % 4, 33);
		}
	}

	/** On the screen: a blinking frame round the button the step points at. */
	public final void drawOverlay(ScaledGraphics g)
	{
		if (this.target instanceof Widget && this.ticks / 4 % 2 == 0)
		{
			Widget button = (Widget) this.target;
			g.setColor(0xf8f8a8);
			g.drawRect(button.x - Widget.defaultWidth / 2 - 2, button.y - Widget.defaultHeight / 2 - 2, Widget.defaultWidth + 4, Widget.defaultHeight + 4);
		}
	}

	/** In a bag tab (kind 0): with an item focused, an arrow bobs over the middle soft key that opens its menu; the step's button is framed. */
	public final void drawHint(ScaledGraphics g, ShopItem item, byte kind)
	{
		if (kind == 0 && item != null)
			g.drawRegion(ButtonBar.sprite5, 0, 0, 12, 16, 3, Game.centerX, Game.screenHeight - Game.barHeight - 4 - this.ticks / 2 % 4, 33);
		drawOverlay(g);
	}

	/* members added by later slices go above this line */
}
