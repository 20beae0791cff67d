package unnamed;

import com.dorverio.knight.ScaledGraphics;

/** A frame-driven effect (skill, point effect, floating text, weather) with a position and a per-frame velocity. */
public abstract class Animation2
{
	/** Frame counter; each subclass advances it itself. */
	public int frame;
	public int posX;
	public int posY;
	/** Velocity added to posX/posY by update(). */
	public int stepX;
	public int stepY;
	public int effectType;
	/** Lifetime in frames. */
	public int duration;
	/** Draw layer: -1 is drawn below the units. */
	public int layer;
	public int originX;
	public int originY;
	public int focusX;
	public int focusY;
	/** Facing, 0..3. */
	public int direction;
	public int spriteIndex;
	public int stepSize;
	public int lastFrame;
	public int frameOffset;
	/** Set when the effect is over; its list drops it. */
	public boolean finished;
	public boolean removed;
	public Creature target;
	public MapImage sprite;
	public MapImage sprite2;
	public MapImage sprite3;

	public Animation2()
	{
	}

	/** Moves by the velocity; does not advance the frame. */
	public void update()
	{
		// Position changes only here, so an override that skips this call leaves the effect in
		// place.
		this.posX += this.stepX;
		this.posY += this.stepY;
	}

	/**
	 * Drawn each frame until finished is set.
	 */
	public abstract void render(ScaledGraphics g);
}
