package unnamed;

import com.dorverio.knight.ObjectList;

/** A point particle or marker record: position, velocity, age and the per-use extras its owners read. */
public class Particle
{
	public int x;
	public int y;
	/** Velocity added to x/y by update(). */
	public int dx;
	public int dy;
	/** Ticks lived; update() counts it. */
	public int age;
	public int baseX;
	public int baseY;
	public int spriteIndex;
	public int flip;
	public int limit;
	public int frame;
	public int mode;
	public int frameNo;
	public int angle;
	public int length;
	public int phase;
	public int layer;
	public int period;
	public int drift;
	public int variant;
	public int levelId;
	public int direction;
	public int textX;
	public int textY;
	public int color;
	public String label;
	public ObjectList children;
	public boolean dead;

	public Particle()
	{
	}

	public Particle(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	/** Moves by the velocity and counts one tick. */
	public void update()
	{
		// Velocity is in whole units per tick. update never sets dead; the owners decide that.
		this.x += this.dx;
		this.y += this.dy;
		this.age++;
	}
}
