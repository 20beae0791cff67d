package unnamed;

import com.dorverio.knight.ObjectList;
import com.dorverio.knight.ScaledGraphics;

/**
 * A buff or debuff on a creature: kind, variant, timer, the particles it gives off and the stat bonuses it grants.
 */
public final class CreatureEffect
{
	/** Drawn over the creature (true) or under it (false). */
	public boolean foreground;
	public boolean finished;
	public int kind;
	public int variant;
	/**
	 * Taken from Game.currentTime; startTime + duration marks the end of the effect.
	 */
	public long startTime;
	/** In ms. */
	public int duration;
	/** Particles of a kind-4 effect, at offsets from the creature. */
	public ObjectList particles = new ObjectList();
	/** The display value to show from the next update on, and the one shown (a MapImage sheet or a text). */
	public Object pending, current;
	public ByteIntPair[] bonuses;

	public CreatureEffect(int kind, int duration, int variant)
	{
		this.kind = kind;
		this.duration = duration;
		this.variant = variant;
		// The timer starts at construction, not when the effect is first drawn.
		this.startTime = Game.currentTime;
		// particle effects rise over the creature, the others lie under it
		this.foreground = kind == 4;
	}

	/** Draws the display value and the particles around the point x, y. */
	public void draw(ScaledGraphics g, int x, int y)
	{
		// A null display value, or any other kind, draws nothing, but the particles below still
		// draw.
		if (this.current instanceof MapImage)
			((MapImage) this.current).drawFrame(Game.frameCounter / 2, x, y, 0, 33, g);
		else if (this.current instanceof String)
			ButtonBar.drawShadowText(g, (String) this.current, x, y, 2);
		// variant 3 drifts, so its sparks are pale; the others glow warm
		g.setColor(this.variant == 3 ? 0xffc8e8ff : 0xfff8b848);
		for (int i = 0; i < this.particles.size(); i++)
		{
			Particle particle = (Particle) this.particles.get(i);
			// Sparks shrink with age: age 0 draws 3 px, age 2 draws 1 px, and age 3 or more draws
			// nothing.
			int size = 3 - particle.age;
			if (size > 0)
				g.fillRect(x + particle.x, y + particle.y, size, size);
		}
	}
}
